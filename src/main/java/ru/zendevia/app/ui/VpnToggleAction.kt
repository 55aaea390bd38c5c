/*
 * Click handler for the VPN toggle that chooses between disconnecting, rechecking connectivity and
 * requesting a connection. It checks the global auto-reconnect flag from VpnStatusBus first and
 * the current connection state second.
 */
package ru.zendevia.app.ui

import android.view.View
import androidx.compose.runtime.State
import ru.zendevia.app.data.VpnConnectionState
import ru.zendevia.app.ui.screens.performRejectHaptic
import ru.zendevia.app.vpn.VpnStatusBus
import ru.zendevia.app.vpn.VpnViewModel

class VpnToggleAction(
    private val vpnViewModel: VpnViewModel,
    private val view: View,
    private val onRequestConnect: () -> Unit,
    private val connectionState: State<VpnConnectionState>,
) : () -> Unit {
    override fun invoke() {
        // При включённом автопереподключении нажатие всегда отключает VPN.
        if (VpnStatusBus.autoReconnect.value) {
            vpnViewModel.disconnect()
        } else {
            // The state is read at click time. The five network-problem states give reject haptic
            // feedback and a recheck instead of connecting. Any state not listed falls through to
            // onRequestConnect.
            when (connectionState.value) {
                VpnConnectionState.NO_INTERNET,
                VpnConnectionState.LIMITED_INTERNET,
                VpnConnectionState.WIFI_LOGIN_REQUIRED,
                VpnConnectionState.WIFI_NO_INTERNET,
                VpnConnectionState.SERVER_UNAVAILABLE,
                -> {
                    performRejectHaptic(view)
                    vpnViewModel.recheckNow()
                }

                VpnConnectionState.CONNECTED,
                VpnConnectionState.CONNECTING,
                -> vpnViewModel.disconnect()

                else -> onRequestConnect()
            }
        }
    }
}
