/*
 * Stand-in for the backend's support desk: tickets (JSON or multipart with screenshots, from
 * guests with an e-mail or from signed-in users), the user's ticket list and chat, replies, edits
 * and deletions of the user's own messages, closing, typing and delivery receipts, the unread count
 * and attachment downloads. The administrator's side is in AdminHooks.kt.
 */
package ru.zendevia.app.stubs

private val st get() = ReplacementServer.state

val CATEGORIES = setOf("CONNECTION_ISSUE", "BILLING", "DEVICE_ISSUE", "FEEDBACK", "OTHER")
const val MAX_SHOTS = 5
const val MAX_UPLOAD_BYTES = 10 * 1024 * 1024
const val TICKETS_PER_WINDOW = 5
const val TICKET_WINDOW_MS = 10 * 60 * 1000L

/** The screenshots of a multipart request: at most [MAX_SHOTS] images, [MAX_UPLOAD_BYTES] in all. */
private fun shotsOf(c: Call): List<Call.Part> {
    val shots = c.parts.filter { it.fileName != null }
    if (shots.size > MAX_SHOTS) fail(400, "Не больше $MAX_SHOTS скриншотов")
    if (shots.sumOf { it.bytes.size } > MAX_UPLOAD_BYTES) fail(413, "Скриншоты слишком большие")
    if (shots.any { it.contentType?.startsWith("image/") == false }) fail(400, "Можно прикладывать только изображения")
    return shots
}

private fun TicketRecord.attach(shots: List<Call.Part>, messageId: String?, fromAdmin: Boolean) {
    shots.forEach { attachments += AttachmentRecord(st.nextId("a"), id, messageId, fromAdmin, it.contentType ?: "image/jpeg", it.bytes) }
}

fun summaryOf(t: TicketRecord): Map<String, Any?> = mapOf(
    "id" to t.id, "ticketNumber" to t.number, "category" to t.category, "message" to t.message,
    "status" to t.status, "closedByUser" to t.closedByUser, "createdAt" to iso(t.createdAt),
)

fun detailOf(t: TicketRecord): Map<String, Any?> = summaryOf(t) + mapOf(
    "messages" to t.messages.map {
        mapOf(
            "id" to it.id, "fromAdmin" to it.fromAdmin, "message" to it.text, "createdAt" to iso(it.createdAt),
            "deliveredAt" to iso(it.deliveredAt), "readAt" to iso(it.readAt),
        )
    },
    "attachments" to t.attachments.map { mapOf("id" to it.id, "messageId" to it.messageId, "fromAdmin" to it.fromAdmin, "mimeType" to it.mimeType) },
)

/** Tickets the user may see: their own and those sent as a guest from their e-mail. */
private fun ticketsOf(u: UserRecord) = st.tickets.filter { it.userId == u.id || (it.userId == null && it.email.equals(u.email, true)) }

private fun Call.ticket(u: UserRecord): TicketRecord = ticketsOf(u).firstOrNull { it.id == params[0] } ?: fail(404, "Обращение не найдено")

/** The user's own chat message [id] of an open ticket (404 for others', 403 for admin's). */
private fun TicketRecord.ownMessage(id: String): MessageRecord {
    if (status == "RESOLVED") fail(400, "Обращение закрыто")
    val m = messages.firstOrNull { it.id == id } ?: fail(404, "Сообщение не найдено")
    if (m.fromAdmin) fail(403, "Можно менять только свои сообщения")
    return m
}

private fun unreadOf(u: UserRecord) = ticketsOf(u).flatMap { t -> t.messages.filter { it.fromAdmin && it.readAt == null } }

fun Router.supportRoutes() {
    on("POST", "api/support/tickets") { c ->
        val u = c.optionalUser()
        val email = u?.email ?: c.field("email")?.trim()?.takeIf { it.contains('@') } ?: fail(400, "Укажите e-mail для ответа")
        val category = c.field("category")?.takeIf { it in CATEGORIES } ?: fail(400, "Выберите категорию")
        val message = c.field("message")?.trim()?.takeIf { it.isNotEmpty() } ?: fail(400, "Опишите проблему")
        val shots = shotsOf(c)
        val times = st.ticketTimes.getOrPut(u?.id ?: email.lowercase()) { mutableListOf() }
        times.removeAll { it < now() - TICKET_WINDOW_MS }
        if (times.size >= TICKETS_PER_WINDOW) fail(429, "Слишком много обращений подряд")
        times += now()
        val t = TicketRecord(st.nextId("t"), st.tickets.size + 1, u?.id, email, category, message, c.field("androidId"), now())
        t.attach(shots, null, false)
        st.tickets += t
        json(200, "message" to "Обращение №${t.number} отправлено. Ответ придёт в приложение и на $email", "ticketId" to t.id)
    }
    on("GET", "api/support/my-tickets") { c -> jsonList(ticketsOf(c.user()).sortedByDescending { it.createdAt }.map(::summaryOf)) }
    on("GET", "api/support/my-tickets-unread") { c ->
        val unread = unreadOf(c.user())
        unread.filter { it.deliveredAt == null }.forEach { it.deliveredAt = now() }
        json(200, "count" to unread.size)
    }
    on("GET", "api/support/my-tickets/{id}") { c ->
        val t = c.ticket(c.user())
        t.messages.filter { it.fromAdmin && it.readAt == null }.forEach { it.readAt = now(); it.deliveredAt = it.deliveredAt ?: now() }
        jsonOf(200, detailOf(t))
    }
    on("POST", "api/support/my-tickets/{id}/reply") { c ->
        val t = c.ticket(c.user())
        if (t.status == "RESOLVED") fail(400, "Обращение закрыто")
        val shots = shotsOf(c)
        val text = c.field("message")?.trim().orEmpty()
        if (text.isEmpty() && shots.isEmpty()) fail(400, "Пустое сообщение")
        val m = MessageRecord(st.nextId("m"), false, text, now())
        t.messages += m
        t.attach(shots, m.id, false)
        t.status = "OPEN"
        json(200, "message" to "Отправлено", "messageId" to m.id)
    }
    on("POST", "api/support/my-tickets/{id}/close") { c ->
        val t = c.ticket(c.user())
        t.status = "RESOLVED"
        t.closedByUser = true
        json(200, "message" to "Обращение №${t.number} закрыто")
    }
    on("POST", "api/support/my-tickets/{id}/typing") { c ->
        c.ticket(c.user()).userTypingAt = now()
        noContent()
    }
    on("PATCH", "api/support/my-tickets/{id}/first-message") { c ->
        val t = c.ticket(c.user())
        if (t.status == "RESOLVED") fail(400, "Обращение закрыто")
        t.message = c.field("message")?.trim()?.takeIf { it.isNotEmpty() } ?: fail(400, "Пустое сообщение")
        t.firstEditedAt = now()
        json(200, "message" to "Сообщение изменено")
    }
    on("PATCH", "api/support/my-tickets/{id}/messages/{messageId}") { c ->
        val m = c.ticket(c.user()).ownMessage(c.params[1])
        m.text = c.field("message")?.trim()?.takeIf { it.isNotEmpty() } ?: fail(400, "Пустое сообщение")
        m.editedAt = now()
        json(200, "message" to "Сообщение изменено")
    }
    on("DELETE", "api/support/my-tickets/{id}/messages/{messageId}") { c ->
        val t = c.ticket(c.user())
        val m = t.ownMessage(c.params[1])
        t.messages.remove(m)
        t.attachments.removeAll { it.messageId == m.id }
        json(200, "message" to "Сообщение удалено")
    }
    on("GET", "api/support/my-attachments/{id}") { c ->
        val u = c.user()
        val a = ticketsOf(u).flatMap { it.attachments }.firstOrNull { it.id == c.params[0] } ?: fail(404, "Вложение не найдено")
        Reply(200, a.mimeType, a.bytes)
    }
}
