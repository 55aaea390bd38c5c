package ru.zendevia.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import ru.zendevia.app.data.SupportCategory
import ru.zendevia.app.support.TicketDetailState

// Falls back to the raw category value when it is not a known SupportCategory.
private fun ticketCategoryLabel(category: String): String = try {
    // valueOf matches the exact constant name and is case-sensitive, so any other spelling shows
    // the raw value.
    SupportCategory.valueOf(category).label
} catch (_: IllegalArgumentException) {
    category
}

@Composable
private fun MessageBubble(
    text: String,
    fromAdmin: Boolean,
    senderLabel: String,
) {
    val bubbleColor = if (fromAdmin) MaterialTheme.colorScheme.surfaceVariant else MaterialTheme.colorScheme.primaryContainer
    // Support messages sit on the left and the user's own on the right, each in a different color.
    val horizontal = if (fromAdmin) Alignment.Start else Alignment.End
    Column(
        Modifier.fillMaxWidth().padding(vertical = 4.dp),
        horizontalAlignment = horizontal,
    ) {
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
                .padding(horizontal = 12.dp, vertical = 8.dp),
        ) {
            Text(text)
        }
    }
}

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
) {
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Обращение") },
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
                Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
            }
            is TicketDetailState.Error -> {
                Box(Modifier.fillMaxSize().padding(padding).padding(24.dp), contentAlignment = Alignment.Center) {
                    Text(state.message, color = MaterialTheme.colorScheme.error)
                }
            }
            is TicketDetailState.Loaded -> {
                val ticket = state.ticket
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
                    ) {
                        item {
                            // The ticket's opening message is not part of ticket.messages, so it
                            // is shown first and always attributed to the user.
                            MessageBubble(ticket.message, fromAdmin = false, senderLabel = "Вы")
                        }
                        // Keys come from message ids, so ids must be unique within a ticket;
                        // LazyColumn rejects duplicate keys.
                        items(ticket.messages, key = { it.id }) { msg ->
                            MessageBubble(msg.message, msg.fromAdmin, if (msg.fromAdmin) "Поддержка" else "Вы")
                        }
                    }
                    // A null actionError takes no space; a non-null one appears just above the
                    // reply row.
                    if (actionError != null) {
                        Text(actionError, modifier = Modifier.padding(horizontal = 16.dp), color = MaterialTheme.colorScheme.error)
                    }
                    // Only the exact string "RESOLVED" hides the reply controls; any other status,
                    // including an unknown one, still allows replying and closing.
                    if (ticket.status != "RESOLVED") {
                        Row(Modifier.padding(16.dp), verticalAlignment = androidx.compose.ui.Alignment.CenterVertically) {
                            OutlinedTextField(
                                value = replyText,
                                onValueChange = onReplyTextChange,
                                modifier = Modifier.weight(1f),
                                label = { Text("Ответ") },
                            )
                            Spacer(Modifier.width(8.dp))
                            Button(onClick = onSendReply) { Text("Отправить") }
                        }
                        TextButton(
                            onClick = onCloseTicket,
                            modifier = Modifier.padding(horizontal = 16.dp),
                        ) { Text("Закрыть обращение") }
                    } else {
                        Text("Обращение закрыто", modifier = Modifier.padding(16.dp))
                    }
                }
            }
        }
    }
}
