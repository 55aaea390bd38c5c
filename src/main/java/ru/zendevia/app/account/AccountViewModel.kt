/*
 * Holds the account screen's state as read-only StateFlows, each backed by a private
 * MutableStateFlow that only this class writes. Every action launches a coroutine in
 * viewModelScope, calls AccountRepository, and maps the returned Result into a UI state. Most
 * changes to devices, subscriptions, slots and gifts end by calling loadProfile, so the profile
 * flow is refreshed from the server. Most failures of those changes go through showStatus, which
 * writes the shared status message and its error flag. Profile and referral loads fall back to
 * AccountCache entries saved under the current token, but only when the failure is an IOException.
 * applyPromo must finish before payment links can carry a code, because promoCodeFor reads the
 * promo state it leaves behind; account deletion is a two-step flow held in deleteState.
 */
package ru.zendevia.app.account

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import java.io.IOException
import retrofit2.HttpException
import ru.zendevia.app.BuildConfig
import ru.zendevia.app.data.TokenStore
import ru.zendevia.app.data.UnbindStatusResponse
import ru.zendevia.app.network.NetworkModule

// ─── Ссылка на APK по умолчанию ─────────────────────────────────────────────

private const val DEFAULT_DOWNLOAD_URL = "https://downloads.example/app.apk"

/**
 * One instance serves the account screens; the token store and repository are built once in the
 * constructor and shared by every coroutine below, and the repository talks to the shared
 * NetworkModule.api.
 */
class AccountViewModel(application: Application) : AndroidViewModel(application) {
    private val tokenStore = TokenStore(application)
    private val repository = AccountRepository(NetworkModule.api, tokenStore)
    
    private val _profileState = MutableStateFlow<ProfileUiState>(ProfileUiState.Loading)
    val profileState: StateFlow<ProfileUiState> = _profileState.asStateFlow()
    
    /**
     * Shared by many actions, so the last action to finish decides the text shown; null means
     * nothing is shown.
     */
    private val _statusMessage = MutableStateFlow<String?>(null)
    val statusMessage: StateFlow<String?> = _statusMessage.asStateFlow()

    /** statusMessage сообщает об ошибке (экран красит его цветом ошибки). */
    private val _statusIsError = MutableStateFlow(false)
    val statusIsError: StateFlow<Boolean> = _statusIsError.asStateFlow()
    
    /**
     * Starts as true, so purchase controls stay available until loadPurchasesEnabled returns the
     * server's answer.
     */
    private val _purchasesEnabled = MutableStateFlow(true) // По умолчанию true
    val purchasesEnabled: StateFlow<Boolean> = _purchasesEnabled.asStateFlow()

    private val _promoState = MutableStateFlow(PromoUiState())
    val promoState: StateFlow<PromoUiState> = _promoState.asStateFlow()
    
    private val _referralState = MutableStateFlow<ReferralUiState>(ReferralUiState.Loading)
    val referralState: StateFlow<ReferralUiState> = _referralState.asStateFlow()
    
    /**
     * Stays null unless checkForUpdate finds a newer build; it is never cleared here once set.
     */
    private val _updateUrl = MutableStateFlow<String?>(null)
    val updateUrl: StateFlow<String?> = _updateUrl.asStateFlow()

    private val _giftState = MutableStateFlow<GiftUiState>(GiftUiState.Idle)
    val giftState: StateFlow<GiftUiState> = _giftState.asStateFlow()

    /** Откат самостоятельной отвязки устройства; null, пока сервер его не сообщил. */
    private val _unbindStatus = MutableStateFlow<UnbindStatusResponse?>(null)
    val unbindStatus: StateFlow<UnbindStatusResponse?> = _unbindStatus.asStateFlow()

    private val _deleteState = MutableStateFlow<DeleteAccountState>(DeleteAccountState.Idle)
    val deleteState: StateFlow<DeleteAccountState> = _deleteState.asStateFlow()

    private val _trialActivating = MutableStateFlow(false)
    val trialActivating: StateFlow<Boolean> = _trialActivating.asStateFlow()

    private val _trialMessage = MutableStateFlow<String?>(null)
    val trialMessage: StateFlow<String?> = _trialMessage.asStateFlow()

    private val _trialMessageIsError = MutableStateFlow(false)
    val trialMessageIsError: StateFlow<Boolean> = _trialMessageIsError.asStateFlow()
    
    /**
     * Runs once per ViewModel instance, so an update is checked when the screen's ViewModel is
     * first created, not on each recomposition.
     */
    init {
        // Проверяем обновления при инициализации
        checkForUpdate()
    }
    
    private fun checkForUpdate() {
        viewModelScope.launch {
            val appVersion = repository.fetchLatestAppVersion()
            if (appVersion != null) {
                // Example: server versionCode 42 against build 41 sets the URL (the default one if
                // the server sent none); 41 against 41 leaves updateUrl unchanged.
                val currentVersionCode = BuildConfig.VERSION_CODE
                // An update is offered only when the server's versionCode is greater than this
                // build's; a null response offers nothing.
                if (appVersion.versionCode > currentVersionCode) {
                    // Есть обновление
                    _updateUrl.value = appVersion.url ?: DEFAULT_DOWNLOAD_URL
                }
            }
        }
    }

    /**
     * Refreshes the profile; the other actions call it after they change something, and each call
     * starts its own coroutine.
     */
    fun loadProfile() {
        viewModelScope.launch {
            // Показываем загрузку только при первой загрузке, не при обновлении
            if (_profileState.value !is ProfileUiState.Loaded) {
                // An Error state is also replaced by Loading here, so a retry after a failure
                // shows progress again, while a refresh of a Loaded profile keeps the old data
                // visible.
                _profileState.value = ProfileUiState.Loading
            }
            repository.fetchProfile()
                .onSuccess { profile ->
                    _profileState.value = ProfileUiState.Loaded(profile)
                    // The profile is cached under the current token, so another account's token
                    // never reads it back; with no token nothing is saved.
                    tokenStore.getTokenOnce()?.let { AccountCache.saveProfile(getApplication(), it, profile) }
                    // Unbind status is fetched only after a successful profile load; if that call
                    // fails, the previous value is kept.
                    repository.fetchUnbindStatus().onSuccess { _unbindStatus.value = it }
                }
                .onFailure { error ->
                    // Без сети показываем профиль, сохранённый для этого же токена.
                    val cached = if (error is IOException) {
                        // Only network I/O failures use the cache; an HTTP error, for example,
                        // goes straight to the Error state.
                        tokenStore.getTokenOnce()?.let { AccountCache.loadProfile(getApplication(), it) }
                    } else null
                    _profileState.value = if (cached != null) {
                        // savedAt is passed through so the screen can tell that the profile came
                        // from the cache rather than the server.
                        ProfileUiState.Loaded(cached.value, savedAt = cached.savedAt)
                    } else {
                        ProfileUiState.Error(error.message ?: "Не удалось загрузить профиль")
                    }
                }
        }
    }
    
    fun loadPurchasesEnabled() {
        viewModelScope.launch {
            // fetchPurchasesEnabled yields a plain Boolean, so this has no failure branch of its
            // own.
            _purchasesEnabled.value = repository.fetchPurchasesEnabled()
        }
    }

    /**
     * Removal by the owner, reported through the shared status; on success the profile is reloaded
     * to drop the device from the list.
     */
    fun removeDevice(deviceId: String) {
        viewModelScope.launch {
            repository.removeDevice(deviceId)
                .onSuccess {
                    showStatus("Устройство отвязано")
                    loadProfile()
                }
                .onFailure { error ->
                    showStatus(
                        error.message ?: "Не удалось отвязать устройство", isError = true)
                }
        }
    }


    fun cancelAddonSlot(slotId: String) {
        viewModelScope.launch {
            repository.cancelAddonSlot(slotId)
                .onSuccess {
                    showStatus("Слот удалён")
                    loadProfile()
                }
                .onFailure { error ->
                    showStatus(
                        error.message ?: "Не удалось удалить слот", isError = true)
                }
        }
    }

    /**
     * A response that arrives but carries success=false still shows its message, marked as an
     * error. onSuccess and the reload run only when the server reports success.
     */
    fun purchaseSubscription(period: String, onSuccess: () -> Unit = {}) {
        viewModelScope.launch {
            repository.purchaseSubscription(period)
                .onSuccess { data ->
                    showStatus(data.message, isError = !data.success)
                    if (data.success) {
                        loadProfile()
                        onSuccess()
                    }
                }
                .onFailure { error -> showStatus(error.message ?: "Не удалось оформить подписку", isError = true) }
        }
    }

    fun purchaseAddonSlot() {
        viewModelScope.launch {
            repository.purchaseAddonSlot()
                .onSuccess { data ->
                    showStatus(data.message, isError = !data.success)
                    // A failed purchase reported by the server leaves the profile as it was.
                    if (data.success) loadProfile()
                }
                .onFailure { error -> showStatus(error.message ?: "Не удалось купить слот", isError = true) }
        }
    }

    /**
     * A successful change shows no status text; the reloaded profile reflects the new auto-renew
     * setting.
     */
    fun setAutoRenew(enabled: Boolean) {
        viewModelScope.launch {
            repository.setAutoRenew(enabled)
                .onSuccess { loadProfile() }
                .onFailure { error -> showStatus(error.message ?: "Не удалось изменить автопродление", isError = true) }
        }
    }

    /**
     * Any successful Result counts here: the message is shown as non-error, the profile reloaded
     * and onSuccess called, without checking a success flag in the data.
     */
    fun cancelSubscription(onSuccess: () -> Unit = {}) {
        viewModelScope.launch {
            repository.cancelSubscription()
                .onSuccess { data ->
                    showStatus(data.message)
                    loadProfile()
                    onSuccess()
                }
                .onFailure { error -> showStatus(error.message ?: "Не удалось отменить подписку", isError = true) }
        }
    }

    /**
     * Clears the text and resets the error flag to false.
     */
    fun clearStatusMessage() {
        showStatus(null)
    }

    private fun showStatus(message: String?, isError: Boolean = false) {
        // The flag is written before the message, so a collector reacting to the new message
        // already sees the matching flag.
        _statusIsError.value = isError
        _statusMessage.value = message
    }

    /**
     * onLinkReady is called only with a non-null URL from a response marked successful; every
     * other outcome ends in an error status, and nothing is called back.
     */
    fun requestPaymentLink(
        period: String,
        promoCode: String? = null,
        onLinkReady: (String) -> Unit
    ) {
        viewModelScope.launch {
            repository.createPayment(period, promoCode)
                .onSuccess { data ->
                    val url = data.paymentUrl
                    // paymentUrl is copied into a local val so the null check smart-casts it for
                    // onLinkReady.
                    if (data.success && url != null) {
                        onLinkReady(url)
                    } else {
                        showStatus(data.message ?: "Не удалось создать платёж", isError = true)
                    }
                }
                .onFailure { error ->
                    showStatus(error.message ?: "Не удалось создать платёж", isError = true)
                }
        }
    }

    /**
     * Same flow as requestPaymentLink, but for an extra device slot and with no promo code.
     */
    fun requestAddonSlotPaymentLink(onLinkReady: (String) -> Unit) {
        viewModelScope.launch {
            repository.createAddonSlotPayment()
                .onSuccess { data ->
                    val url = data.paymentUrl
                    if (data.success && url != null) {
                        onLinkReady(url)
                    } else {
                        showStatus(data.message ?: "Не удалось создать платёж", isError = true)
                    }
                }
                .onFailure { error ->
                    showStatus(error.message ?: "Не удалось создать платёж", isError = true)
                }
        }
    }

    /**
     * «Изменить период»: ссылка на оплату другого периода (год ⇄ месяц) относительно текущей
     * подписки, с промокодом, если он действует на этот период.
     */
    fun requestOtherPeriodPaymentLink(onLinkReady: (String) -> Unit) {
        // If the profile is not Loaded, current is null and the request falls through to YEARLY.
        val current = (_profileState.value as? ProfileUiState.Loaded)?.profile?.subscriptionPeriod
        // Example: "YEARLY" gives "MONTHLY"; "MONTHLY", null or any other value gives "YEARLY".
        val period = if (current == "YEARLY") "MONTHLY" else "YEARLY"
        // The applied promo code is sent only if it was valid for the target period.
        requestPaymentLink(period, promoCodeFor(period), onLinkReady)
    }

    /** Ссылка на оплату продления доп. слота [slotId]. */
    fun requestAddonSlotRenewalLink(slotId: String, onGotUrl: (String) -> Unit) {
        // Same link flow as requestPaymentLink, for renewing the slot with slotId.
        viewModelScope.launch {
            repository.renewAddonSlotPayment(slotId)
                .onSuccess { data ->
                    val url = data.paymentUrl
                    if (data.success && url != null) {
                        onGotUrl(url)
                    } else {
                        showStatus(data.message ?: "Не удалось создать платёж", isError = true)
                    }
                }
                .onFailure { error ->
                    showStatus(error.message ?: "Не удалось создать платёж", isError = true)
                }
        }
    }

    /**
     * Only the input and the message are reset; appliedCode and both percents stay, so an earlier
     * valid code remains in effect while the user types.
     */
    fun onPromoInputChange(value: String) {
        _promoState.value = _promoState.value.copy(
            input = value,
            message = null,
            isError = false
        )
    }

    /**
     * Checks the code once for each period and stores the percent found for each one.
     */
    fun applyPromo() {
        val code = _promoState.value.input.trim()
        // A blank or whitespace-only code is rejected at once, without a network call.
        if (code.isBlank()) {
            _promoState.value = _promoState.value.copy(
                message = "Введите промокод",
                isError = true
            )
            return
        }
        viewModelScope.launch {
            _promoState.value = _promoState.value.copy(
                isChecking = true,
                message = null,
                isError = false
            )
            // Both checks run concurrently in this coroutine, and both are awaited before the
            // results are combined.
            val monthlyDeferred = async { repository.validatePromo(code, "MONTHLY") }
            val yearlyDeferred = async { repository.validatePromo(code, "YEARLY") }
            val monthlyResult = monthlyDeferred.await()
            val yearlyResult = yearlyDeferred.await()
            // A failed check becomes null here; its exception is read again below only to choose
            // the error text.
            val monthlyData = monthlyResult.getOrNull()
            val yearlyData = yearlyResult.getOrNull()
            // A response counts only when it is marked valid, so a percent from an invalid answer
            // is ignored.
            val monthlyPercent = monthlyData?.takeIf { it.valid }?.discountPercent
            val yearlyPercent = yearlyData?.takeIf { it.valid }?.discountPercent

            // The code is rejected only when neither period accepted it; one valid period is
            // enough to apply it.
            if (monthlyPercent == null && yearlyPercent == null) {
                val ex = monthlyResult.exceptionOrNull() ?: yearlyResult.exceptionOrNull()
                // The server's own message from the monthly check wins. Otherwise an HTTP 429 from
                // either check (the monthly exception is looked at first) gives the rate-limit
                // text, and anything else gives the generic text.
                val errorMessage = monthlyData?.message
                    ?: if (ex is HttpException && ex.code() == 429) {
                        "Слишком много попыток. Подождите минуту"
                    } else {
                        "Не удалось проверить промокод"
                    }
                // A rejected code also drops any code applied earlier, so promoCodeFor returns
                // null for both periods afterwards.
                _promoState.value = _promoState.value.copy(
                    isChecking = false,
                    message = errorMessage,
                    isError = true,
                    appliedCode = null,
                    monthlyPercent = null,
                    yearlyPercent = null
                )
                return@launch
            }

            // Example: monthly 10 and yearly 20 show "10%"; monthly null and yearly 20 show "20%".
            val percentLabel = monthlyPercent ?: yearlyPercent
            // The upper-cased form is what promoCodeFor later sends with payment requests.
            val normalized = code.uppercase()
            // The confirmation text is stored in message with isError false, so the UI can hold
            // it without flagging an error.
            _promoState.value = _promoState.value.copy(
                isChecking = false,
                message = "Промокод $normalized применён: скидка ${percentLabel}%",
                isError = false,
                appliedCode = normalized,
                monthlyPercent = monthlyPercent,
                yearlyPercent = yearlyPercent
            )
        }
    }

    /**
     * Resets everything, including the text field, to the defaults.
     */
    fun clearPromo() {
        _promoState.value = PromoUiState()
    }

    /**
     * Example: with appliedCode "ABC", monthlyPercent null and yearlyPercent 15, "YEARLY" gives
     * "ABC" and "MONTHLY" gives null.
     */
    fun promoCodeFor(period: String): String? {
        val state = _promoState.value
        val percent = if (period == "YEARLY") state.yearlyPercent else state.monthlyPercent
        return if (percent != null) state.appliedCode else null
    }
    
    fun loadReferralInfo() {
        viewModelScope.launch {
            // Unlike loadProfile, this always shows Loading, even over data that is already
            // loaded.
            _referralState.value = ReferralUiState.Loading
            repository.fetchReferralInfo()
                .onSuccess { data ->
                    _referralState.value = if (data.success) {
                        ReferralUiState.Loaded(data)
                    } else {
                        ReferralUiState.Error("Не удалось загрузить данные")
                    }
                    if (data.success) {
                        tokenStore.getTokenOnce()?.let { AccountCache.saveReferral(getApplication(), it, data) }
                    }
                }
                .onFailure { error ->
                    // Без сети показываем данные, сохранённые для этого же токена.
                    val cached = if (error is IOException) {
                        // As with the profile, only I/O failures fall back to the entry cached
                        // under the current token.
                        tokenStore.getTokenOnce()?.let { AccountCache.loadReferral(getApplication(), it) }
                    } else null
                    _referralState.value = if (cached != null) {
                        ReferralUiState.Loaded(cached.value, savedAt = cached.savedAt)
                    } else {
                        ReferralUiState.Error(error.message ?: "Не удалось загрузить данные")
                    }
                }
        }
    }

    fun clearTrialMessage() {
        _trialMessage.value = null
    }

    /**
     * Пробный период по реферальной программе. 401 значит, что сессию перенесли или привязали
     * заново: тогда [onLoggedOut].
     */
    fun activateReferralTrial(onLoggedOut: () -> Unit) {
        // trialActivating stays true for the whole request and is set back to false after either
        // branch.
        viewModelScope.launch {
            _trialActivating.value = true
            _trialMessage.value = null
            repository.activateTrial()
                .onSuccess { data ->
                    _trialMessageIsError.value = !data.success
                    _trialMessage.value = if (data.success) {
                        "Пробный период активирован: ${data.days ?: 0} дн."
                    } else {
                        data.error ?: "Не удалось активировать пробный период"
                    }
                    // A successful activation reloads referral info, which shows Loading again.
                    if (data.success) loadReferralInfo()
                }
                .onFailure { error ->
                    if (error is HttpException && error.code() == 401) onLoggedOut()
                    _trialMessageIsError.value = true
                    _trialMessage.value = error.message ?: "Не удалось активировать пробный период"
                }
            _trialActivating.value = false
        }
    }

    /** Подарить подписку на [email]; [then] — после выпущенного подарка. */
    fun sendGift(email: String, then: () -> Unit) {
        // The email is trimmed before it is sent. Done carries the server's success flag, so a
        // refused gift is shown through the same state as a network failure.
        viewModelScope.launch {
            _giftState.value = GiftUiState.Loading
            repository.sendGift(email.trim())
                .onSuccess { data ->
                    _giftState.value = GiftUiState.Done(data.success, data.message ?: "Подарок отправлен")
                    if (data.success) {
                        loadProfile()
                        then()
                    }
                }
                .onFailure { error ->
                    _giftState.value = GiftUiState.Done(false, error.message ?: "Не удалось отправить подарок")
                }
        }
    }

    /** Активировать подарочный код; [then] — после успешной активации. */
    fun activateGift(code: String, then: () -> Unit) {
        viewModelScope.launch {
            _giftState.value = GiftUiState.Loading
            repository.activateGift(code.trim())
                .onSuccess { data ->
                    _giftState.value = GiftUiState.Done(data.success, data.message ?: "Подарок активирован")
                    if (data.success) {
                        loadProfile()
                        then()
                    }
                }
                .onFailure { error ->
                    _giftState.value = GiftUiState.Done(false, error.message ?: "Не удалось активировать подарок")
                }
        }
    }

    /**
     * Returns the gift UI to its initial state, for example after a Done result has been shown.
     */
    fun resetGiftState() {
        _giftState.value = GiftUiState.Idle
    }

    /**
     * The name is trimmed before it is sent; a successful rename reloads the profile to show it.
     */
    fun renameDevice(deviceId: String, name: String) {
        viewModelScope.launch {
            repository.renameDevice(deviceId, name.trim())
                .onSuccess {
                    showStatus("Устройство переименовано")
                    loadProfile()
                }
                .onFailure { error -> showStatus(error.message ?: "Не удалось переименовать устройство", isError = true) }
        }
    }

    /** Самостоятельная отвязка устройства — не чаще, чем разрешает [unbindStatus]. */
    fun unbindDevice(deviceId: String) {
        // Uses the self-service unbind call, unlike removeDevice; the reported outcome and the
        // profile reload are the same.
        viewModelScope.launch {
            repository.unbindDevice(deviceId)
                .onSuccess {
                    showStatus("Устройство отвязано")
                    loadProfile()
                }
                .onFailure { error -> showStatus(error.message ?: "Не удалось отвязать устройство", isError = true) }
        }
    }

    /**
     * Отвязать это устройство от другого аккаунта ([peerEmail]), за которым оно числится; пробный
     * период на нём станет доступен через [trialIn] дн.
     */
    fun unbindPeer(trialIn: Int, peerEmail: String) {
        // The request uses the trimmed email, but the success text shows peerEmail as it was
        // passed in.
        viewModelScope.launch {
            repository.unbindPeer(trialIn, peerEmail.trim())
                .onSuccess {
                    showStatus("Устройство отвязано от аккаунта $peerEmail")
                    loadProfile()
                }
                .onFailure { error -> showStatus(error.message ?: "Не удалось отвязать устройство", isError = true) }
        }
    }

    /**
     * Текст диалога отмены подписки: что будет потеряно. The request runs in viewModelScope, so the
     * caller (the dialog's composition) resumes from the main thread.
     */
    suspend fun cancelPreviewText(): String {
        // getOrElse returns from the whole function with the error text, so the lines below run
        // only with a fetched preview.
        val preview = viewModelScope.async { repository.fetchCancelPreview() }.await().getOrElse { error ->
            return "Не удалось узнать последствия отмены: ${error.message ?: "ошибка сети"}"
        }
        // Each count above zero adds one line. Example: toBankDays 5 and addonSlots 1, all else 0,
        // give two lines joined by a newline.
        val lines = buildList {
            if (preview.toBankDays > 0) add("В банк дней перейдёт: ${preview.toBankDays} дн.")
            if (preview.toTrialDays > 0) add("Станут пробными: ${preview.toTrialDays} дн.")
            if (preview.burnedReferralDays > 0) add("Сгорят бонусные дни за друзей: ${preview.burnedReferralDays} дн.")
            if (preview.adminDays > 0) add("Сгорят дни от администратора: ${preview.adminDays} дн.")
            if (preview.addonSlots > 0) add("Отключатся доп. слоты: ${preview.addonSlots}")
            if (preview.devicesToUnbind > 0) {
                // A null list of names becomes an empty string, and then the bracketed suffix is
                // left out.
                val names = preview.devicesToUnbindNames.orEmpty().joinToString(", ")
                add("Отвяжутся устройства: ${preview.devicesToUnbind}" + if (names.isNotEmpty()) " ($names)" else "")
            }
        }
        // When every count is zero or below, only the sentence about keeping access is returned.
        return if (lines.isEmpty()) "Доступ сохранится до конца оплаченного периода."
        else lines.joinToString("\n")
    }

    /** Удаление аккаунта, шаг 1: код подтверждения уходит на почту. */
    fun startDeleteAccount() {
        // Sending the code first sets SendingCode, so the dialog can show progress until CodeSent
        // or RequestFailed arrives.
        viewModelScope.launch {
            _deleteState.value = DeleteAccountState.SendingCode
            repository.requestAccountDeletion()
                .onSuccess { _deleteState.value = DeleteAccountState.CodeSent() }
                .onFailure { error ->
                    _deleteState.value = DeleteAccountState.RequestFailed(error.message ?: "Не удалось отправить код")
                }
        }
    }

    /** Удаление аккаунта, шаг 2: код из письма. Неверный код оставляет диалог с ошибкой. */
    fun confirmDeleteAccount(confirmation: String) {
        viewModelScope.launch {
            // A fresh CodeSent with only deleting set replaces the earlier one, so an error from a
            // previous attempt is not kept while this request runs.
            _deleteState.value = DeleteAccountState.CodeSent(deleting = true)
            repository.confirmAccountDeletion(confirmation.trim())
                .onSuccess { _deleteState.value = DeleteAccountState.Deleted }
                .onFailure { error ->
                    _deleteState.value = if (error is ServerMessageException) {
                        DeleteAccountState.CodeSent(error = error.message)
                    } else {
                        DeleteAccountState.RequestFailed(error.message ?: "Не удалось удалить аккаунт")
                    }
                }
        }
    }

    /**
     * Returns the deletion flow to Idle.
     */
    fun resetDeleteAccount() {
        _deleteState.value = DeleteAccountState.Idle
    }
}
