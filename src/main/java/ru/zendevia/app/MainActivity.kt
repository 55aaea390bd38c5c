/*
 * Hosts the Compose navigation graph and gives it the view models, a pending referral code read
 * from incoming intents, and a connect callback. Connecting first asks the VPN view model for a
 * permission intent. If it returns one, the system consent screen runs and connect happens only on
 * RESULT_OK; otherwise connect runs at once. The graph clears the code through onReferralConsumed.
 */
package ru.zendevia.app

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import ru.zendevia.app.account.AccountViewModel
import ru.zendevia.app.auth.AuthViewModel
import ru.zendevia.app.support.SupportViewModel
import ru.zendevia.app.support.TicketsViewModel
import ru.zendevia.app.ui.AppNavGraph
import ru.zendevia.app.ui.theme.ZendeViaTheme
import ru.zendevia.app.vpn.VpnViewModel

class MainActivity : ComponentActivity() {

    private val authViewModel: AuthViewModel by viewModels()
    private val vpnViewModel: VpnViewModel by viewModels()
    private val accountViewModel: AccountViewModel by viewModels()
    private val supportViewModel: SupportViewModel by viewModels()
    private val ticketsViewModel: TicketsViewModel by viewModels()
    /**
     * Compose state, so a code set by onNewIntent recomposes the graph already on screen; it is
     * not saved across recreation.
     */
    private var referralFromLink: String? by mutableStateOf<String?>(null)

    /**
     * A cancelled or denied consent does nothing, so the VPN stays disconnected.
     */
    private val vpnPermissionLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        if (result.resultCode == RESULT_OK) {
            vpnViewModel.connect()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On recreation the launch intent is not read again, so a code the graph already consumed
        // does not come back.
        if (savedInstanceState == null) {
            referralFromLink = extractReferralCode(intent)
        }
        setContent {
            ZendeViaTheme {
                AppNavGraph(
                    authViewModel = authViewModel,
                    vpnViewModel = vpnViewModel,
                    accountViewModel = accountViewModel,
                    supportViewModel = supportViewModel,
                    ticketsViewModel = ticketsViewModel,
                    onConnectRequested = { requestConnect() },
                    initialReferralCode = referralFromLink,
                    onReferralConsumed = { referralFromLink = null },
                )
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // A new link without a code leaves any pending code in place instead of clearing it.
        setIntent(intent)
        extractReferralCode(intent)?.let { referralFromLink = it }
    }

    // Referral links look like https://<host>/r/<code>
    private fun extractReferralCode(intent: Intent?): String? {
        val data = intent?.data ?: return null
        if (data.scheme != "https" || data.host != "links.example") return null
        val segments = data.pathSegments
        if (segments.size >= 2 && segments[0] == "r") {
            // Only the second segment is used, so /r/abc/x yields abc, and a blank code yields
            // null.
            return segments[1].trim().takeIf { it.isNotEmpty() }
        }
        return null
    }

    private fun requestConnect() {
        val prepare = vpnViewModel.prepareVpnPermission()
        if (prepare != null) {
            vpnPermissionLauncher.launch(prepare)
        } else {
            vpnViewModel.connect()
        }
    }
}
