/*
 * Runs a two-step e-mail login and then holds the account's VPN config as UI state. Edits go into
 * formState: submitEmail asks the repository for a code, and submitCode verifies it. The verify
 * result leads either straight to loadVpnConfig or to a deleted-account choice. That choice keeps
 * a restore token in memory for restoreAccount or confirmCreateNew. loadVpnConfig is the only
 * place that sets authState to LoggedIn; it saves that state to AccountCache and falls back to it
 * on network errors. accountGone is a separate flow, set when the server reports the account gone
 * and cleared by a later success or by clearAccountGone.
 */
package ru.zendevia.app.auth

import android.app.Application
import android.os.Build
import android.provider.Settings
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import java.io.IOException
import ru.zendevia.app.data.SubscriptionStatus
import ru.zendevia.app.data.TokenStore
import ru.zendevia.app.data.VpnConfigResponse
import ru.zendevia.app.network.NetworkModule

class AuthViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * The repository gets the shared network api and a TokenStore built from the application, so a
     * stored token outlives this view model.
     */
    private val repository = AuthRepository(
        api = NetworkModule.api,
        tokenStore = TokenStore(application)
    )

    /**
     * Starts as Loading, so the UI waits until init has checked for a stored token.
     */
    private val _authState = MutableStateFlow<AuthUiState>(AuthUiState.Loading)
    val authState: StateFlow<AuthUiState> = _authState.asStateFlow()

    private val _formState = MutableStateFlow(LoginFormState())
    val formState: StateFlow<LoginFormState> = _formState.asStateFlow()

    /** Аккаунт удалён или заблокирован: так ответил сервер на запрос конфига. */
    private val _accountGone = MutableStateFlow<AccountGone?>(null)
    val accountGone: StateFlow<AccountGone?> = _accountGone.asStateFlow()

    /** Ключ восстановления удалённого аккаунта, полученный при проверке кода. */
    private var restoreToken: String? = null

    init {
        // A stored token goes straight to a config load (which shows Loading again); without one
        // the state becomes LoggedOut with no message.
        viewModelScope.launch {
            if (repository.hasStoredToken()) {
                loadVpnConfig()
            } else {
                _authState.value = AuthUiState.LoggedOut()
            }
        }
    }

    fun onEmailChange(value: String) {
        // Every edit clears the shown error, so a failure message disappears as soon as the user
        // types.
        _formState.value = _formState.value.copy(email = value, error = null)
    }

    fun onCodeChange(value: String) {
        _formState.value = _formState.value.copy(code = value, error = null)
    }

    fun onReferralCodeChange(value: String) {
        _formState.value = _formState.value.copy(referralCode = value, error = null)
    }

    /** Шаг 1: отправить e-mail — сервер шлёт код. */
    fun submitEmail() {
        val email = _formState.value.email.trim()
        if (email.isBlank()) {
            _formState.value = _formState.value.copy(error = "Введите e-mail")
            return
        }
        viewModelScope.launch {
            // isLoading is set inside the coroutine, so the blank-input path above never shows a
            // spinner.
            _formState.value = _formState.value.copy(isLoading = true, error = null)
            repository.requestCode(email)
                .onSuccess {
                    // Only the step changes; the e-mail stays in the form, which lets resendCode
                    // call this again with the same address.
                    _formState.value = _formState.value.copy(isLoading = false, step = LoginStep.CODE)
                }
                .onFailure { error ->
                    _formState.value = _formState.value.copy(
                        isLoading = false,
                        error = "Не удалось отправить код: ${error.message ?: "ошибка сети"}"
                    )
                }
        }
    }

    /** Шаг 2: проверить код, затем загрузить конфиг. */
    fun submitCode() {
        val email = _formState.value.email.trim()
        val code = _formState.value.code.trim()
        // A blank referral code is sent as null: "  " becomes null, while " AB1 " becomes "AB1".
        val referralCode = _formState.value.referralCode.trim().ifBlank { null }
        if (code.isBlank()) {
            _formState.value = _formState.value.copy(error = "Введите код из письма")
            return
        }
        viewModelScope.launch {
            _formState.value = _formState.value.copy(isLoading = true, error = null)
            // ANDROID_ID and Build.MODEL are read on each submit and sent as the device's id and
            // name.
            val deviceId = Settings.Secure.getString(
                getApplication<Application>().contentResolver,
                Settings.Secure.ANDROID_ID
            )
            val deviceName = Build.MODEL
            repository.verifyCode(email, code, deviceId, deviceName, referralCode)
                .onSuccess { outcome ->
                    when (outcome) {
                        is LoginOutcome.LoggedIn -> {
                            // The form is reset before the config load, so after a later logout
                            // the login starts again at the EMAIL step with empty fields.
                            _formState.value = LoginFormState()  // Сбрасываем форму
                            loadVpnConfig()
                        }
                        is LoginOutcome.Deleted -> {
                            // The token is held only in this field, not in TokenStore, so it lasts
                            // only as long as this view model.
                            restoreToken = outcome.restoreToken
                            _formState.value = _formState.value.copy(
                                isLoading = false,
                                step = LoginStep.DELETED,
                                deletedAccount = outcome.info,
                            )
                        }
                    }
                }
                .onFailure { error ->
                    _formState.value = _formState.value.copy(
                        isLoading = false,
                        error = "Неверный код: ${error.message ?: "попробуйте ещё раз"}"
                    )
                }
        }
    }

    /** Вернуться на шаг ввода e-mail. */
    fun backToEmailStep() {
        // The code is cleared but the e-mail is kept, so the user can correct it rather than
        // retype it.
        _formState.value = _formState.value.copy(step = LoginStep.EMAIL, code = "", error = null)
    }

    /** Отправить код ещё раз на тот же e-mail. */
    fun resendCode() = submitEmail()

    /** Удалённый аккаунт: восстановить его со всеми данными. */
    fun restoreAccount() = chooseForDeleted(repository::restoreAccount)

    /** Показать подтверждение «создать новый аккаунт вместо удалённого». */
    fun askCreateNew() {
        _formState.value = _formState.value.copy(step = LoginStep.CONFIRM_NEW, error = null)
    }

    /** Подтверждено: создать новый аккаунт, удалённый не восстанавливается. */
    fun confirmCreateNew() = chooseForDeleted(repository::createNewAccount)

    /** Вернуться от подтверждения к выбору для удалённого аккаунта. */
    fun backToDeletedStep() {
        _formState.value = _formState.value.copy(step = LoginStep.DELETED, error = null)
    }

    /**
     * choice is a repository method reference that takes the restore token, the device id and the
     * device model; restoreAccount and confirmCreateNew share this flow and differ only in the
     * choice passed.
     */
    private fun chooseForDeleted(choice: suspend (String, String?, String?) -> Result<Unit>) {
        // With no restore token, for example after a successful choice has cleared it, the call
        // does nothing and the form stays as it is.
        val token = restoreToken ?: return
        viewModelScope.launch {
            _formState.value = _formState.value.copy(isLoading = true, error = null)
            val deviceId = Settings.Secure.getString(
                getApplication<Application>().contentResolver,
                Settings.Secure.ANDROID_ID
            )
            choice(token, deviceId, Build.MODEL)
                .onSuccess {
                    // Cleared on success, so a repeated tap cannot send the same token again; on
                    // failure it is kept for a retry.
                    restoreToken = null
                    _formState.value = LoginFormState()
                    loadVpnConfig()
                }
                .onFailure { error ->
                    _formState.value = _formState.value.copy(
                        isLoading = false,
                        error = "Не удалось выполнить: ${error.message ?: "ошибка сети"}"
                    )
                }
        }
    }

    fun retryLoadConfig() {
        // Only with a stored token: without one (on every resume while logged out) a retry would
        // only replace LoggedOut with a "no token" error.
        viewModelScope.launch { if (repository.hasStoredToken()) loadVpnConfig() }
    }

    /** Тихо перечитать конфиг и состояние аккаунта — без показа Loading. */
    fun refreshAccount() {
        // A silent refresh keeps the current state on screen; see the IOException early return in
        // loadVpnConfig.
        viewModelScope.launch { loadVpnConfig(showLoading = false) }
    }

    fun clearAccountGone() {
        _accountGone.value = null
    }

    fun logout() {
        viewModelScope.launch {
            // The repository logs out first, then the cached logged-in state is removed, so a
            // later network failure cannot restore it.
            repository.logout()
            AccountCache.clear(getApplication())
            _authState.value = AuthUiState.LoggedOut()
        }
    }

    /** Сессию перенесли или привязали заново (активация пробного периода): войти снова. */
    fun signOutAfterLink() {
        viewModelScope.launch {
            repository.logout()
            AccountCache.clear(getApplication())
            // Same order as logout, but the LoggedOut state carries a message telling the user to
            // sign in again.
            _authState.value = AuthUiState.LoggedOut(
                message = "Аккаунт привязан заново. Войдите ещё раз."
            )
        }
    }

    private suspend fun loadVpnConfig(showLoading: Boolean = true) {
        // Set on every call but a silent refresh, so a retry or a fresh login shows Loading; any
        // failure ends in LoggedOut with a message, even when a token is stored, unless the
        // network is down and the last logged-in state is cached.
        if (showLoading) _authState.value = AuthUiState.Loading
        repository.fetchVpnConfig()
            .onSuccess { response ->
                val state = AuthUiState.LoggedIn(
                    vlessUuid = response.vlessUuid,
                    subscription = SubscriptionStatus(
                        isPremium = response.isPremium,
                        isTrial = response.isTrial,
                        trialEndedAtMillis = response.trialEndedAtMillis,
                        expiresAtMillis = response.subscriptionEndMillis,
                        expiredAtMillis = response.subscriptionExpiredAtMillis
                    ),
                    alphaBackground = response.alphaBackground,
                )
                // Saved before authState is set; this copy is what a later load shows when the
                // network fails.
                AccountCache.save(getApplication(), state)
                // A successful load means the account exists, so any earlier gone notice is
                // dropped.
                _accountGone.value = null
                _authState.value = state
            }
            .onFailure { error ->
                if (error is AccountGoneException) {
                    // The cache is cleared first, so the cached fallback below cannot bring back
                    // the state of a gone account.
                    AccountCache.clear(getApplication())
                    _accountGone.value = AccountGone(error.banned, error.email, error.restoreUntilMillis)
                }
                // A network failure leaves a silent refresh's current state as it is.
                if (!showLoading && error is IOException) return@onFailure
                // For a normal load, an IOException with a saved state shows that cached LoggedIn.
                // An IOException with no saved state, or any other error such as a server error,
                // gives LoggedOut with the error text.
                val cached = if (error is IOException) AccountCache.load(getApplication()) else null
                _authState.value = cached ?: AuthUiState.LoggedOut(
                    message = "Не удалось загрузить данные аккаунта: ${error.message ?: "ошибка сети"}"
                )
            }
    }
}
