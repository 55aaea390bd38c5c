package ru.zendevia.app.data

/** Подарок подписки: e-mail получателя. */
data class GiftBody(val email: String)
