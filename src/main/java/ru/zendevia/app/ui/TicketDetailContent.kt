/*
 * Shows the detail screen for the ticket named in the navigation arguments, passing the view
 * model's state flows into TicketDetailScreen and routing its callbacks back to the view model. On
 * entry it opens the ticket's reply draft and calls three view model methods once for each ticket id. While the lifecycle is RESUMED
 * it repeats refreshDetailSilently every 3 seconds and keeps the id in the shared OpenTicket.id.
 * The view model's outbox is narrowed to this ticket before the screen gets it.
 */
package ru.zendevia.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import kotlinx.coroutines.delay
import ru.zendevia.app.support.OpenTicket
import ru.zendevia.app.support.TicketsViewModel
import ru.zendevia.app.ui.screens.TicketDetailScreen

class TicketDetailContent(
    private val ticketsViewModel: TicketsViewModel,
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // With no "ticketId" argument the composable returns before it draws anything or starts
        // any effect.
        val ticketId = backStackEntry.arguments?.getString("ticketId") ?: return
        // Keyed on ticketId, so these calls run again only when the id changes, not on every
        // recomposition.
        LaunchedEffect(ticketId) {
            ticketsViewModel.openReplyDraft(ticketId)
            ticketsViewModel.refreshDetailSilently(ticketId)
            ticketsViewModel.resumePollingFor(ticketId)
            ticketsViewModel.primeFingerprint(ticketId)
        }
        val detail by ticketsViewModel.detailState.collectAsState()
        val replyText by ticketsViewModel.replyText.collectAsState() // хранится во вью-модели
        val actionError by ticketsViewModel.actionError.collectAsState()
        val replyShots by ticketsViewModel.replyShots.collectAsState()
        val sending by ticketsViewModel.sending.collectAsState()
        val editingMessageId by ticketsViewModel.editingMessageId.collectAsState()
        val offline by ticketsViewModel.offline.collectAsState()
        val outbox by ticketsViewModel.outbox.collectAsState()
        // поллинг деталей раз в 3 секунды, пока экран в состоянии RESUMED;
        // на это же время тикет отмечается как открытый в OpenTicket.id
        val owner = LocalLifecycleOwner.current
        // repeatOnLifecycle cancels the block when the owner drops below RESUMED and starts it
        // fresh on return, so OpenTicket.id is set again after every resume.
        LaunchedEffect(ticketId, owner) {
            owner.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                OpenTicket.id = ticketId
                try {
                    while (true) {
                        ticketsViewModel.refreshDetailSilently(ticketId)
                        delay(3000L)
                    }
                } finally {
                    // The equality check stops this screen from clearing an id that another ticket
                    // set in the meantime. The block also runs on cancellation, because delay
                    // throws then.
                    if (OpenTicket.id == ticketId) OpenTicket.id = null
                }
            }
        }
        // Recomputed on each recomposition. For example, an outbox holding entries for tickets A
        // and B passes only A's entries when ticketId is A.
        val thisTicketOutbox = outbox.filter { it.ticketId == ticketId }
        TicketDetailScreen(
            state = detail, replyText = replyText, actionError = actionError,
            onBack = { navController.popBackStack() },
            onReplyTextChange = ticketsViewModel::onReplyTextChange,
            onSendReply = { ticketsViewModel.sendReply(ticketId) },
            onCloseTicket = { ticketsViewModel.closeTicket(ticketId) },
            replyShots = replyShots,
            sending = sending,
            onAddReplyShots = ticketsViewModel::addReplyShots,
            onRemoveReplyShot = ticketsViewModel::removeReplyShot,
            editingMessageId = editingMessageId,
            onStartEdit = ticketsViewModel::startEdit,
            onCancelEdit = { ticketsViewModel.cancelEdit() },
            onDeleteMessage = { id -> ticketsViewModel.deleteMessage(ticketId, id) },
            onClearError = { ticketsViewModel.clearActionError() },
            offline = offline,
            outbox = thisTicketOutbox,
            onRetryPending = { id -> ticketsViewModel.retryPending(id) },
            onDeletePending = { id -> ticketsViewModel.deletePending(id) }
        )
    }
}
