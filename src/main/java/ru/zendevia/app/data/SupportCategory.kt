/*
 * Support ticket categories, each carrying a label in Russian.
 */
package ru.zendevia.app.data

/**
 * Tickets keep category as a raw String, not as this enum.
 */
enum class SupportCategory(val label: String) {
    CONNECTION_ISSUE("Не работает подключение"),
    BILLING("Вопрос по оплате/подписке"),
    DEVICE_ISSUE("Проблема с устройствами (лимит/отвязка)"),
    FEEDBACK("Предложение/отзыв"),
    OTHER("Другое"),
}
