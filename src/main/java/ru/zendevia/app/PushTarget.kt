package ru.zendevia.app

/** Чем открыть приложение по тапу на пуш. */
data class PushTarget(
    val screen: String,
    val ticketId: String?,
)
