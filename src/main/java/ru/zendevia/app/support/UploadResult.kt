package ru.zendevia.app.support

/** Ответ сервера на отправку в поддержку: его текст (или «Отправлено», если сервер промолчал). */
class UploadResult(val message: String)
