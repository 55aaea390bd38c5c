package ru.zendevia.app.support

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import ru.zendevia.app.data.TokenStore
import ru.zendevia.app.network.NetworkModule

class TicketsViewModel(application: Application) : AndroidViewModel(application) {

    private val repository = SupportRepository(
        NetworkModule.api,
        TokenStore(application)
    )

    private val _listState = MutableStateFlow<TicketsListState>(TicketsListState.Loading)
    val listState: StateFlow<TicketsListState> = _listState.asStateFlow()

    private val _detailState = MutableStateFlow<TicketDetailState>(TicketDetailState.Loading)
    val detailState: StateFlow<TicketDetailState> = _detailState.asStateFlow()

    private val _replyText = MutableStateFlow("")
    val replyText: StateFlow<String> = _replyText.asStateFlow()

    /**
     * Reply and close failures go here instead of detailState, so the loaded ticket stays shown.
     * The value persists until clearActionError.
     */
    private val _actionError = MutableStateFlow<String?>(null)
    val actionError: StateFlow<String?> = _actionError.asStateFlow()

    fun loadList() {
        viewModelScope.launch {
            // Reset on every call, so a refresh shows Loading instead of the previous list.
            _listState.value = TicketsListState.Loading
            // A null exception message falls back to a fixed text.
            repository.getMyTickets()
                .onSuccess { tickets ->
                    _listState.value = TicketsListState.Loaded(tickets)
                }
                .onFailure { error ->
                    _listState.value = TicketsListState.Error(
                        error.message ?: "Не удалось загрузить обращения"
                    )
                }
        }
    }

    fun loadDetail(ticketId: String) {
        viewModelScope.launch {
            _detailState.value = TicketDetailState.Loading
            repository.getMyTicket(ticketId)
                .onSuccess { detail ->
                    _detailState.value = TicketDetailState.Loaded(detail)
                }
                .onFailure { error ->
                    _detailState.value = TicketDetailState.Error(
                        error.message ?: "Не удалось загрузить обращение"
                    )
                }
        }
    }

    fun onReplyTextChange(value: String) {
        _replyText.value = value
    }

    fun sendReply(ticketId: String) {
        // The trimmed text is sent, but the field keeps what was typed. Whitespace-only input
        // sends nothing and sets no error.
        val text = _replyText.value.trim()
        if (text.isEmpty()) return

        viewModelScope.launch {
            repository.replyToTicket(ticketId, text)
                .onSuccess {
                    // Cleared only on success, so a failed send leaves the text in place for
                    // another try.
                    _replyText.value = ""
                    // Reloading puts detail back to Loading before the updated ticket arrives.
                    loadDetail(ticketId)
                }
                .onFailure { error ->
                    _actionError.value = error.message ?: "Не удалось отправить ответ"
                }
        }
    }

    fun closeTicket(ticketId: String) {
        viewModelScope.launch {
            repository.closeTicket(ticketId)
                .onSuccess {
                    loadDetail(ticketId)
                }
                .onFailure { error ->
                    _actionError.value = error.message ?: "Не удалось закрыть обращение"
                }
        }
    }

    fun clearActionError() {
        _actionError.value = null
    }
}
