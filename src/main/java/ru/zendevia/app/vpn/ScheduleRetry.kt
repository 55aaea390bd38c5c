/*
 * Waits the caller's chosen number of milliseconds, then asks the service to reconnect.
 */
package ru.zendevia.app.vpn

import kotlinx.coroutines.delay

suspend fun scheduleRetry(delayMs: Long, self: ZendeViaVpnService) {
    delay(delayMs)
    self.attemptReconnect()
}
