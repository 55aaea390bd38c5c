/*
 * Sends a stats ping every minute while the scope stays active, carrying both device ids, the
 * version and the service's current tier. The token is read again each round, so a token saved
 * later is picked up.
 */
package ru.zendevia.app.vpn

import android.util.Log

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

import ru.zendevia.app.data.StatsPingBody
import ru.zendevia.app.data.TokenStore
import ru.zendevia.app.network.NetworkModule

suspend fun CoroutineScope.startStatsPingLoop(service: ZendeViaVpnService, androidId: String, tokenStore: TokenStore) {
    while (isActive) {
            val hwId = service.readHwId()
            val body = StatsPingBody(androidId, hwId, "3.2.0", service.currentServerTier)
            // If the token cannot be read, the ping is sent without authorization.
            val tok = runCatching { tokenStore.getTokenOnce() }.getOrNull()
            val auth = tok?.let { "Bearer $it" }
            runCatching {
                        val resp = NetworkModule.api.statsPing(auth, body)
                        // Token rejected: ping once more without authorization
                        if (resp.code() == 401 && auth != null) {
                    // The retry's response is discarded, so the log below still shows the first
                    // code.
                    NetworkModule.api.statsPing(null, body)
                }
                Log.d("ZendeViaStats", "ping ${resp.code()} tier=${service.currentServerTier}")
            }.onFailure { Log.d("ZendeViaStats", "ping failed: ${it.message}") }
            // Failures never end the loop. Each wait starts after the ping finishes, so the period
            // is 60 s plus the call time.
            delay(60_000)
    }
}
