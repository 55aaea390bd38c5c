package ru.zendevia.app.support

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import ru.zendevia.app.data.SupportCategory
import ru.zendevia.app.data.TokenStore
import ru.zendevia.app.network.NetworkModule

class SupportViewModel(application: Application) : AndroidViewModel(application) {

    private val repository = SupportRepository(
        api = NetworkModule.api,
        tokenStore = TokenStore(application),
    )

    private val _formState = MutableStateFlow(SupportFormState())
    val formState: StateFlow<SupportFormState> = _formState.asStateFlow()

    fun onEmailChange(value: String) {
        // Editing any field clears the shown error. The category and message handlers follow the
        // same rule.
        _formState.value = _formState.value.copy(email = value, error = null)
    }

    fun onCategoryChange(value: SupportCategory) {
        _formState.value = _formState.value.copy(category = value, error = null)
    }

    fun onMessageChange(value: String) {
        _formState.value = _formState.value.copy(message = value, error = null)
    }

    fun submit(isLoggedIn: Boolean) {
        // Snapshot taken before launching. The ticket is built from these values even if fields
        // change during the request.
        val state = _formState.value

        // An e-mail is required only when the user is not logged in.
        if (!isLoggedIn && state.email.isBlank()) {
            _formState.value = state.copy(error = "Укажите e-mail для ответа")
            return
        }

        // Length is counted after trimming, so "  short  " counts as 5 and is rejected.
        if (state.message.trim().length < 10) {
            _formState.value = state.copy(error = "Опишите вопрос подробнее (минимум 10 символов)")
            return
        }

        viewModelScope.launch {
            _formState.value = _formState.value.copy(isSubmitting = true, error = null)

            // Logged-in users are answered through their account, so no e-mail is sent
            val emailParam = if (isLoggedIn) null else state.email.trim()
            val result = repository.createTicket(
                email = emailParam,
                category = state.category.name,
                message = state.message.trim(),
            )

            // Success resets the form to defaults plus the server's confirmation text. Failure
            // keeps the entered fields for a retry.
            result.onSuccess { response ->
                _formState.value = SupportFormState(
                    submitted = response.message,
                )
            }.onFailure { error ->
                _formState.value = _formState.value.copy(
                    isSubmitting = false,
                    error = error.message ?: "Не удалось отправить обращение",
                )
            }
        }
    }
}
