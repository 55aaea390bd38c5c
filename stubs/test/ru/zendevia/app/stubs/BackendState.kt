/*
 * Stand-in for the app backend's database. ReplacementServer keeps one BackendState in memory
 * (users, e-mail codes, tokens, devices, add-on slots, promo codes, referrals, tickets, messages,
 * attachments, invoices, the announcement and the published app version) and computes every answer
 * from it. Test code may read and change these records directly; the server itself never sets a
 * user paid (see Billing.kt).
 */
package ru.zendevia.app.stubs

import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.UUID

/** Server clock, in ms epoch. */
fun now(): Long = System.currentTimeMillis()

private val ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)

/** The backend's timestamp format: ISO-8601 UTC with milliseconds, e.g. 2025-01-31T10:00:00.000Z. */
fun iso(ms: Long?): String? = ms?.let { ISO.format(Instant.ofEpochMilli(it)) }

const val DAY_MS = 24L * 60 * 60 * 1000

/** One device bound to a user by its androidId; [slotId] is set while it occupies an add-on slot. */
class DeviceRecord(val id: String, val androidId: String, var label: String?, val addedAt: Long) {
    var slotId: String? = null
    var lastSeenAt: Long = addedAt
    /** True between a heartbeat and the app's disconnect report. */
    var connected = false
    var disconnectedAt: Long? = null
}

/** An extra device slot on top of the profile's base limit. */
class SlotRecord(val id: String, val grantedByAdmin: Boolean) {
    var pendingRemoval = false
}

class UserRecord(val id: String, val email: String, val referredBy: String?) {
    val vlessUuid: String = UUID.randomUUID().toString()
    val createdAt = now()
    val referralCode: String = id.takeLast(6).uppercase()
    /** End of paid Premium (ms epoch). Only test code sets it: the billing stand-in never does. */
    var paidUntil: Long? = null
    /** "MONTHLY" / "YEARLY" for the paid period. */
    var period: String? = null
    /** End of a Premium trial (ms epoch); only test code sets it. */
    var trialUntil: Long? = null
    /** When the paid period was first set (for referral hold), test code sets it with [paidUntil]. */
    var paidSince: Long? = null
    var autoRenew = false
    var banned = false
    var deletedAt: Long? = null
    var alphaBackground = false
    /** Days granted by an administrator (shown in the cancel preview). */
    var adminDays = 0
    var lastSelfUnbindAt: Long? = null
    val devices = mutableListOf<DeviceRecord>()
    val slots = mutableListOf<SlotRecord>()

    fun isPaid(at: Long = now()) = (paidUntil ?: 0) > at
    fun isTrial(at: Long = now()) = !isPaid(at) && (trialUntil ?: 0) > at
    fun isPremium(at: Long = now()) = isPaid(at) || isTrial(at)
    fun tier() = if (isPremium()) "PREMIUM" else "FREE"
    fun baseDeviceLimit() = if (isPremium()) PREMIUM_DEVICES else FREE_DEVICES
    fun deviceLimit() = baseDeviceLimit() + slots.size
    fun restoreUntil(): Long? = deletedAt?.let { it + RESTORE_DAYS * DAY_MS }
    /** Whole days of paid Premium left, kept "in the bank" when the account is deleted or cancelled. */
    fun bankDays(at: Long = now()) = if (isPaid(at)) ((paidUntil!! - at) / DAY_MS).toInt() else 0
    fun trialDays(at: Long = now()) = if (isTrial(at)) ((trialUntil!! - at) / DAY_MS).toInt() else 0

    companion object {
        const val FREE_DEVICES = 1
        const val PREMIUM_DEVICES = 5
        const val RESTORE_DAYS = 30
    }
}

/** An e-mail code: valid until used. [purpose] is "login" or "delete". */
class CodeRecord(val code: String, val purpose: String, val issuedAt: Long) {
    var used = false
}

class AttachmentRecord(
    val id: String, val ticketId: String, var messageId: String?, val fromAdmin: Boolean,
    val mimeType: String, val bytes: ByteArray,
)

class MessageRecord(val id: String, val fromAdmin: Boolean, var text: String, val createdAt: Long) {
    var editedAt: Long? = null
    /** When the other side's app got it (for an admin message: the app fetched the unread count). */
    var deliveredAt: Long? = null
    /** When the other side opened it (for an admin message: the user opened the ticket). */
    var readAt: Long? = null
}

class TicketRecord(
    val id: String, val number: Int, val userId: String?, val email: String?, val category: String,
    var message: String, val androidId: String?, val createdAt: Long,
) {
    /** "OPEN" → "ANSWERED" after an admin reply → "RESOLVED" when closed. */
    var status = "OPEN"
    var closedByUser = false
    var firstEditedAt: Long? = null
    var userTypingAt: Long? = null
    val messages = mutableListOf<MessageRecord>()
    val attachments = mutableListOf<AttachmentRecord>()
}

/** A payment link: the billing stand-in issues them and never marks one paid. */
class InvoiceRecord(val id: Long, val userId: String, val purpose: String, val amountRub: Int, val createdAt: Long) {
    var paid = false
}

/** A gift subscription of [days]; activation needs it paid, which only a payment could do. */
class GiftRecord(val code: String, val senderId: String?, val days: Int)

class AnnouncementRecord(
    val id: String, val text: String, val level: String,
    val actionType: String? = null, val actionLabel: String? = null, val actionUrl: String? = null,
    /** Shown only to this user (e-mail); null shows it to everyone, guests included. */
    val forEmail: String? = null,
)

/** The whole in-memory database; ReplacementServer.reset() replaces it with a fresh one. */
class BackendState {
    private var seq = 0
    fun nextId(prefix: String) = "$prefix${++seq}-" + UUID.randomUUID().toString().take(8)

    val users = mutableListOf<UserRecord>()
    /** The free servers' uuid, the same for everyone. */
    val freeUuid: String = UUID.randomUUID().toString()
    /** Last login/deletion code per e-mail (lower case). */
    val codes = mutableMapOf<String, CodeRecord>()
    val tokens = mutableMapOf<String, String>()
    val restoreTokens = mutableMapOf<String, String>()
    /** Gift codes → their (never paid) gift; the billing stand-in pays none. */
    val gifts = mutableMapOf<String, GiftRecord>()
    /** androidId → until when a trial on that device is refused (after an unbind-peer). */
    val trialBlockedUntil = mutableMapOf<String, Long>()
    /** One-time site login codes (?lc=) → user id. */
    val webCodes = mutableMapOf<String, String>()
    val tickets = mutableListOf<TicketRecord>()
    val invoices = mutableListOf<InvoiceRecord>()
    /** Promo codes: plan ("MONTHLY"/"YEARLY") → discount percent. */
    val promos = mutableMapOf(
        "START10" to mapOf("MONTHLY" to 10, "YEARLY" to 10),
        "YEAR25" to mapOf("YEARLY" to 25),
    )
    /** Promo checks per caller (token or "guest") within the last window: timestamps. */
    val promoTries = mutableMapOf<String, MutableList<Long>>()
    /** Ticket creation times per sender (user id or e-mail), for the rate limit. */
    val ticketTimes = mutableMapOf<String, MutableList<Long>>()
    /** Last stats ping per androidId: its fields, the user id ("userId") and the time ("at"). */
    val statsPings = mutableMapOf<String, Map<String, String?>>()
    var announcement: AnnouncementRecord? = null
    var purchasesEnabled = true
    var appVersionCode = 2
    var appVersionName = "2.0.0"
    /** The referral programme's terms. */
    var referralBonusDays = 10
    var referralHoldDays = 7

    /** The live (not deleted) user with this e-mail. */
    fun userByEmail(email: String): UserRecord? =
        users.lastOrNull { it.email.equals(email.trim(), ignoreCase = true) }

    fun userById(id: String?): UserRecord? = users.firstOrNull { it.id == id }

    fun newUser(email: String, referralCode: String?): UserRecord {
        val referrer = referralCode?.trim()?.takeIf { it.isNotEmpty() }
            ?.let { c -> users.firstOrNull { it.referralCode.equals(c, true) && it.deletedAt == null } }
        return UserRecord(nextId("u"), email.trim().lowercase(), referrer?.id).also { users += it }
    }

    fun issueToken(user: UserRecord): String =
        UUID.randomUUID().toString().replace("-", "").also { tokens[it] = user.id }
}
