/*
 * Renders the support-ticket detail screen: a spinner, an error text or the ticket chat, depending
 * on TicketDetailState. The chat lists the ticket's opening message, its replies with their
 * screenshot thumbnails, and queued outbox replies, followed by an optional error row and the
 * reply controls. The caller owns the reply text, edit target, outbox and sending flag, and every
 * action goes back to it through callbacks. The screen itself keeps only two pieces of state: the
 * id of the screenshot shown full-screen and whether the attach sheet is open. One check, whether
 * the status is "RESOLVED", decides both which messages offer edit and delete and whether the
 * reply area appears.
 */
package ru.zendevia.app.ui.screens

import android.net.Uri
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Done
import androidx.compose.material.icons.filled.DoneAll
import androidx.compose.material.icons.filled.Image
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import ru.zendevia.app.data.SupportCategory
import ru.zendevia.app.data.TicketAttachmentDto
import ru.zendevia.app.data.TicketMessageDto
import ru.zendevia.app.support.MAX_SHOTS
import ru.zendevia.app.support.OutboxItem
import ru.zendevia.app.support.PendingShot
import ru.zendevia.app.support.TicketDetailState
import ru.zendevia.app.support.TicketImages

// Falls back to the raw category value when it is not a known SupportCategory.
private fun ticketCategoryLabel(category: String): String = try {
    // valueOf matches the exact constant name and is case-sensitive, so any other spelling shows
    // the raw value.
    SupportCategory.valueOf(category).label
} catch (_: IllegalArgumentException) {
    category
}

/** Отметка своего сообщения: прочитано, доставлено или только отправлено. */
private fun receiptOf(msg: TicketMessageDto): Receipt = when {
    // Read is checked before delivered, so a message with both timestamps shows READ, and one with
    // neither shows SENT.
    msg.readAt != null -> Receipt.READ
    msg.deliveredAt != null -> Receipt.DELIVERED
    else -> Receipt.SENT
}

/**
 * SENT draws a single tick, while DELIVERED and READ both draw a double tick, so those two differ
 * only in colour and content description.
 */
@Composable
private fun ReceiptMark(receipt: Receipt) {
    Icon(
        if (receipt == Receipt.SENT) Icons.Default.Done else Icons.Default.DoneAll,
        contentDescription = when (receipt) {
            Receipt.SENT -> "Отправлено"
            Receipt.DELIVERED -> "Доставлено"
            Receipt.READ -> "Прочитано"
        },
        // Read is the only receipt drawn in the accent colour.
        tint = if (receipt == Receipt.READ) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
        modifier = Modifier.size(14.dp),
    )
}

/**
 * A message. Own messages with [onEdit] or [onDelete] open a menu on a long press, and carry the
 * [receipt] under them.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun MessageBubble(
    text: String,
    fromAdmin: Boolean,
    senderLabel: String,
    receipt: Receipt? = null,
    onEdit: (() -> Unit)? = null,
    onDelete: (() -> Unit)? = null,
) {
    // Each bubble remembers its own menu flag, so a long press opens the menu of that message
    // only.
    var menuOpen by remember { mutableStateOf(false) }
    val bubbleColor = if (fromAdmin) MaterialTheme.colorScheme.surfaceVariant else MaterialTheme.colorScheme.primaryContainer
    // Support messages sit on the left and the user's own on the right, each in a different color.
    val horizontal = if (fromAdmin) Alignment.Start else Alignment.End
    Column(
        Modifier.fillMaxWidth().padding(vertical = 4.dp),
        horizontalAlignment = horizontal,
    ) {
        // The sender label sits above the bubble and follows the same side alignment.
        Text(
            senderLabel,
            style = MaterialTheme.typography.labelSmall,
            modifier = Modifier.padding(horizontal = 4.dp, vertical = 2.dp),
        )
        // Clip comes before background so the color fills only the rounded shape; padding comes
        // after so it sits inside the colored area.
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(12.dp))
                .background(bubbleColor)
                .combinedClickable(
                    enabled = onEdit != null || onDelete != null,
                    onClick = {},
                    onLongClick = { menuOpen = true },
                )
                .padding(horizontal = 12.dp, vertical = 8.dp),
        ) {
            Text(text)
            // The menu sits inside the bubble's Box so it anchors to the bubble. When both
            // callbacks are null, the long press is disabled above, so the menu can't open.
            DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                onEdit?.let {
                    // Each item sets menuOpen to false before running its action, so the menu is
                    // already dismissed when editing or deleting begins.
                    DropdownMenuItem(text = { Text("Изменить") }, onClick = { menuOpen = false; it() })
                }
                onDelete?.let {
                    DropdownMenuItem(text = { Text("Удалить") }, onClick = { menuOpen = false; it() })
                }
            }
        }
        // Support messages and the opening message pass no receipt, so no mark is drawn under
        // them.
        receipt?.let { ReceiptMark(it) }
    }
}

/** Скриншоты сообщения; нажатие открывает снимок на весь экран. */
@Composable
private fun AttachmentRow(attachments: List<TicketAttachmentDto>, fromAdmin: Boolean, onOpen: (String) -> Unit) {
    // Returning early emits nothing for a message without screenshots, so no empty padded row is
    // added under it.
    if (attachments.isEmpty()) return
    val context = LocalContext.current
    Row(
        Modifier.fillMaxWidth().padding(vertical = 2.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp, if (fromAdmin) Alignment.Start else Alignment.End),
    ) {
        attachments.forEach { attachment ->
            val thumb by produceState<ImageBitmap?>(null, attachment.id) {
                value = TicketImages.load(context, attachment.id, TicketImages.THUMB_SIDE)
            }
            // A tap passes the attachment id up; the screen stores it in viewerId, which opens
            // ShotViewer.
            Box(
                Modifier.size(96.dp).clip(RoundedCornerShape(8.dp))
                    .background(MaterialTheme.colorScheme.surfaceVariant)
                    .clickable { onOpen(attachment.id) },
                contentAlignment = Alignment.Center,
            ) {
                // Until the picture arrives (or when it can't), a placeholder icon stands in.
                thumb?.let {
                    Image(it, "Открыть вложение", Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                } ?: Icon(Icons.Default.Image, "Открыть вложение")
            }
        }
    }
}

/** Ответ из очереди: ждёт сети или не ушёл; его можно отправить снова или удалить. */
@Composable
private fun PendingBubble(item: OutboxItem, sending: Boolean, onRetry: (String) -> Unit, onDelete: (String) -> Unit) {
    // Queued replies are always the user's own, so they are always aligned to the right.
    Column(Modifier.fillMaxWidth().padding(vertical = 4.dp), horizontalAlignment = Alignment.End) {
        // A failed item is labelled in the error colour; one still waiting uses the muted colour.
        Text(
            if (item.failed) "Не отправлено" else "Ожидает отправки",
            style = MaterialTheme.typography.labelSmall,
            color = if (item.failed) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.padding(horizontal = 4.dp, vertical = 2.dp),
        )
        Column(
            Modifier.clip(RoundedCornerShape(12.dp))
                .background(MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.6f))
                .padding(horizontal = 12.dp, vertical = 8.dp),
        ) {
            // Empty text is skipped, so a screenshot-only reply shows just the screenshot count.
            if (item.text.isNotEmpty()) Text(item.text)
            if (item.shotFiles.isNotEmpty()) {
                Text("Скриншотов: ${item.shotFiles.size}", style = MaterialTheme.typography.labelSmall)
            }
        }
        // The error text is shown whenever it is present, independently of the failed flag that
        // chooses the label.
        item.error?.let { Text(it, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.error) }
        Row {
            // Both buttons identify the item by localId. Retry is disabled while sending is true,
            // but delete stays available.
            TextButton(onClick = { onRetry(item.localId) }, enabled = !sending) { Text("Повторить") }
            TextButton(onClick = { onDelete(item.localId) }) { Text("Удалить") }
        }
    }
}

/**
 * Leaving editingMessageId null means a new reply is being written. A non-null value switches the
 * reply area to edit mode: the attach button and thumbnails are hidden, a cancel row appears, and
 * the send button reads "Сохранить". onStartEdit receives the message id and its current text.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TicketDetailScreen(
    state: TicketDetailState,
    replyText: String,
    actionError: String?,
    onBack: () -> Unit,
    onReplyTextChange: (String) -> Unit,
    onSendReply: () -> Unit,
    onCloseTicket: () -> Unit,
    replyShots: List<PendingShot>,
    sending: Boolean,
    onAddReplyShots: (List<Uri>) -> Unit,
    onRemoveReplyShot: (String) -> Unit,
    editingMessageId: String?,
    onStartEdit: (String, String) -> Unit,
    onCancelEdit: () -> Unit,
    onDeleteMessage: (String) -> Unit,
    onClearError: () -> Unit,
    offline: Boolean,
    outbox: List<OutboxItem>,
    onRetryPending: (String) -> Unit,
    onDeletePending: (String) -> Unit,
) {
    // The attachment open full-screen, or null.
    var viewerId by remember { mutableStateOf<String?>(null) }
    // The flag is kept as a MutableState holder rather than a delegated var so the same holder can
    // be handed to ShotAttachSheet; the attach button only ever sets it to true.
    val sheetOpen = remember { mutableStateOf(false) }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Обращение") },
                actions = { if (offline) OfflineBadge() },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад")
                    }
                },
            )
        },
    ) { padding ->
        when (state) {
            is TicketDetailState.Loading -> {
                // padding(padding) applies the Scaffold's insets so the spinner is centred below
                // the top bar.
                Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
            }
            is TicketDetailState.Error -> {
                // The error fills the content area and is centred there, with extra 24 dp margins.
                Box(Modifier.fillMaxSize().padding(padding).padding(24.dp), contentAlignment = Alignment.Center) {
                    Text(state.message, color = MaterialTheme.colorScheme.error)
                }
            }
            is TicketDetailState.Loaded -> {
                val ticket = state.ticket
                // A null attachment list is treated as no attachments.
                val attachments = ticket.attachments.orEmpty()
                // Own messages can be changed only while the ticket is open.
                val open = ticket.status != "RESOLVED"
                val listState = rememberLazyListState()
                // The newest message or queued reply is the last item: the chat scrolls to it
                // whenever the count changes.
                val lastIndex = ticket.messages.size + outbox.size
                // The effect reruns only when lastIndex changes, so typing or toggling edit mode
                // doesn't move the list. scrollToItem jumps there without animation.
                LaunchedEffect(lastIndex) { listState.scrollToItem(lastIndex) }
                Column(Modifier.padding(padding).fillMaxSize()) {
                    Text(
                        "№${ticket.ticketNumber} — ${ticketCategoryLabel(ticket.category)}",
                        modifier = Modifier.padding(16.dp),
                        style = MaterialTheme.typography.titleMedium,
                    )
                    // weight(1f) gives the list whatever height is left, which keeps the error
                    // text and reply controls pinned below it.
                    LazyColumn(
                        Modifier.weight(1f).padding(horizontal = 16.dp),
                        state = listState,
                    ) {
                        // The opening message and its screenshots share one keyless item, so they
                        // always scroll together as the list's first entry.
                        item {
                            // The ticket's opening message is not part of ticket.messages, so it
                            // is shown first and always attributed to the user. The ticket's id
                            // stands for it when it is edited; it can't be deleted.
                            MessageBubble(
                                ticket.message, fromAdmin = false, senderLabel = "Вы",
                                onEdit = if (open) ({ onStartEdit(ticket.id, ticket.message) }) else null,
                            )
                            // Attachments with a null messageId belong to the opening message. An
                            // attachment whose messageId matches no message is shown nowhere.
                            AttachmentRow(attachments.filter { it.messageId == null }, fromAdmin = false) { viewerId = it }
                        }
                        // Keys come from message ids, so ids must be unique within a ticket;
                        // LazyColumn rejects duplicate keys.
                        items(ticket.messages, key = { it.id }) { msg ->
                            val own = open && !msg.fromAdmin
                            // own requires both an open ticket and a user message, so support
                            // messages never get a menu, and once resolved no message does.
                            MessageBubble(
                                msg.message, msg.fromAdmin, if (msg.fromAdmin) "Поддержка" else "Вы",
                                receipt = if (msg.fromAdmin) null else receiptOf(msg),
                                onEdit = if (own) ({ onStartEdit(msg.id, msg.message) }) else null,
                                onDelete = if (own) ({ onDeleteMessage(msg.id) }) else null,
                            )
                            AttachmentRow(attachments.filter { it.messageId == msg.id }, msg.fromAdmin) { viewerId = it }
                        }
                        // LazyColumn keys must be unique across the whole list, so an outbox
                        // localId must not equal any message id.
                        items(outbox, key = { it.localId }) { item ->
                            PendingBubble(item, sending, onRetryPending, onDeletePending)
                        }
                    }
                    // A null actionError takes no space; a non-null one appears just above the
                    // reply row, with a button that hides it.
                    if (actionError != null) {
                        // The error text takes the remaining width so the close button stays at
                        // the row's end.
                        Row(Modifier.padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                            Text(actionError, modifier = Modifier.weight(1f), color = MaterialTheme.colorScheme.error)
                            IconButton(onClick = onClearError) { Icon(Icons.Default.Close, contentDescription = "Скрыть ошибку") }
                        }
                    }
                    // Only the exact string "RESOLVED" hides the reply controls; any other status,
                    // including an unknown one, still allows replying and closing.
                    if (open) {
                        // In edit mode, a label and a cancel button take the place of the reply
                        // screenshot thumbnails.
                        if (editingMessageId != null) {
                            Row(Modifier.padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                                Text("Изменение сообщения", modifier = Modifier.weight(1f), style = MaterialTheme.typography.labelLarge)
                                TextButton(onClick = onCancelEdit) { Text("Отмена") }
                            }
                        } else {
                            // The thumbnails show the shots queued for the next reply, and each
                            // can be removed by its id through onRemoveReplyShot.
                            Box(Modifier.padding(horizontal = 16.dp)) { ShotThumbnails(replyShots, onRemoveReplyShot) }
                        }
                        Row(Modifier.padding(16.dp), verticalAlignment = androidx.compose.ui.Alignment.CenterVertically) {
                            // An edit changes only the text, so screenshots are attached to new
                            // replies alone, up to MAX_SHOTS.
                            if (editingMessageId == null) {
                                // Once replyShots.size reaches MAX_SHOTS, the button is disabled,
                                // so the sheet can't be opened to add more.
                                IconButton(onClick = { sheetOpen.value = true }, enabled = replyShots.size < MAX_SHOTS) {
                                    Icon(Icons.Default.AttachFile, contentDescription = "Прикрепить скриншот")
                                }
                            }
                            OutlinedTextField(
                                value = replyText,
                                onValueChange = onReplyTextChange,
                                modifier = Modifier.weight(1f),
                                label = { Text("Ответ") },
                            )
                            Spacer(Modifier.width(8.dp))
                            // The button stays enabled with empty text; only sending disables it,
                            // and a small spinner then replaces its label.
                            Button(onClick = onSendReply, enabled = !sending) {
                                if (sending) {
                                    CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                                } else {
                                    Text(if (editingMessageId != null) "Сохранить" else "Отправить")
                                }
                            }
                        }
                        // Closing is handed to the caller. The controls are replaced by the closed
                        // notice only once the ticket's status becomes "RESOLVED".
                        TextButton(
                            onClick = onCloseTicket,
                            modifier = Modifier.padding(horizontal = 16.dp),
                        ) { Text("Закрыть обращение") }
                    } else {
                        // A resolved ticket shows this notice instead of the error-free reply
                        // area, and its messages offer no menu.
                        Text("Обращение закрыто", modifier = Modifier.padding(16.dp))
                    }
                }
                // The sheet is composed only in the Loaded state and reads sheetOpen, so the
                // attach button can open it; new shot URIs go to onAddReplyShots.
                ShotAttachSheet(sheetOpen, onAddReplyShots)
            }
        }
    }
    // The viewer is composed outside the Scaffold and after it, so it draws over the whole screen.
    // Dismissing it sets viewerId back to null.
    viewerId?.let { ShotViewer(it, onDismiss = { viewerId = null }) }
}
