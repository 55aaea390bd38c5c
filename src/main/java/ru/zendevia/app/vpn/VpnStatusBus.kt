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
}
