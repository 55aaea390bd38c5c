/*
 * Waits the caller's chosen number of milliseconds, then asks the service to reconnect.
 */
package ru.zendevia.app.vpn

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

suspend fun scheduleRetry(delayMs: Long, service: ZendeViaVpnService) {
    delay(delayMs)
    // The tunnel is started and stopped on the main thread only.
    withContext(Dispatchers.Main) { service.attemptReconnect() }
}
