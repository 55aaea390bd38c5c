package ru.zendevia.app.account

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import retrofit2.HttpException
import ru.zendevia.app.data.TokenStore
import ru.zendevia.app.network.NetworkModule

class AccountViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = AccountRepository(NetworkModule.api, TokenStore(application))
    
    private val _profileState = MutableStateFlow<ProfileUiState>(ProfileUiState.Loading)
    val profileState: StateFlow<ProfileUiState> = _profileState.asStateFlow()
    
    private val _statusMessage = MutableStateFlow<String?>(null)
    val statusMessage: StateFlow<String?> = _statusMessage.asStateFlow()
    
    /**
     * Purchases stay enabled until loadPurchasesEnabled returns.
     */
    private val _purchasesEnabled = MutableStateFlow(true) // По умолчанию true
    val purchasesEnabled: StateFlow<Boolean> = _purchasesEnabled.asStateFlow()

    private val _promoState = MutableStateFlow(PromoUiState())
    val promoState: StateFlow<PromoUiState> = _promoState.asStateFlow()
    
    private val _referralState = MutableStateFlow<ReferralUiState>(ReferralUiState.Loading)
    val referralState: StateFlow<ReferralUiState> = _referralState.asStateFlow()
    
    private val _updateUrl = MutableStateFlow<String?>(null)
    val updateUrl: StateFlow<String?> = _updateUrl.asStateFlow()
    
    /**
     * The check runs once per ViewModel instance, not on every screen visit.
     */
    init {
        // Проверяем обновления при инициализации
        checkForUpdate()
    }
    
    private fun checkForUpdate() {
        viewModelScope.launch {
            val appVersion = repository.fetchLatestAppVersion()
            if (appVersion != null) {
                val currentVersionCode = 2
                // An update is offered only when the server's versionCode is greater than 2; a
                // null response offers nothing.
                if (appVersion.versionCode > currentVersionCode) {
                    // Есть обновление
                    _updateUrl.value = appVersion.url ?: "https://app-updates.example/downloads/app.apk"
                }
            }
        }
    }

    fun loadProfile() {
        viewModelScope.launch {
            // Показываем загрузку только при первой загрузке, не при обновлении
            if (_profileState.value !is ProfileUiState.Loaded) {
                _profileState.value = ProfileUiState.Loading
            }
            repository.fetchProfile()
                .onSuccess { profile ->
                    _profileState.value = ProfileUiState.Loaded(profile)
                }
                .onFailure { error ->
                    _profileState.value =
                        ProfileUiState.Error(error.message ?: "Не удалось загрузить профиль")
                }
        }
    }
    
    fun loadPurchasesEnabled() {
        viewModelScope.launch {
            _purchasesEnabled.value = repository.fetchPurchasesEnabled()
        }
    }

    fun removeDevice(deviceId: String) {
        viewModelScope.launch {
            repository.removeDevice(deviceId)
                .onSuccess {
                    _statusMessage.value = "Устройство отвязано"
                    // The reload refreshes the profile without a Loading flash, since the profile
                    // is already Loaded.
                    loadProfile()
                }
                .onFailure { error ->
                    _statusMessage.value =
                        error.message ?: "Не удалось отвязать устройство"
                }
        }
    }


    fun cancelAddonSlot(slotId: String) {
        viewModelScope.launch {
            repository.cancelAddonSlot(slotId)
                .onSuccess {
                    _statusMessage.value = "Слот удалён"
                    loadProfile()
                }
                .onFailure { error ->
                    _statusMessage.value =
                        error.message ?: "Не удалось удалить слот"
                }
        }
    }

    fun purchaseSubscription(period: String, onSuccess: () -> Unit = {}) {
        viewModelScope.launch {
            repository.purchaseSubscription(period)
                .onSuccess { data ->
                    _statusMessage.value = data.message
                    // The server message is shown either way; the profile reload and callback run
                    // only when success is true.
                    if (data.success) {
                        loadProfile()
                        onSuccess()
                    }
                }
                .onFailure { error -> _statusMessage.value = error.message ?: "Не удалось оформить подписку" }
        }
    }

    fun purchaseAddonSlot() {
        viewModelScope.launch {
            repository.purchaseAddonSlot()
                .onSuccess { data ->
                    _statusMessage.value = data.message
                    if (data.success) loadProfile()
                }
                .onFailure { error -> _statusMessage.value = error.message ?: "Не удалось купить слот" }
        }
    }

    fun setAutoRenew(enabled: Boolean) {
        viewModelScope.launch {
            repository.setAutoRenew(enabled)
                .onSuccess { loadProfile() }
                .onFailure { error -> _statusMessage.value = error.message ?: "Не удалось изменить автопродление" }
        }
    }

    fun cancelSubscription(onSuccess: () -> Unit = {}) {
        viewModelScope.launch {
            repository.cancelSubscription()
                .onSuccess { data ->
                    _statusMessage.value = data.message
                    // Reload and callback run for any parsed response, without checking a success
                    // flag.
                    loadProfile()
                    onSuccess()
                }
                .onFailure { error -> _statusMessage.value = error.message ?: "Не удалось отменить подписку" }
        }
    }

    /**
     * The UI calls this after showing a message, so the same text is not shown again.
     */
    fun clearStatusMessage() {
        _statusMessage.value = null
    }

    fun requestPaymentLink(
        period: String,
        promoCode: String? = null,
        onLinkReady: (String) -> Unit
    ) {
        viewModelScope.launch {
            repository.createPayment(period, promoCode)
                .onSuccess { data ->
                    val url = data.paymentUrl
                    // A link needs both success and a non-null URL; otherwise the server message
                    // or a fallback is shown.
                    if (data.success && url != null) {
                        onLinkReady(url)
                    } else {
                        _statusMessage.value = data.message ?: "Не удалось создать платёж"
                    }
                }
                .onFailure { error ->
                    _statusMessage.value = error.message ?: "Не удалось создать платёж"
                }
        }
    }

    fun requestAddonSlotPaymentLink(onLinkReady: (String) -> Unit) {
        viewModelScope.launch {
            repository.createAddonSlotPayment()
                .onSuccess { data ->
                    val url = data.paymentUrl
                    if (data.success && url != null) {
                        onLinkReady(url)
                    } else {
                        _statusMessage.value = data.message ?: "Не удалось создать платёж"
                    }
                }
                .onFailure { error ->
                    _statusMessage.value = error.message ?: "Не удалось создать платёж"
                }
        }
    }

    /**
     * Editing the input hides the error but keeps appliedCode and the percents until applyPromo or
     * clearPromo runs.
     */
    fun onPromoInputChange(value: String) {
        _promoState.value = _promoState.value.copy(
            input = value,
            error = null,
            errorVisible = false
        )
    }

    fun applyPromo() {
        // Surrounding spaces are dropped; a blank code is rejected locally with no network call.
        val code = _promoState.value.input.trim()
        if (code.isBlank()) {
            _promoState.value = _promoState.value.copy(
                error = "Введите промокод",
                errorVisible = true
            )
            return
        }
        viewModelScope.launch {
            _promoState.value = _promoState.value.copy(
                loading = true,
                error = null,
                errorVisible = false
            )
            // Both periods are validated concurrently, and both results are awaited before
            // deciding, so one failure does not cancel the other.
            val monthlyDeferred = async { repository.validatePromo(code, "MONTHLY") }
            val yearlyDeferred = async { repository.validatePromo(code, "YEARLY") }
            val monthlyResult = monthlyDeferred.await()
            val yearlyResult = yearlyDeferred.await()
            val monthlyData = monthlyResult.getOrNull()
            val yearlyData = yearlyResult.getOrNull()
            val monthlyPercent = monthlyData?.takeIf { it.valid }?.discountPercent
            val yearlyPercent = yearlyData?.takeIf { it.valid }?.discountPercent

            // The code counts as rejected only when neither period returns a valid percent. The
            // server's monthly message wins, then HTTP 429 from the monthly call (or the yearly
            // one if monthly did not throw), then a generic text.
            if (monthlyPercent == null && yearlyPercent == null) {
                val ex = monthlyResult.exceptionOrNull() ?: yearlyResult.exceptionOrNull()
                val errorMessage = monthlyData?.message
                    ?: if (ex is HttpException && ex.code() == 429) {
                        "Слишком много попыток. Подождите минуту"
                    } else {
                        "Не удалось проверить промокод"
                    }
                _promoState.value = _promoState.value.copy(
                    loading = false,
                    error = errorMessage,
                    errorVisible = true,
                    appliedCode = null,
                    monthlyPercent = null,
                    yearlyPercent = null
                )
                return@launch
            }

            // The label prefers the monthly percent; a code valid only for YEARLY shows the yearly
            // one.
            val percentLabel = monthlyPercent ?: yearlyPercent
            // The uppercased code is what promoCodeFor later hands to payment requests.
            val normalized = code.uppercase()
            // The confirmation text is stored in error with errorVisible false, so the UI can hold
            // it without flagging an error.
            _promoState.value = _promoState.value.copy(
                loading = false,
                error = "Промокод $normalized применён: скидка ${percentLabel}%",
                errorVisible = false,
                appliedCode = normalized,
                monthlyPercent = monthlyPercent,
                yearlyPercent = yearlyPercent
            )
        }
    }

    fun clearPromo() {
        // Resets input, error, applied code and both percents together.
        _promoState.value = PromoUiState()
    }

    /**
     * Returns the applied code only if it gave a percent for this period. A code valid only for
     * YEARLY yields null for "MONTHLY".
     */
    fun promoCodeFor(period: String): String? {
        val state = _promoState.value
        val percent = if (period == "YEARLY") state.yearlyPercent else state.monthlyPercent
        return if (percent != null) state.appliedCode else null
    }
    
    fun loadReferralInfo() {
        viewModelScope.launch {
            // Unlike the profile, referral data always resets to Loading, even on reload.
            _referralState.value = ReferralUiState.Loading
            repository.fetchReferralInfo()
                .onSuccess { data ->
                    _referralState.value = if (data.success) {
                        ReferralUiState.Loaded(data)
                    } else {
                        ReferralUiState.Error("Не удалось загрузить данные")
                    }
                }
                .onFailure { error ->
                    _referralState.value = ReferralUiState.Error(error.message ?: "Не удалось загрузить данные")
                }
        }
    }
}
