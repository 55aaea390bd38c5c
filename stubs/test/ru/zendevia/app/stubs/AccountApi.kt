/*
 * Stand-in for the backend's account side: sign-in by e-mail code, deleted-account restore or
 * replacement, the profile, devices and add-on slots, VPN configs, heartbeat and disconnect reports,
 * stats pings, auto-renew and cancellation, promo codes, referrals, announcements, public settings
 * and the published app version. Every answer is computed from BackendState.
 */
package ru.zendevia.app.stubs

import kotlin.random.Random

private val st get() = ReplacementServer.state

/** The token's user: 401 without a token or for an unknown one, 403 banned, 410 deleted. */
fun Call.user(): UserRecord {
    val user = bearer?.let { st.tokens[it] }?.let { st.userById(it) } ?: fail(401, "Требуется вход", "UNAUTHORIZED")
    if (user.banned) throw Fail(json(403, "error" to "ACCOUNT_BANNED", "email" to user.email, "message" to "Аккаунт заблокирован"))
    if (user.deletedAt != null) {
        throw Fail(json(410, "error" to "ACCOUNT_DELETED", "email" to user.email, "restoreUntil" to user.restoreUntil(), "message" to "Аккаунт удалён"))
    }
    return user
}

/**
 * For calls open to guests: the token's user, or null without a token or for a banned or deleted
 * user (served as a guest); an unknown token still answers 401.
 */
fun Call.optionalUser(): UserRecord? {
    val user = bearer?.let { st.userById(st.tokens[it]) ?: fail(401, "Требуется вход", "UNAUTHORIZED") }
    return user?.takeIf { !it.banned && it.deletedAt == null }
}

val EMAIL = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")

/** Issues a fresh code for [email] and "mails" it. */
fun issueCode(email: String, purpose: String) {
    val code = (100000 + Random.nextInt(900000)).toString()
    st.codes[email.trim().lowercase()] = CodeRecord(code, purpose, now())
    MailDelivery.send(email, code, purpose)
}

/** Spends the code for [email] if it matches; 400 INVALID_CODE otherwise. */
fun spendCode(email: String, code: String?, purpose: String) {
    val rec = st.codes[email.trim().lowercase()]
    if (rec == null || rec.used || rec.purpose != purpose || rec.code != code?.trim()) {
        fail(400, "Неверный или устаревший код", "INVALID_CODE")
    }
    rec.used = true
}

/** Binds the device [androidId] to [user] within its device limit (403 DEVICE_LIMIT beyond it). */
fun bindDevice(user: UserRecord, androidId: String?, label: String?) {
    if (androidId.isNullOrBlank()) return
    user.devices.firstOrNull { it.androidId == androidId }?.let { d -> label?.let { d.label = it }; return }
    if (user.devices.size >= user.deviceLimit()) {
        fail(403, "Достигнут лимит устройств (${user.deviceLimit()}). Отвяжите одно из устройств", "DEVICE_LIMIT")
    }
    val device = DeviceRecord(st.nextId("d"), androidId, label, now())
    if (user.devices.count { it.slotId == null } >= user.baseDeviceLimit()) {
        device.slotId = user.slots.firstOrNull { s -> !s.pendingRemoval && user.devices.none { it.slotId == s.id } }?.id
    }
    user.devices += device
}

private fun tokenReply(user: UserRecord, call: Call): Reply {
    bindDevice(user, call.field("androidId"), call.field("label"))
    return json(200, "token" to st.issueToken(user))
}

/** The deleted user a restore token names, if it can still be restored. */
private fun restorable(call: Call): UserRecord {
    val user = st.userById(st.restoreTokens[call.field("restoreToken")])
    if (user?.deletedAt == null || user.restoreUntil()!! < now()) fail(400, "Ключ восстановления недействителен", "INVALID_RESTORE_TOKEN")
    return user
}

fun profileOf(u: UserRecord): Map<String, Any?> = mapOf(
    "id" to u.id, "email" to u.email, "tier" to u.tier(),
    "subscriptionEnd" to iso(if (u.isTrial()) u.trialUntil else u.paidUntil),
    "subscriptionPeriod" to u.period?.takeIf { u.isPaid() },
    "deviceLimit" to u.deviceLimit(), "baseDeviceLimit" to u.baseDeviceLimit(),
    "addonDeviceSlots" to u.slots.size, "autoRenew" to u.autoRenew,
    "devices" to u.devices.map { mapOf("id" to it.id, "label" to it.label, "addedAt" to iso(it.addedAt), "isAddonSlot" to (it.slotId != null)) },
    "addonSlots" to u.slots.map { s ->
        mapOf("id" to s.id, "pendingRemoval" to s.pendingRemoval, "deviceId" to u.devices.firstOrNull { it.slotId == s.id }?.id, "grantedByAdmin" to s.grantedByAdmin)
    },
)

/** Users that signed up with [u]'s referral code. */
fun referralsOf(u: UserRecord) = st.users.filter { it.referredBy == u.id }

fun Router.accountRoutes() {
    on("POST", "api/auth/request-code") { c ->
        val email = c.field("email")?.trim().orEmpty()
        if (!EMAIL.matches(email)) fail(400, "Введите корректный e-mail", "INVALID_EMAIL")
        issueCode(email, "login")
        json(200, "message" to "Код отправлен на $email")
    }
    on("POST", "api/auth/verify-code") { c ->
        val email = c.field("email")?.trim().orEmpty()
        spendCode(email, c.field("code"), "login")
        var user = st.userByEmail(email)
        if (user?.deletedAt != null && user.restoreUntil()!! < now()) {
            st.users.remove(user)
            user = null
        }
        when {
            user == null -> tokenReply(st.newUser(email, c.field("referralCode")), c)
            user.banned -> fail(403, "Аккаунт заблокирован", "ACCOUNT_BANNED")
            user.deletedAt != null -> {
                val restoreToken = st.nextId("r")
                st.restoreTokens[restoreToken] = user.id
                val deleted = mapOf(
                    "deletedAt" to iso(user.deletedAt), "restoreUntil" to iso(user.restoreUntil()),
                    "bankDays" to user.bankDays(user.deletedAt!!), "trialDays" to user.trialDays(user.deletedAt!!),
                    "friends" to referralsOf(user).size, "tickets" to st.tickets.count { it.userId == user.id },
                )
                json(200, "deletedAccount" to deleted, "restoreToken" to restoreToken)
            }
            else -> tokenReply(user, c)
        }
    }
    on("POST", "api/auth/restore-account") { c ->
        val user = restorable(c)
        st.restoreTokens.values.removeAll { it == user.id }
        user.deletedAt = null
        tokenReply(user, c)
    }
    on("POST", "api/auth/create-new-account") { c ->
        val old = restorable(c)
        st.restoreTokens.values.removeAll { it == old.id }
        st.users.remove(old)
        tokenReply(st.newUser(old.email, null), c)
    }
    on("POST", "api/auth/web-code") { c ->
        val u = c.user()
        val code = st.nextId("lc")
        st.webCodes[code] = u.id
        json(200, "code" to code)
    }
    on("GET", "api/announcement") { c ->
        val u = c.optionalUser()
        val a = st.announcement?.takeIf { it.forEmail == null || it.forEmail.equals(u?.email, true) }
        json(200, "announcement" to a?.let {
            mapOf("id" to it.id, "text" to it.text, "level" to it.level, "actionType" to it.actionType, "actionLabel" to it.actionLabel, "actionUrl" to it.actionUrl)
        })
    }
    on("GET", "api/public/settings") { json(200, "purchasesEnabled" to st.purchasesEnabled) }
    on("GET", "app-version.json") {
        json(200, "versionCode" to st.appVersionCode, "versionName" to st.appVersionName, "url" to ReplacementServer.baseUrl + "downloads/app.apk")
    }
    on("GET", "api/users/me") { c -> jsonOf(200, profileOf(c.user())) }
    on("GET", "api/vpn/config") { c ->
        val u = c.user()
        val t = now()
        json(
            200, "vlessUuid" to u.vlessUuid, "isPremium" to u.isPremium(t),
            "subscriptionEnd" to (if (u.isTrial(t)) u.trialUntil else u.paidUntil),
            "subscriptionExpiredAt" to u.paidUntil?.takeIf { !u.isPremium(t) && it <= t },
            "isTrial" to u.isTrial(t), "trialEndedAt" to u.trialUntil?.takeIf { it <= t },
            "alphaBackground" to u.alphaBackground,
        )
    }
    on("GET", "api/vpn/free-config") { json(200, "vlessUuid" to st.freeUuid) }
    on("DELETE", "api/devices/addon-slots/{slotId}") { c ->
        val u = c.user()
        val slot = u.slots.firstOrNull { it.id == c.params[0] } ?: fail(404, "Слот не найден")
        if (u.devices.any { it.slotId == slot.id }) fail(409, "Сначала отвяжите устройство от слота", "SLOT_OCCUPIED")
        slot.pendingRemoval = true
        noContent()
    }
    on("DELETE", "api/devices/{id}") { c ->
        val u = c.user()
        if (!u.devices.removeAll { it.id == c.params[0] }) fail(404, "Устройство не найдено")
        noContent()
    }
    on("PATCH", "api/devices/{id}") { c ->
        val d = c.user().devices.firstOrNull { it.id == c.params[0] } ?: fail(404, "Устройство не найдено")
        d.label = c.field("customName")?.trim()?.takeIf { it.isNotEmpty() } ?: fail(400, "Введите название")
        noContent()
    }
    on("GET", "api/devices/unbind-status") { c ->
        val next = c.user().lastSelfUnbindAt?.let { it + UNBIND_COOLDOWN_DAYS * DAY_MS }?.takeIf { it > now() }
        json(200, "cooldownDays" to UNBIND_COOLDOWN_DAYS, "nextSelfUnbindAt" to iso(next))
    }
    on("POST", "api/devices/{id}/unbind") { c ->
        val u = c.user()
        val next = u.lastSelfUnbindAt?.let { it + UNBIND_COOLDOWN_DAYS * DAY_MS }
        if (next != null && next > now()) {
            fail(429, "Отвязать устройство можно раз в $UNBIND_COOLDOWN_DAYS дн. Следующая отвязка — с ${iso(next)!!.take(10)}")
        }
        if (!u.devices.removeAll { it.id == c.params[0] }) fail(404, "Устройство не найдено")
        u.lastSelfUnbindAt = now()
        noContent()
    }
    on("POST", "api/devices/unbind-peer") { c ->
        val u = c.user()
        val peerEmail = c.field("peerEmail")?.trim().orEmpty()
        val peer = st.userByEmail(peerEmail)?.takeIf { it.deletedAt == null } ?: fail(404, "Аккаунт не найден")
        if (peer === u) fail(400, "Это ваш аккаунт")
        val shared = peer.devices.filter { d -> u.devices.any { it.androidId == d.androidId } }
        if (shared.isEmpty()) fail(404, "Этого устройства нет в том аккаунте")
        peer.devices.removeAll(shared)
        val days = c.field("trialIn")?.toIntOrNull() ?: 0
        shared.forEach { st.trialBlockedUntil[it.androidId] = now() + days * DAY_MS }
        noContent()
    }
    on("GET", "api/users/me/cancel-preview") { c ->
        val u = c.user()
        val paid = u.isPaid()
        val extra = if (paid) u.devices.drop(UserRecord.FREE_DEVICES) else emptyList()
        json(
            200, "toBankDays" to u.bankDays(), "toTrialDays" to (if (paid) u.trialDays() else 0),
            "burnedReferralDays" to (if (paid) referralsOf(u).count { it.paidSince != null } * st.referralBonusDays else 0),
            "adminDays" to (if (paid) u.adminDays else 0), "addonSlots" to (if (paid) u.slots.size else 0),
            "devicesToUnbind" to extra.size, "devicesToUnbindNames" to extra.map { it.label ?: it.id },
        )
    }
    on("POST", "api/users/me/delete-request") { c ->
        issueCode(c.user().email, "delete")
        noContent()
    }
    on("POST", "api/users/me/delete-confirm") { c ->
        val u = c.user()
        val rec = st.codes[u.email]
        if (rec == null || rec.used || rec.purpose != "delete" || rec.code != c.field("code")?.trim()) fail(400, "Неверный код")
        rec.used = true
        u.deletedAt = now()
        noContent()
    }
    on("POST", "api/devices/heartbeat") { c ->
        val d = c.user().devices.firstOrNull { it.androidId == c.field("androidId") } ?: fail(404, "Устройство не привязано", "DEVICE_NOT_BOUND")
        d.lastSeenAt = now()
        d.connected = true
        noContent()
    }
    on("POST", "api/devices/disconnect") { c ->
        val d = c.user().devices.firstOrNull { it.androidId == c.field("androidId") } ?: fail(404, "Устройство не привязано", "DEVICE_NOT_BOUND")
        d.connected = false
        d.disconnectedAt = now()
        noContent()
    }
    on("POST", "api/stats/ping") { c ->
        val u = c.optionalUser()
        val androidId = c.field("androidId") ?: fail(400, "Нет androidId")
        st.statsPings[androidId] = listOf("hwId", "appVersion", "serverTier").associateWith { c.field(it) } +
            mapOf("userId" to u?.id, "at" to now().toString())
        noContent()
    }
    on("PATCH", "api/users/me/auto-renew") { c ->
        val u = c.user()
        // Auto-renew only makes sense on a paid subscription.
        u.autoRenew = c.bool("autoRenew") == true && u.isPaid()
        json(200, "autoRenew" to u.autoRenew)
    }
    on("POST", "api/users/me/cancel-subscription") { c ->
        val u = c.user()
        if (!u.isPaid()) fail(400, "Нет активной подписки")
        u.autoRenew = false
        json(
            200, "message" to "Автопродление отключено. Премиум действует до ${iso(u.paidUntil)!!.take(10)}",
            "tier" to u.tier(), "subscriptionEnd" to iso(u.paidUntil), "autoRenew" to false, "subscriptionPeriod" to u.period,
        )
    }
    on("POST", "api/promo/validate") { c ->
        val key = c.bearer ?: "guest"
        val tries = st.promoTries.getOrPut(key) { mutableListOf() }
        tries.removeAll { it < now() - PROMO_WINDOW_MS }
        if (tries.size >= PROMO_TRIES) fail(429, "Слишком много попыток. Попробуйте позже", "TOO_MANY_TRIES")
        tries += now()
        val plan = c.field("plan")
        if (plan != "MONTHLY" && plan != "YEARLY") fail(400, "Неизвестный тариф")
        val percents = st.promos[c.field("code")?.trim()?.uppercase()]
        val percent = percents?.get(plan)
        when {
            percents == null -> json(200, "valid" to false, "message" to "Промокод не найден")
            percent == null -> json(200, "valid" to false, "message" to "Промокод не действует для этого тарифа")
            else -> json(200, "valid" to true, "discountPercent" to percent, "message" to "Скидка $percent%")
        }
    }
    on("GET", "api/referral/me") { c ->
        val u = c.user()
        val friends = referralsOf(u)
        val t = now()
        val hold = st.referralHoldDays * DAY_MS
        val credited = friends.count { f -> f.paidSince?.let { it + hold <= t } == true }
        val stats = mapOf(
            "registered" to friends.size,
            "onHold" to friends.count { f -> f.paidSince?.let { it + hold > t } == true },
            "waitingForYou" to friends.count { it.paidSince == null && it.deletedAt == null && !it.banned },
            "credited" to credited,
            "rejected" to friends.count { it.paidSince == null && (it.deletedAt != null || it.banned) },
            "bonusDaysTotal" to credited * st.referralBonusDays,
        )
        json(
            200, "success" to true, "eligible" to (u.referredBy != null && u.trialUntil == null && u.paidUntil == null),
            "code" to u.referralCode, "link" to "https://links.example/r/${u.referralCode}",
            "bonusDays" to st.referralBonusDays, "holdDays" to st.referralHoldDays, "stats" to stats,
        )
    }
}

const val PROMO_TRIES = 10
const val UNBIND_COOLDOWN_DAYS = 30
const val PROMO_WINDOW_MS = 10 * 60 * 1000L
