package ru.zendevia.app.ui.screens

/** Элемент секции «Частые вопросы»: вопрос, ответ и необязательная ссылка. */
internal data class FaqItem(
    val question: String,
    val answer: String,
    val linkLabel: String? = null,
    val linkUrl: String? = null,
)
