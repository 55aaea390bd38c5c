package ru.zendevia.app.vpn

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import ru.zendevia.app.data.VpnConnectionState

/** Единый источник состояния VPN для всего процесса (Activity и Service). */
object VpnStatusBus {
    private val _state = MutableStateFlow(VpnConnectionState.DISCONNECTED)
    val state: StateFlow<VpnConnectionState> = _state

    /**
     * StateFlow drops a value equal to the current one, so repeating the same state notifies no
     * collector.
     */
    fun update(newState: VpnConnectionState) {
        _state.value = newState
    }

    private val _autoReconnect = MutableStateFlow(false)

    /**
     * On while the user wants the tunnel up: from connect until disconnect. While it is on, the
     * service retries a failed connect and reconnects when the network comes back.
     */
    val autoReconnect: StateFlow<Boolean> = _autoReconnect

    fun setAutoReconnect(on: Boolean) {
        _autoReconnect.value = on
    }
}
