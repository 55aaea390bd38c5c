package ru.zendevia.app.support

/** Сообщение в очереди на отправку. */
data class OutboxItem(
    val localId: String,
    val ticketId: String,
    val text: String,
    val shotFiles: List<String>,
    val createdAtMillis: Long,
    val failed: Boolean = false,
    val error: String? = null,
)
