/*
 * Renders the loaded tickets into a lazy column as clickable rows, each followed by a divider.
 */
package ru.zendevia.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ListItem
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import ru.zendevia.app.support.TicketsListState

internal class TicketsListContent(
    private val state: TicketsListState,
    private val onOpenTicket: (String) -> Unit,
) : (LazyListScope) -> Unit {

    override fun invoke(lazyColumn: LazyListScope) {
        // Valid only while state is Loaded; any other state throws ClassCastException here.
        val items = (state as TicketsListState.Loaded).tickets
        // Keys must be unique across tickets, since duplicate lazy-list keys fail at runtime.
        lazyColumn.items(
            count = items.size,
            key = { i -> ticketKey(items[i]) },
        ) { i ->
            val ticket = items[i]
            // Only the exact string "RESOLVED" counts as resolved; other values or casing do not.
            val resolved = ticket.status == "RESOLVED"
            // Rebuilt only when the callback or the ticket changes.
            val onClick = remember(onOpenTicket, ticket) { ticketClick(onOpenTicket, ticket) }
            ListItem(
                headlineContent = { TicketHeadline(ticket) },
                supportingContent = { TicketSupporting(ticket) },
                leadingContent = { TicketLeading(ticket) },
                trailingContent = { TicketTrailing(resolved) },
                modifier = Modifier.clickable(onClick = onClick),
            )
            // Drawn after every row, including the last.
            HorizontalDivider()
        }
    }
}
