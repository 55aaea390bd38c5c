/*
 * Waits two seconds, then asks the service to reconnect; cancelling during the wait skips the
 * reconnect.
 */
package ru.zendevia.app.vpn

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

suspend fun reconnectAfterDelay(service: ZendeViaVpnService) {
    delay(2_000)
    // The tunnel is started and stopped on the main thread only.
    withContext(Dispatchers.Main) { service.attemptReconnect() }
}
