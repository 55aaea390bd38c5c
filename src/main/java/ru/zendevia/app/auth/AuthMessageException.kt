package ru.zendevia.app.auth

/** Ошибка авторизации с готовым текстом сообщения. */
internal class AuthMessageException(message: String) : Exception(message)
