/*
 * Waits two seconds, then asks the service to reconnect; cancelling during the wait skips the
 * reconnect.
 */
package ru.zendevia.app.vpn

import kotlinx.coroutines.delay

suspend fun reconnectAfterDelay(self: ZendeViaVpnService) {
    delay(2_000)
    self.attemptReconnect()
}
