/*
 * Renders the support-ticket list screen in Jetpack Compose. TicketsListScreen switches on
 * TicketsListState and shows one of four things: a centered spinner while loading, the error
 * message in the error colour, an empty-list placeholder, or a LazyColumn of the loaded tickets.
 * The row composables TicketLeading, TicketHeadline, TicketSupporting and TicketTrailing each take
 * a TicketSummary. They turn its raw category, status, message and createdAt strings into UI
 * through the private helpers categoryIcon, categoryLabel and formatTicketDate. ticketKey and
 * ticketClick give a row's key and its click action, both based on the ticket id.
 */
package ru.zendevia.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Devices
import androidx.compose.material.icons.filled.HelpOutline
import androidx.compose.material.icons.filled.Payment
import androidx.compose.material.icons.filled.RateReview
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

import ru.zendevia.app.data.SupportCategory
import ru.zendevia.app.data.TicketSummary
import ru.zendevia.app.support.TicketsListState

private val StatusOpenColor = Color(0xFF4CAF50)   // зелёный
private val StatusClosedColor = Color(0xFF9E9E9E) // серый

/**
 * Matching is exact and case-sensitive. Any string outside the four listed names gets the generic
 * help icon, including the empty string that TicketLeading passes for a null category.
 */
private fun categoryIcon(category: String): ImageVector = when (category) {
    "CONNECTION_ISSUE" -> Icons.Default.Wifi
    "DEVICE_ISSUE" -> Icons.Default.Devices
    "FEEDBACK" -> Icons.Default.RateReview
    "BILLING" -> Icons.Default.Payment
    else -> Icons.Default.HelpOutline
}

// Unknown category names are shown as they are
private fun categoryLabel(category: String): String = try {
    // valueOf throws IllegalArgumentException for any string that is not a SupportCategory
    // constant name, so the catch below returns that raw string.
    SupportCategory.valueOf(category).label
} catch (_: IllegalArgumentException) {
    category
}

// Turns an ISO-8601 UTC timestamp into "d MMMM" in Russian; "" if it can't be parsed
private fun formatTicketDate(isoString: String): String = try {
    // The parser accepts only timestamps with exactly three fractional digits and a literal
    // trailing Z. A value without milliseconds throws ParseException, and the catch turns that
    // into "".
    val sdf = SimpleDateFormat(
        "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
        Locale.US,
    ).apply {
        // The Z is matched as literal text, not as a zone, so the parser must be told separately
        // that the time is UTC.
        timeZone = TimeZone.getTimeZone("UTC")
    }
    val date = sdf.parse(isoString)
    // This formatter keeps the device's default time zone. The day shown is therefore the local
    // day, which can differ from the UTC day near midnight.
    val out = SimpleDateFormat(
        "d MMMM", Locale("ru"),
    )
    if (date != null) out.format(date) else ""
} catch (_: Exception) {
    ""
}

/**
 * The screen holds no state of its own. The caller supplies the state, the offline flag and the
 * callbacks, and onOpenTicket receives a ticket id.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TicketsListScreen(
    state: TicketsListState,
    onBack: () -> Unit,
    onOpenTicket: (String) -> Unit,
    offline: Boolean,
) {
    // Every branch below applies the Scaffold's inner padding, which keeps the content clear of
    // the top bar.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(text = "Мои обращения") },
                actions = { if (offline) OfflineBadge() },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(
                            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = "Назад",
                        )
                    }
                },
            )
        },
    ) { padding ->
        when (state) {
            is TicketsListState.Loading -> Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding),
                contentAlignment = Alignment.Center,
            ) {
                CircularProgressIndicator()
            }

            is TicketsListState.Error -> Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .padding(24.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = state.message,
                    color = MaterialTheme.colorScheme.error,
                )
            }

            is TicketsListState.Loaded -> {
                // A Loaded state with zero tickets shows a placeholder text instead of an empty
                // list.
                if (state.tickets.isEmpty()) {
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(padding)
                            .padding(24.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text("Обращений пока нет")
                    }
                } else {
                    // The rows are built by TicketsListContent from the loaded state and the open
                    // callback.
                    LazyColumn(
                        modifier = Modifier.padding(padding),
                        content = TicketsListContent(state, onOpenTicket),
                    )
                }
            }

            else -> {}
        }
    }
}

/** Ключ строки списка: id обращения. */
internal fun ticketKey(ticket: TicketSummary): String = ticket.id

/** Нажатие на строку открывает обращение. */
internal fun ticketClick(onOpenTicket: (String) -> Unit, ticket: TicketSummary): () -> Unit =
    { onOpenTicket(ticket.id) }

@Composable
internal fun TicketLeading(ticket: TicketSummary) {
    // A null category becomes "", which falls through to the help icon. The icon has no content
    // description, so screen readers skip it.
    val categoryIcon = categoryIcon(ticket.category ?: "")
    Icon(
        imageVector = categoryIcon,
        contentDescription = null,
    )
}

/** Обращение решено: отметка справа. */
@Composable
internal fun TicketTrailing(resolved: Boolean) {
    // Nothing is drawn for unresolved tickets, so the trailing slot stays empty.
    if (resolved) {
        Text(
            text = "Закрыто",
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

@Composable
internal fun TicketHeadline(ticket: TicketSummary) {
    // Any status other than exactly "RESOLVED", null included, counts as open and gets the
    // open-colour dot.
    val isOpen = ticket.status != "RESOLVED"
    // A null category becomes "Обращение". That string is not an enum constant, so categoryLabel
    // returns it unchanged and the headline shows that word.
    val categoryLabel = categoryLabel(ticket.category ?: "Обращение")
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // A small circular status dot drawn before the category label, coloured by isOpen.
        Surface(
            color = if (isOpen) StatusOpenColor else StatusClosedColor,
            shape = CircleShape,
            modifier = Modifier.height(8.dp),
        ) {
            Box(
                modifier = Modifier
                    .height(8.dp)
                    .padding(4.dp),
            )
        }
        Text(
            text = categoryLabel,
            style = MaterialTheme.typography.bodyMedium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

@Composable
internal fun TicketSupporting(ticket: TicketSummary) {
    // A null createdAt becomes "", which fails to parse. The result is "", so no date line is
    // shown.
    val formattedDate = formatTicketDate(ticket.createdAt ?: "")
    Column {
        val preview = ticket.message
            .take(80)
            .let {
                // The ellipsis is added only when the opening message
                // is longer than 80 characters. A 100-character text
                // shows as 80 characters plus "...", 83 in all. A
                // text of exactly 80 shows whole.
                if (ticket.message.length > 80
                ) "$it..."
                else it
            }
        // An empty message gives an empty preview, and this Text is skipped.
        if (preview.isNotEmpty()) {
            // maxLines 1 with an ellipsis can shorten the preview further on narrow screens. This
            // happens independently of the 80-character cut above.
            Text(
                text = preview,
                style = MaterialTheme.typography.bodySmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // The Row holds only the date. When the date is empty, the Row is empty too.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            if (formattedDate.isNotEmpty()) {
                Text(
                    text = formattedDate,
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}
