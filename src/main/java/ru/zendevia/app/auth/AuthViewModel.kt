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
import ru.zendevia.app.data.SubscriptionStatus
import ru.zendevia.app.data.TokenStore
import ru.zendevia.app.data.VpnConfigResponse
import ru.zendevia.app.network.NetworkModule

/**
 * Drives the two-step e-mail login and the account state; authState and formState are separate
 * flows, so the form can be reset without touching the login state.
 */
class AuthViewModel(application: Application) : AndroidViewModel(application) {

    private val repository = AuthRepository(
        api = NetworkModule.api,
        tokenStore = TokenStore(application)
    )

    /**
     * Starts as Loading so nothing is shown as logged out before the stored-token check in init
     * finishes.
     */
    private val _authState = MutableStateFlow<AuthUiState>(AuthUiState.Loading)
    val authState: StateFlow<AuthUiState> = _authState.asStateFlow()

    private val _formState = MutableStateFlow(LoginFormState())
    val formState: StateFlow<LoginFormState> = _formState.asStateFlow()

    init {
        viewModelScope.launch {
            if (repository.hasStoredToken()) {
                loadVpnConfig()
            } else {
                _authState.value = AuthUiState.LoggedOut()
            }
        }
    }

    fun onEmailChange(value: String) {
        // Any edit clears the shown error.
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
            _formState.value = _formState.value.copy(isLoading = true, error = null)
            repository.requestCode(email)
                .onSuccess {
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
        // A blank referral code is passed as null rather than as an empty string.
        val referralCode = _formState.value.referralCode.trim().ifBlank { null }
        if (code.isBlank()) {
            _formState.value = _formState.value.copy(error = "Введите код из письма")
            return
        }
        viewModelScope.launch {
            _formState.value = _formState.value.copy(isLoading = true, error = null)
            val deviceId = android.provider.Settings.Secure.getString(
                getApplication<Application>().contentResolver,
                android.provider.Settings.Secure.ANDROID_ID
            )
            val deviceName = Build.MODEL
            repository.verifyCode(email, code, deviceId, deviceName, referralCode)
                .onSuccess {
                    // Resetting the form also clears isLoading and returns to the e-mail step, so
                    // if loadVpnConfig then fails the user sees LoggedOut with its message and
                    // starts again from the e-mail step.
                    _formState.value = LoginFormState()  // Сбрасываем форму
                    loadVpnConfig()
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
        // The old code is cleared so it is not resent for a different e-mail.
        _formState.value = _formState.value.copy(step = LoginStep.EMAIL, code = "", error = null)
    }

    fun retryLoadConfig() {
        viewModelScope.launch { loadVpnConfig() }
    }

    fun logout() {
        viewModelScope.launch {
            repository.logout()
            // The state changes only after repository.logout returns.
            _authState.value = AuthUiState.LoggedOut()
        }
    }

    private suspend fun loadVpnConfig() {
        // Set on every call, so a retry or a fresh login shows Loading; any failure ends in
        // LoggedOut with a message, even when a token is stored.
        _authState.value = AuthUiState.Loading
        repository.fetchVpnConfig()
            .onSuccess { response ->
                _authState.value = AuthUiState.LoggedIn(
                    vlessUuid = response.vlessUuid,
                    subscriptionStatus = SubscriptionStatus(
                        isPremium = response.isPremium,
                        endEpochMs = response.subscriptionEndMillis,
                        expiredAtEpochMs = response.subscriptionExpiredAtMillis
                    )
                )
            }
            .onFailure { error ->
                _authState.value = AuthUiState.LoggedOut(
                    message = "Не удалось загрузить данные аккаунта: ${error.message ?: "ошибка сети"}"
                )
            }
    }
}
