package ru.zendevia.app.vpn

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.VpnService
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.zendevia.app.data.ServerCatalog
import ru.zendevia.app.data.SubscriptionStatus
import ru.zendevia.app.data.TokenStore
import ru.zendevia.app.data.VpnConnectionState
import ru.zendevia.app.data.VpnServer
import ru.zendevia.app.network.NetworkModule

class VpnViewModel(application: Application) : AndroidViewModel(application) {

    // Единый источник состояния, общий с сервисом
    val connectionState: StateFlow<VpnConnectionState> = VpnStatusBus.state

    private val _selectedServer = MutableStateFlow(ServerCatalog.servers.first())
    val selectedServer: StateFlow<VpnServer> = _selectedServer.asStateFlow()

    private val _subscription = MutableStateFlow(SubscriptionStatus())
    val subscription: StateFlow<SubscriptionStatus> = _subscription.asStateFlow()

    // Пользователь может вручную переключить фри/прем сервер
    private val _selectedTier = MutableStateFlow(ServerTier.FREE)
    val selectedTier: StateFlow<ServerTier> = _selectedTier.asStateFlow()

    private val _isReady = MutableStateFlow(false)
    val isReady: StateFlow<Boolean> = _isReady.asStateFlow()

    // Одноразовое уведомление об истёкшей подписке
    private val _expiredNotice = MutableStateFlow<Long?>(null)
    val expiredNotice: StateFlow<Long?> = _expiredNotice.asStateFlow()


    private var expiryJob: Job? = null
    private val prefs = application.getSharedPreferences("zendevia_prefs", Context.MODE_PRIVATE)

    private var freeUuid: String? = null
    private var premiumUuid: String? = null
    private var isPremiumUser = false
    // Пользователь явно выбрал «Свободный» для премиум-аккаунта
    private var preferFreeServer = false

    // Connection settings: Russian sites direct, and the apps left outside the tunnel.
    private val _russianDirect = MutableStateFlow(prefs.getBoolean(KEY_RUSSIAN_DIRECT, false))
    val russianDirect: StateFlow<Boolean> = _russianDirect.asStateFlow()

    // getStringSet hands back the stored set itself, so it is copied.
    private val _excludedApps = MutableStateFlow(prefs.getStringSet(KEY_EXCLUDED_APPS, null)?.toSet() ?: emptySet())
    val excludedApps: StateFlow<Set<String>> = _excludedApps.asStateFlow()

    init {
        // NetCheck reads the network capabilities through this context (recheckNow, support).
        NetCheck.init(application)
        loadFreeConfig()
    }

    private fun loadFreeConfig() {
        viewModelScope.launch {
            // A failed request is tried again after FREE_CONFIG_RETRY_DELAY_MS until one succeeds;
            // meanwhile isReady is not set and freeUuid keeps its previous value.
            while (true) {
                runCatching { NetworkModule.api.getFreeConfig() }.onSuccess {
                    freeUuid = it.vlessUuid
                    _isReady.value = true
                    updateTierState()
                    return@launch
                }
                delay(FREE_CONFIG_RETRY_DELAY_MS)
            }
        }
    }

    private fun updateTierState() {
        val effectiveTier = when {
            !isPremiumUser -> ServerTier.FREE
            preferFreeServer -> ServerTier.FREE
            else -> ServerTier.PREMIUM
        }
        _selectedTier.value = effectiveTier
        // The tier decides the server, so any server chosen through selectServer is replaced here.
        _selectedServer.value = if (effectiveTier == ServerTier.PREMIUM) ServerCatalog.premium else ServerCatalog.free
    }

    private fun effectiveUuid(): String? = when {
        isPremiumUser && !preferFreeServer -> premiumUuid
        else -> freeUuid
    }

    fun setAuthenticatedUser(uuid: String, subscription: SubscriptionStatus) {
        // Read before updateTierState, so the Premium-to-Free check below compares the old tier
        // with the new one.
        val wasPremium = _selectedTier.value == ServerTier.PREMIUM
        // Свежая покупка подписки сбрасывает «предпочтение Свободного»
        if (subscription.isPremium && !isPremiumUser) preferFreeServer = false
        isPremiumUser = subscription.isPremium
        premiumUuid = uuid
        _subscription.value = subscription
        _isReady.value = true
        updateTierState()
        scheduleExpiryCheck(subscription)

        // Уведомление об истечении показывается только без Premium и не повторяется
        // для уже увиденной даты истечения.
        val expiredAt = subscription.expiredAtMillis
        _expiredNotice.value = when {
            subscription.isPremium -> null
            expiredAt == null -> null
            // Zero is read when nothing was acknowledged yet. A stored date equal to this expiry
            // hides the notice.
            prefs.getLong(KEY_ACK_EXPIRED_AT, 0L) == expiredAt -> null
            else -> expiredAt
        }

        // Переподключаемся только при фактическом спаде Premium -> Free во время активного VPN.
        if (wasPremium && _selectedTier.value == ServerTier.FREE && isVpnActive()) {
            // At this point effectiveUuid falls back to the free UUID, so the reconnect builds a
            // config for the free server.
            reconnectToSelectedServer(showExpiredNotice = expiredAt != null)
        }
    }

    /** Пользователь подтвердил прочтение истечения — больше не показывать. */
    fun dismissExpiredNotice() {
        // Persist the date before clearing, so the same expiry is not shown again after a restart.
        _expiredNotice.value?.let { prefs.edit().putLong(KEY_ACK_EXPIRED_AT, it).apply() }
        _expiredNotice.value = null
    }

    /** Вернуться к Free-подготовке. */
    fun resetToFreeTier() {
        // Cancel first, so a pending refresh cannot reapply Premium after the reset.
        expiryJob?.cancel()
        expiryJob = null
        isPremiumUser = false
        premiumUuid = null
        preferFreeServer = false
        // Stays false until loadFreeConfig succeeds again.
        _isReady.value = false
        _subscription.value = SubscriptionStatus()
        _expiredNotice.value = null
        updateTierState()
        loadFreeConfig()
    }

    /** Пользователь вручную выбрал свободный сервер (даже если Premium есть) */
    fun selectFreeServer() {
        preferFreeServer = true
        updateTierState()
    }

    fun selectPremiumServer() {
        preferFreeServer = false
        updateTierState()
    }

    /**
     * Для Premium-подписки планирует перечтение конфига чуть после
     * [SubscriptionStatus.expiresAtMillis].
     */
    private fun scheduleExpiryCheck(subscription: SubscriptionStatus) {
        expiryJob?.cancel()
        expiryJob = null
        if (!subscription.isPremium) return
        val expiresAt = subscription.expiresAtMillis ?: return
        expiryJob = viewModelScope.launch {
            // Example: expiry 10 minutes ahead gives 600,000 + 70,000 = 670,000 ms. Expiry 5
            // minutes past gives -300,000 + 70,000, which is raised to 60,000 ms.
            val delayMs = (expiresAt - System.currentTimeMillis() + EXPIRY_GRACE_MS)
                .coerceAtLeast(EXPIRY_MIN_DELAY_MS)
            delay(delayMs)
            refreshConfigAfterExpiry()
        }
    }

    /** Перечитывает VPN-конфиг (несколько попыток) и применяет его через [setAuthenticatedUser]. */
    private suspend fun refreshConfigAfterExpiry() {
        var attempt = 0
        // At most 5 attempts, 60 s apart. A missing token stops at once, while a failed request
        // waits and retries. If every attempt fails, no further check is scheduled.
        while (attempt < EXPIRY_REFETCH_ATTEMPTS) {
            val token = runCatching {
                TokenStore(getApplication()).getTokenOnce()
            }.getOrNull() ?: return // разлогинились — ждать нечего

            val response = runCatching {
                NetworkModule.api.getVpnConfig("Bearer $token")
            }.getOrNull()

            if (response != null) {
                // Переприменяем через единый путь: сам пере-планирует следующую проверку
                setAuthenticatedUser(
                    response.vlessUuid,
                    SubscriptionStatus(
                        isPremium = response.isPremium,
                        expiresAtMillis = response.subscriptionEndMillis,
                        expiredAtMillis = response.subscriptionExpiredAtMillis,
                    ),
                )
                return // успех
            }
            attempt++
            delay(EXPIRY_REFETCH_RETRY_DELAY_MS)
        }
    }

    private fun isVpnActive(): Boolean =
        connectionState.value == VpnConnectionState.CONNECTED ||
        connectionState.value == VpnConnectionState.CONNECTING

    /** Переподключение на уже выбранном сервере с перегенерированным конфигом. */
    private fun reconnectToSelectedServer(showExpiredNotice: Boolean) {
        // With no UUID the reconnect is skipped and the state is left unchanged.
        val uuid = effectiveUuid() ?: return
        VpnStatusBus.update(VpnConnectionState.CONNECTING)
        val selected = _selectedServer.value
        val config = XrayConfigBuilder.build(
            server = selected,
            userUuid = uuid,
            wsPath = selected.wsPath,
            russianDirect = _russianDirect.value,
        )
        val intent = Intent(getApplication<Application>(), ZendeViaVpnService::class.java).apply {
            action = ZendeViaVpnService.ACTION_RECONNECT
            putExtra(ZendeViaVpnService.EXTRA_XRAY_CONFIG, config)
            putExtra(ZendeViaVpnService.EXTRA_SHOW_EXPIRED_NOTICE, showExpiredNotice)
            putExtra(ZendeViaVpnService.EXTRA_EXCLUDED_APPS, _excludedApps.value.toTypedArray())
            putExtra(ZendeViaVpnService.EXTRA_SERVER_TIER, _selectedTier.value.name)
        }
        getApplication<Application>().startService(intent)
    }

    fun prepareVpnPermission(): Intent? {
        // Returns null when VPN permission is already granted. Otherwise the caller must launch
        // this intent before connecting.
        return VpnService.prepare(getApplication<Application>())
    }

    fun selectServer(server: VpnServer) {
        _selectedServer.value = server
    }

    fun connect() {
        val uuid = effectiveUuid() ?: return
        // CONNECTING is published before the service gets the intent, so isVpnActive already
        // counts this attempt.
        VpnStatusBus.update(VpnConnectionState.CONNECTING)

        val selected = _selectedServer.value
        val config = XrayConfigBuilder.build(server = selected, userUuid = uuid, wsPath = selected.wsPath, russianDirect = _russianDirect.value)
        // From here the user wants the tunnel up: the service retries failures until disconnect.
        VpnStatusBus.setAutoReconnect(true)
        Intent(getApplication<Application>(), ZendeViaVpnService::class.java).apply {
            action = ZendeViaVpnService.ACTION_CONNECT
            putExtra(ZendeViaVpnService.EXTRA_XRAY_CONFIG, config)
            putExtra(ZendeViaVpnService.EXTRA_EXCLUDED_APPS, _excludedApps.value.toTypedArray())
            putExtra(ZendeViaVpnService.EXTRA_SERVER_TIER, _selectedTier.value.name)
            getApplication<Application>().startService(this)
        }
    }

    fun disconnect() {
        VpnStatusBus.setAutoReconnect(false)
        Intent(getApplication<Application>(), ZendeViaVpnService::class.java).apply {
            action = ZendeViaVpnService.ACTION_DISCONNECT
            getApplication<Application>().startService(this)
        }
    }

    /**
     * Persists the connection settings. They go into the config and the service's excluded apps
     * on the next connect; an active tunnel reconnects with them at once.
     */
    fun applyConnectionSettings(russianDirect: Boolean, excludedApps: Set<String>) {
        prefs.edit().putBoolean(KEY_RUSSIAN_DIRECT, russianDirect).putStringSet(KEY_EXCLUDED_APPS, excludedApps).apply()
        _russianDirect.value = russianDirect
        _excludedApps.value = excludedApps
        if (isVpnActive()) reconnectToSelectedServer(showExpiredNotice = false)
    }

    /** Rechecks the network when the toggle is tapped in a network-problem state. */
    fun recheckNow() {
        viewModelScope.launch {
            // The probes block for up to a few seconds each, so they run off the main thread. A
            // reachable API host clears the problem; otherwise the direct channel explains it.
            val state = withContext(Dispatchers.IO) {
                if (NetCheck.serverReachable()) VpnConnectionState.DISCONNECTED else NetCheck.classifyDirect()
            }
            VpnStatusBus.update(state)
        }
    }

    companion object {
        private const val KEY_ACK_EXPIRED_AT = "ack_expired_at"
        private const val KEY_RUSSIAN_DIRECT = "russian_direct"
        private const val KEY_EXCLUDED_APPS = "excluded_apps"

        // Запас после даты истечения перед перечтением конфига.
        private const val EXPIRY_GRACE_MS = 70_000L
        // Минимальная задержка перед перечтением (даже если дата уже прошла).
        private const val EXPIRY_MIN_DELAY_MS = 60_000L

        // Число попыток перечтения и пауза между ними.
        private const val EXPIRY_REFETCH_ATTEMPTS = 5
        private const val EXPIRY_REFETCH_RETRY_DELAY_MS = 60_000L

        // Пауза перед повтором неудачного запроса бесплатного конфига.
        private const val FREE_CONFIG_RETRY_DELAY_MS = 10_000L
    }
}
