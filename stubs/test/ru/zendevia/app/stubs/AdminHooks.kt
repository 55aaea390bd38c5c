/*
 * Stand-in for the backend's administrator panel, for tests and trials: answer a ticket, ban or
 * delete a user, publish an announcement, publish an app version, grant an add-on slot. None of
 * these grants Premium.
 */
package ru.zendevia.app.stubs

object AdminHooks {
    private val st get() = ReplacementServer.state

    private fun <T> locked(block: () -> T): T = synchronized(ReplacementServer, block)

    private fun user(email: String) = st.userByEmail(email) ?: error("no user $email")

    /** Adds a support answer (with optional JPEG screenshots) to ticket number [number]. */
    fun reply(number: Int, text: String, jpegs: List<ByteArray> = emptyList()): String = locked {
        val t = st.tickets.first { it.number == number }
        val m = MessageRecord(st.nextId("m"), true, text, now())
        t.messages += m
        jpegs.forEach { t.attachments += AttachmentRecord(st.nextId("a"), t.id, m.id, true, "image/jpeg", it) }
        t.status = "ANSWERED"
        m.id
    }

    /** Ticket number [number], with its messages, attachments and the user's last typing time. */
    fun ticket(number: Int): TicketRecord = locked { st.tickets.first { it.number == number } }

    /** Marks the user's messages of ticket [number] delivered to and read by the support side. */
    fun markSeen(number: Int) = locked {
        st.tickets.first { it.number == number }.messages.filter { !it.fromAdmin && it.readAt == null }
            .forEach { it.deliveredAt = it.deliveredAt ?: now(); it.readAt = now() }
    }

    /** Closes ticket [number] from the support side (closedByUser stays false). */
    fun resolve(number: Int) = locked { st.tickets.first { it.number == number }.status = "RESOLVED" }

    fun ban(email: String, banned: Boolean = true) = locked { user(email).banned = banned }

    /** Marks the user deleted now (restorable for UserRecord.RESTORE_DAYS days). */
    fun delete(email: String) = locked { user(email).deletedAt = now() }

    /** Publishes [text] to everyone, or to one user with [forEmail]; null text withdraws it. */
    fun announce(
        text: String?, level: String = "info", actionType: String? = null, actionLabel: String? = null,
        actionUrl: String? = null, forEmail: String? = null,
    ) = locked {
        st.announcement = text?.let { AnnouncementRecord(st.nextId("n"), it, level, actionType, actionLabel, actionUrl, forEmail) }
    }

    fun setAppVersion(code: Int, name: String) = locked {
        st.appVersionCode = code
        st.appVersionName = name
    }

    /** Creates an (unpaid) gift code of [days] and returns it. */
    fun createGift(days: Int = 30): String = locked {
        GiftRecord("GIFT" + st.nextId("").takeLast(6).uppercase(), null, days).also { st.gifts[it.code] = it }.code
    }

    /** Grants an extra device slot (grantedByAdmin) and returns its id. */
    fun grantSlot(email: String): String = locked {
        SlotRecord(st.nextId("s"), grantedByAdmin = true).also { user(email).slots += it }.id
    }
}
