package ru.zendevia.app.ui.screens

import ru.zendevia.app.data.AnnouncementDto

/** Что отобразить в карточке-комментарии на Home. null — не показываем. */
sealed class HomeMessage {
    /** Приглашение оформить подписку. */
    object Upsell : HomeMessage()

    /** Вышла новая версия приложения, [url] — ссылка на неё. */
    data class Update(val url: String) : HomeMessage()

    /** Реферальная карточка, показ каждый N-й заход. */
    object Referral : HomeMessage()

    /** Подписка скоро закончится, [endMillis] — конец подписки (epoch). */
    data class RenewSoon(val endMillis: Long) : HomeMessage()

    /** Подписка уже закончилась, [atMillis] — момент окончания (epoch). */
    data class Expired(val atMillis: Long) : HomeMessage()

    /** Сообщение с сервера [announcement] с его необязательным действием. */
    data class Announcement(val announcement: AnnouncementDto) : HomeMessage()

    /** Пробный период закончился, [atMillis] — момент окончания (epoch). */
    data class TrialEnded(val atMillis: Long) : HomeMessage()

    /** Аккаунт заблокирован ([banned]) или удалён; [restoreUntilMillis] — до какого момента его можно восстановить. */
    data class AccountGone(val banned: Boolean, val restoreUntilMillis: Long?) : HomeMessage()
}
