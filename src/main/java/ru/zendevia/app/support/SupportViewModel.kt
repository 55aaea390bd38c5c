/*
 * Runs the support request form. On creation it restores an unsent draft: the text fields and
 * category load at once, and the screenshots load from disk in a coroutine. Each edit replaces the
 * whole immutable state in formState, which the UI observes. Text edits and changes to the shot
 * list are saved back to the draft. submit checks the form locally, sends the ticket, and then
 * either clears the draft or keeps everything for a retry.
 */
package ru.zendevia.app.support

import android.app.Application
import android.net.Uri
import android.provider.Settings
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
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

    init {
        // Неотправленный черновик возвращается в форму: текст сразу, скриншоты — с диска.
        val draft = SupportDrafts.loadForm(application)
        // If the saved category name matches no enum entry, for example an empty draft, the
        // category falls back to CONNECTION_ISSUE.
        _formState.value = SupportFormState(
            email = draft.email,
            category = SupportCategory.entries.firstOrNull { it.name == draft.category } ?: SupportCategory.CONNECTION_ISSUE,
            message = draft.message,
        )
        viewModelScope.launch {
            val shots = SupportDrafts.loadFormShots(application)
            // The shots loaded from disk are put before any shots attached while the load was
            // running, so those attachments are kept.
            _formState.value = _formState.value.copy(shots = shots + _formState.value.shots)
        }
    }

    /** Черновик формы сохраняется при каждой правке, пока обращение не отправлено. */
    private fun saveDraft() {
        // Only the email, category name and message are saved here. Shots are saved separately
        // through saveFormShots.
        val state = _formState.value
        SupportDrafts.saveForm(getApplication(), state.email, state.category.name, state.message)
    }

    fun onEmailChange(value: String) {
        // Any edit clears the validation or send error shown for the previous input.
        _formState.value = _formState.value.copy(email = value, error = null)
        saveDraft()
    }

    fun onCategoryChange(value: SupportCategory) {
        _formState.value = _formState.value.copy(category = value, error = null)
        saveDraft()
    }

    fun onMessageChange(value: String) {
        _formState.value = _formState.value.copy(message = value, error = null)
        saveDraft()
    }

    /** Прикрепляет картинки (галерея или снимок камеры), сжатые, не больше [MAX_SHOTS]. */
    fun addShots(uris: List<Uri>) {
        val app = getApplication<Application>()
        viewModelScope.launch {
            // The room is counted before compression starts. With 3 of 5 slots used and 4 pictures
            // picked, only the first 2 are compressed.
            val room = MAX_SHOTS - _formState.value.shots.size
            val added = withContext(Dispatchers.IO) {
                // mapNotNull skips any URI that ShotCompressor cannot turn into a shot, so fewer
                // than room shots may be added.
                uris.take(room).mapNotNull { ShotCompressor.fromUri(app, it) }
            }
            // The list is read again after the IO work and cut to MAX_SHOTS, because shots may
            // have changed while compressing.
            val shots = (_formState.value.shots + added).take(MAX_SHOTS)
            _formState.value = _formState.value.copy(shots = shots, error = null)
            SupportDrafts.saveFormShots(app, shots)
            // Pictures beyond the room left are dropped, and the limit is shown.
            if (uris.size > room) onShotLimit()
        }
    }

    /**
     * Removal goes by key, and an unknown key leaves the list unchanged. The new list is also
     * written to the draft.
     */
    fun removeShot(key: String) {
        val shots = _formState.value.shots.filterNot { it.key == key }
        _formState.value = _formState.value.copy(shots = shots)
        viewModelScope.launch { SupportDrafts.saveFormShots(getApplication(), shots) }
    }

    fun onShotLimit() {
        _formState.value = _formState.value.copy(error = "Можно прикрепить не больше $MAX_SHOTS скриншотов")
    }

    fun submit(isLoggedIn: Boolean) {
        val state = _formState.value

        // Only guests must give an email. Logged-in users pass with a blank one.
        if (!isLoggedIn && state.email.isBlank()) {
            _formState.value = state.copy(error = "Укажите e-mail для ответа")
            return
        }

        // The length is checked after trimming, so "  short msg " counts as 9 characters and is
        // rejected.
        if (state.message.trim().length < 10) {
            _formState.value = state.copy(error = "Опишите вопрос подробнее (минимум 10 символов)")
            return
        }

        viewModelScope.launch {
            // The ticket is built from the state captured at tap time, so later edits are not
            // sent.
            _formState.value = _formState.value.copy(isLoading = true, error = null)

            // Logged-in users are answered through their account, so no e-mail is sent
            val emailParam = if (isLoggedIn) null else state.email.trim()
            // The request carries the device's ANDROID_ID and the attached shots along with the
            // trimmed text.
            val result = SupportUploads.createTicket(
                context = getApplication(),
                email = emailParam,
                category = state.category.name,
                message = state.message.trim(),
                androidId = Settings.Secure.getString(
                    getApplication<Application>().contentResolver, Settings.Secure.ANDROID_ID,
                ),
                shots = state.shots,
            )

            // Success drops the draft and resets the form to defaults plus the server's
            // confirmation text. Failure keeps the entered fields and shots for a retry.
            result.onSuccess { response ->
                SupportDrafts.clearForm(getApplication())
                // Replacing the whole state drops the form's fields and shots, keeping only the
                // server's confirmation.
                _formState.value = SupportFormState(
                    successMessage = response.message,
                )
            }.onFailure { error ->
                _formState.value = _formState.value.copy(
                    isLoading = false,
                    error = error.message ?: "Не удалось отправить обращение",
                )
            }
        }
    }
}
