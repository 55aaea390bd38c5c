package ru.zendevia.app.support

import android.app.Application
import android.net.Uri
import android.provider.Settings
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.zendevia.app.data.TicketDetail
import ru.zendevia.app.data.TokenStore
import ru.zendevia.app.network.NetworkModule

class TicketsViewModel(application: Application) : AndroidViewModel(application) {

    private val app: Application get() = getApplication()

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

    /** true while the list or the ticket on screen comes from TicketCache because the network failed. */
    private val _offline = MutableStateFlow(false)
    val offline: StateFlow<Boolean> = _offline.asStateFlow()

    /** Unread support answers over all tickets, for the menu's dot. */
    private val _unreadCount = MutableStateFlow(0)
    val unreadCount: StateFlow<Int> = _unreadCount.asStateFlow()

    /** Screenshots of the reply being written, kept in the ticket's draft. */
    private val _replyShots = MutableStateFlow<List<PendingShot>>(emptyList())
    val replyShots: StateFlow<List<PendingShot>> = _replyShots.asStateFlow()

    /** true while a reply or an edit is on its way. */
    private val _sending = MutableStateFlow(false)
    val sending: StateFlow<Boolean> = _sending.asStateFlow()

    /**
     * Id of the own message being edited in the reply field, or null. The ticket's id stands for
     * its opening message.
     */
    private val _editingMessageId = MutableStateFlow<String?>(null)
    val editingMessageId: StateFlow<String?> = _editingMessageId.asStateFlow()

    /** Replies that could not be sent, over all tickets; the chat shows its own. */
    private val _outbox = MutableStateFlow(Outbox.load(application))
    val outbox: StateFlow<List<OutboxItem>> = _outbox.asStateFlow()

    /** The ticket whose reply draft is open; reply text and shots belong to it. */
    private var draftTicketId: String? = null

    /** The ticket whose chat is being polled, and the fingerprint of its last shown state. */
    private var polledTicketId: String? = null
    private var fingerprint: String? = null

    /** Time of the last typing ping, so typing sends at most one ping every few seconds. */
    private var lastTypingAt = 0L

    fun loadList() {
        viewModelScope.launch {
            // Reset on every call, so a refresh shows Loading instead of the previous list.
            _listState.value = TicketsListState.Loading
            // A null exception message falls back to a fixed text. A network failure shows the
            // cached list, if there is one, marked offline.
            repository.getMyTickets()
                .onSuccess { tickets ->
                    _offline.value = false
                    _listState.value = TicketsListState.Loaded(tickets)
                    TicketCache.saveList(app, tickets)
                }
                .onFailure { error ->
                    val cached = if (error is IOException) TicketCache.loadList(app) else null
                    _offline.value = cached != null
                    _listState.value = if (cached != null) TicketsListState.Loaded(cached) else TicketsListState.Error(
                        error.message ?: "Не удалось загрузить обращения"
                    )
                }
        }
    }

    fun loadDetail(ticketId: String) {
        viewModelScope.launch {
            _detailState.value = TicketDetailState.Loading
            fetchDetail(ticketId)
        }
    }

    /**
     * Loads the ticket into detailState. A network failure shows the cached copy, if there is one,
     * marked offline; a failure while this ticket is already shown leaves it shown.
     */
    private suspend fun fetchDetail(ticketId: String) {
        repository.getMyTicket(ticketId)
            .onSuccess { detail ->
                _offline.value = false
                val print = fingerprintOf(detail)
                val polled = ticketId == polledTicketId
                // An equal ticket is an equal state, so an unchanged poll redraws nothing.
                _detailState.value = TicketDetailState.Loaded(detail)
                if (polled && print == fingerprint) return
                // New messages seen while the chat is polled: the delivery ping tells the server
                // they reached the app.
                if (polled && fingerprint != null) SupportUploads.markDeliveredAsync(app)
                if (polled) fingerprint = print
                TicketCache.saveTicket(app, detail)
                // Opening a ticket reads its answers, so the menu's count changes.
                refreshUnread()
            }
            .onFailure { error ->
                if (error is IOException) _offline.value = true
                if (shownTicketId() == ticketId) return
                val cached = if (error is IOException) TicketCache.loadTicket(app, ticketId) else null
                _detailState.value = if (cached != null) TicketDetailState.Loaded(cached) else TicketDetailState.Error(
                    error.message ?: "Не удалось загрузить обращение"
                )
            }
    }

    private fun shownTicketId(): String? = (_detailState.value as? TicketDetailState.Loaded)?.ticket?.id

    /** Status and every message with its receipt: a change in any of them changes the print. */
    private fun fingerprintOf(detail: TicketDetail): String =
        detail.status + detail.messages.joinToString("|") { "${it.id}:${it.message}:${it.deliveredAt}:${it.readAt}" }

    /**
     * Reloads the ticket without going to Loading while it is shown (polled every 3 s by the
     * chat); another ticket still on screen gives way to Loading first.
     */
    suspend fun refreshDetailSilently(ticketId: String) {
        if (shownTicketId() != ticketId) _detailState.value = TicketDetailState.Loading
        fetchDetail(ticketId)
    }

    /** The chat of [ticketId] is polled from now on; the print of another ticket is dropped. */
    fun resumePollingFor(ticketId: String) {
        if (polledTicketId != ticketId) fingerprint = null
        polledTicketId = ticketId
    }

    /** Remembers the shown state of [ticketId], so the next polls tell what is new. */
    fun primeFingerprint(ticketId: String) {
        val shown = (_detailState.value as? TicketDetailState.Loaded)?.ticket ?: return
        if (shown.id == ticketId) fingerprint = fingerprintOf(shown)
    }

    /** Unread answers for the menu's dot; signed out (or refused) means none. */
    fun refreshUnread() {
        viewModelScope.launch {
            repository.getUnreadCount()
                .onSuccess { _unreadCount.value = it }
                .onFailure { if (it !is IOException) _unreadCount.value = 0 }
        }
    }

    /** Puts the saved reply draft of [ticketId] (text and shots) into the reply field. */
    fun openReplyDraft(ticketId: String) {
        draftTicketId = ticketId
        _editingMessageId.value = null
        _replyText.value = SupportDrafts.loadReplyText(app, ticketId)
        _replyShots.value = emptyList()
        viewModelScope.launch { _replyShots.value = SupportDrafts.loadReplyShots(app, ticketId) }
    }

    fun onReplyTextChange(value: String) {
        _replyText.value = value
        // The text of an edit is no draft: only a new reply is saved and announced as typing.
        val ticketId = draftTicketId ?: return
        if (_editingMessageId.value != null) return
        SupportDrafts.saveReplyText(app, ticketId, value)
        val now = System.currentTimeMillis()
        if (value.isNotBlank() && now - lastTypingAt > 3000L) {
            lastTypingAt = now
            viewModelScope.launch { SupportUploads.typing(app, ticketId) }
        }
    }

    /** Attaches pictures to the reply, compressed; those beyond [MAX_SHOTS] are dropped and the limit shown. */
    fun addReplyShots(uris: List<Uri>) {
        val ticketId = draftTicketId ?: return
        viewModelScope.launch {
            val room = MAX_SHOTS - _replyShots.value.size
            val added = withContext(Dispatchers.IO) { uris.take(room).mapNotNull { ShotCompressor.fromUri(app, it) } }
            val shots = (_replyShots.value + added).take(MAX_SHOTS)
            _replyShots.value = shots
            SupportDrafts.saveReplyShots(app, ticketId, shots)
            if (uris.size > room) onShotLimit()
        }
    }

    fun removeReplyShot(key: String) {
        val ticketId = draftTicketId ?: return
        val shots = _replyShots.value.filterNot { it.key == key }
        _replyShots.value = shots
        viewModelScope.launch { SupportDrafts.saveReplyShots(app, ticketId, shots) }
    }

    fun onShotLimit() {
        _actionError.value = "Можно прикрепить не больше $MAX_SHOTS скриншотов"
    }

    /** Puts an own message into the reply field for editing; the reply draft stays saved. */
    fun startEdit(messageId: String, text: String) {
        _editingMessageId.value = messageId
        _replyText.value = text
    }

    /** Leaves the edit and brings the reply draft back. */
    fun cancelEdit() {
        _editingMessageId.value = null
        _replyText.value = draftTicketId?.let { SupportDrafts.loadReplyText(app, it) }.orEmpty()
    }

    fun deleteMessage(ticketId: String, messageId: String) {
        viewModelScope.launch {
            SupportUploads.deleteMessage(app, ticketId, messageId)
                .onSuccess {
                    if (_editingMessageId.value == messageId) cancelEdit()
                    refreshDetailSilently(ticketId)
                }
                .onFailure { error ->
                    _actionError.value = error.message ?: "Не удалось удалить сообщение"
                }
        }
    }

    private fun androidId(): String? =
        Settings.Secure.getString(app.contentResolver, Settings.Secure.ANDROID_ID)

    fun sendReply(ticketId: String) {
        // The trimmed text is sent, but the field keeps what was typed until the send is done.
        // Whitespace-only input without screenshots sends nothing and sets no error.
        val text = _replyText.value.trim()
        val editing = _editingMessageId.value
        val shots = if (editing != null) emptyList() else _replyShots.value
        if (text.isEmpty() && shots.isEmpty()) return

        viewModelScope.launch {
            _sending.value = true
            val result = if (editing != null) {
                // The ticket's own id stands for its opening message (first-message).
                SupportUploads.editMessage(app, ticketId, editing.takeIf { it != ticketId }, text)
            } else {
                SupportUploads.replyJpegs(app, ticketId, text, androidId(), shots.map { it.jpeg })
            }
            result
                .onSuccess {
                    // Cleared only on success, so a failed send leaves the text in place for
                    // another try.
                    if (editing != null) cancelEdit() else clearReply(ticketId)
                    // Reloading keeps the chat on screen until the updated ticket arrives.
                    refreshDetailSilently(ticketId)
                }
                .onFailure { error ->
                    if (error is OfflineException && editing == null) {
                        // No network: the reply waits in the outbox with its shots.
                        Outbox.add(app, ticketId, text, shots)
                        _outbox.value = Outbox.load(app)
                        _offline.value = true
                        clearReply(ticketId)
                    } else {
                        _actionError.value = error.message ?: "Не удалось отправить ответ"
                    }
                }
            _sending.value = false
        }
    }

    private fun clearReply(ticketId: String) {
        _replyText.value = ""
        _replyShots.value = emptyList()
        SupportDrafts.clearReply(app, ticketId)
    }

    /** Sends a queued reply again; a failure stays in the outbox with its error. */
    fun retryPending(localId: String) {
        val item = _outbox.value.firstOrNull { it.localId == localId } ?: return
        viewModelScope.launch {
            _sending.value = true
            SupportUploads.replyJpegs(app, item.ticketId, item.text, androidId(), Outbox.shotsOf(item))
                .onSuccess {
                    Outbox.remove(app, localId)
                    _outbox.value = Outbox.load(app)
                    refreshDetailSilently(item.ticketId)
                }
                .onFailure { error ->
                    Outbox.update(app, item.copy(failed = true, error = error.message))
                    _outbox.value = Outbox.load(app)
                }
            _sending.value = false
        }
    }

    fun deletePending(localId: String) {
        Outbox.remove(app, localId)
        _outbox.value = Outbox.load(app)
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
