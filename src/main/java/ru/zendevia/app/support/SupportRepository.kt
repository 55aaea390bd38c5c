/*
 * Wraps the support-ticket calls of ApiService and adds an authorization header built from the
 * token in TokenStore. Each public method runs inside runCatching, so network errors and the
 * missing-login error come back as a failed Result rather than being thrown.
 */
package ru.zendevia.app.support

import ru.zendevia.app.data.CreateTicketBody
import ru.zendevia.app.data.CreateTicketResponse
import ru.zendevia.app.data.ReplyBody
import ru.zendevia.app.data.TicketDetail
import ru.zendevia.app.data.TicketSummary
import ru.zendevia.app.data.TokenStore
import ru.zendevia.app.network.ApiService

/**
 * Репозиторий для обращений в поддержку. [createTicket] работает и для
 * авторизованных, и для гостей. Остальные методы
 * работают только для авторизованных.
 */
class SupportRepository(
    private val api: ApiService,
    private val tokenStore: TokenStore
) {

    /**
     * The token is read anew on every call, so a login or logout takes effect on the next request.
     * Without a token this throws, and the caller's runCatching turns that into Result.failure.
     */
    private suspend fun bearerToken(): String {
        val token = tokenStore.getTokenOnce()
            ?: throw IllegalStateException("Нужно войти в аккаунт")
        return "Bearer $token"
    }

    suspend fun createTicket(
        email: String,
        category: String,
        message: String
    ): Result<CreateTicketResponse> = runCatching {
        // Unlike bearerToken(), a missing token is not an error here. The header is passed as
        // null, so guests can still create a ticket.
        val token = tokenStore.getTokenOnce()
        api.createSupportTicket(
            bearerToken = token?.let { "Bearer $it" },
            body = CreateTicketBody(email = email, category = category, message = message)
        )
    }

    suspend fun getMyTickets(): Result<List<TicketSummary>> = runCatching {
        api.getMyTickets(bearerToken = bearerToken())
    }

    suspend fun getMyTicket(ticketId: String): Result<TicketDetail> = runCatching {
        api.getMyTicket(bearerToken = bearerToken(), ticketId = ticketId)
    }

    suspend fun replyToTicket(ticketId: String, message: String): Result<Unit> = runCatching {
        api.replyToTicket(
            bearerToken = bearerToken(),
            ticketId = ticketId,
            body = ReplyBody(message)
        )
        // Ends the block with Unit, so it yields Result<Unit> whatever the API call returns.
        Unit
    }

    /** Число непрочитанных ответов поддержки по всем обращениям. */
    suspend fun getUnreadCount(): Result<Int> = runCatching {
        // Only the count field of the unread response is returned.
        api.getMyTicketsUnread(bearerToken = bearerToken()).count
    }

    suspend fun closeTicket(ticketId: String): Result<Unit> = runCatching {
        api.closeTicket(bearerToken = bearerToken(), ticketId = ticketId)
        Unit
    }
}
