package ru.zendevia.app.account

/** Сообщение ошибки, пришедшее с сервера как есть. */
internal class ServerMessageException(message: String) : Exception(message)
