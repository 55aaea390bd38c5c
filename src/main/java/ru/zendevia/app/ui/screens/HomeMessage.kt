package ru.zendevia.app.ui.screens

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
}
