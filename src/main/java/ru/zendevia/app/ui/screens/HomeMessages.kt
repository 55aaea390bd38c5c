package ru.zendevia.app.ui.screens

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import ru.zendevia.app.data.AnnouncementDto

private const val PREFS = "home_messages"
private const val KEY_FIRST_LAUNCH = "first_launch_at"
private const val KEY_LAUNCHES = "launch_count"
/**
 * 86,400,000 ms.
 */
private const val DAY_MS = 24 * 3600_000L
private const val NEW_USER_QUIET_DAYS = 3L
private const val RENEW_REMIND_DAYS = 5L
private const val FREE_UPSELL_EVERY = 3
private const val EXPIRED_UPSELL_EVERY = 4
private const val REFERRAL_EVERY = 4
private const val EXPIRED_SHOW_DAYS = 33L

/**
 * Номер текущего захода: считается один раз за процесс, а не при каждой
 * рекомпозиции или входе на экран.
 */
private var countedLaunch: Int? = null

/** Инкрементирует счётчик захода (раз за процесс) и возвращает его + время 1-го запуска. */
private fun launchInfo(context: Context): Pair<Int, Long> {
    val sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    val now = System.currentTimeMillis()
    var first = sp.getLong(KEY_FIRST_LAUNCH, 0L)
    // Zero means nothing is stored yet, so the first call records the current time and starts the
    // quiet period from it.
    if (first == 0L) {
        first = now
        sp.edit().putLong(KEY_FIRST_LAUNCH, first).apply()
    }
    // The cached value keeps recompositions and repeat screen visits from bumping the stored
    // counter, so it grows by one per process, e.g. stored 7 gives launch 8.
    val launch = countedLaunch ?: (sp.getInt(KEY_LAUNCHES, 0) + 1).also {
        sp.edit().putInt(KEY_LAUNCHES, it).apply()
        countedLaunch = it
    }
    return launch to first
}

/**
 * Чистый выбор комментария. Приоритет:
 * а. аккаунт удалён или заблокирован → AccountGone;
 * б. сообщение с сервера → Announcement;
 * 0. вышла новая версия приложения → Update;
 * 1. подписка активна: ≤5 дней до конца → RenewSoon (у пробной — Upsell), иначе раз в N заходов → Referral;
 * 1в. пробный период окончился недавно (<EXPIRED_SHOW_DAYS) и позже платной подписки → TrialEnded;
 * 2. подписка не активна, но окончилась недавно (<EXPIRED_SHOW_DAYS) →
 *    раз в EXPIRED_UPSELL_EVERY заходов Upsell, иначе Expired;
 * 3. бесплатник → не раньше 3-го дня с 1-го запуска, раз в N заходов → Upsell.
 */
fun pickHomeMessage(
    isLoggedIn: Boolean,
    isPremium: Boolean,
    expiresAtMillis: Long?,
    expiredAtMillis: Long?,
    launch: Int,
    firstLaunchAt: Long,
    updateUrl: String? = null,
    now: Long = System.currentTimeMillis(),
    announcement: AnnouncementDto? = null,
    isTrial: Boolean = false,
    trialEndedAtMillis: Long? = null,
    accountGone: HomeMessage.AccountGone? = null,
): HomeMessage? {
    // а. Аккаунт удалён или заблокирован — важнее всего остального.
    if (accountGone != null) return accountGone
    // б. Сообщение с сервера.
    if (announcement != null) return HomeMessage.Announcement(announcement)
    // 0. Появилась новая версия приложения.
    if (updateUrl != null) return HomeMessage.Update(updateUrl)
    if (isLoggedIn && isPremium) {
        // 1a. Платный: скоро сгорит подписка — важнее реферальной карточки.
        if (expiresAtMillis != null) {
            val left = expiresAtMillis - now
            // The range starts at 1, so an already expired subscription (left ≤ 0) never gets
            // RenewSoon; the upper bound is 432,000,000 ms.
            // A trial has nothing to renew, so its reminder is the offer to buy Premium.
            if (left in 1..(RENEW_REMIND_DAYS * DAY_MS)) return if (isTrial) HomeMessage.Upsell else HomeMessage.RenewSoon(expiresAtMillis)
        }
        // 1b. Иначе — раз в N заходов реферальная карточка.
        return if (launch % REFERRAL_EVERY == 0) HomeMessage.Referral else null
    }
    // 1в. Недавно закончился пробный период, и он был последним Premium.
    if (isLoggedIn && trialEndedAtMillis != null && (now - trialEndedAtMillis) < EXPIRED_SHOW_DAYS * DAY_MS &&
        (expiredAtMillis == null || expiredAtMillis <= trialEndedAtMillis)
    ) return HomeMessage.TrialEnded(trialEndedAtMillis)
    // 2. Подписка недавно окончилась → напоминание об окончании.
    if (isLoggedIn && expiredAtMillis != null && (now - expiredAtMillis) < EXPIRED_SHOW_DAYS * DAY_MS) {
        // On launches 4, 8, 12 the upsell replaces the expiry notice.
        return if (launch % EXPIRED_UPSELL_EVERY == 0) HomeMessage.Upsell
        else HomeMessage.Expired(expiredAtMillis)
    }
    // 3. Бесплатный → приглашение, но не в первые дни после установки.
    if (now - firstLaunchAt < NEW_USER_QUIET_DAYS * DAY_MS) return null
    return if (launch % FREE_UPSELL_EVERY == 0) HomeMessage.Upsell else null
}

@Composable
fun rememberHomeMessage(
    loggedIn: Boolean,
    premium: Boolean,
    premiumExpiresAt: Long?,
    freeExpiredAt: Long?,
    updateUrl: String? = null,
    announcement: AnnouncementDto? = null,
    isTrial: Boolean = false,
    trialEndedAtMillis: Long? = null,
    accountGone: HomeMessage.AccountGone? = null,
): HomeMessage? {
    val ctx = LocalContext.current
    // Read once per composition, not keyed on the inputs, so a change of subscription state reuses
    // the same launch number.
    val launchInfo = remember { launchInfo(ctx.applicationContext) }
    return remember(loggedIn, premium, premiumExpiresAt, freeExpiredAt, updateUrl, announcement, isTrial, trialEndedAtMillis, accountGone) {
        pickHomeMessage(
            loggedIn, premium, premiumExpiresAt, freeExpiredAt, launchInfo.first, launchInfo.second, updateUrl,
            announcement = announcement, isTrial = isTrial, trialEndedAtMillis = trialEndedAtMillis, accountGone = accountGone,
        )
    }
}
