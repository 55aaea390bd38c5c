package ru.zendevia.app.data

/** Тело запроса кода входа: на этот адрес сервер отправляет письмо с кодом. */
data class RequestCodeBody(
    val email: String,
)
