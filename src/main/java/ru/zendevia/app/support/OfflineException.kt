package ru.zendevia.app.support

import java.io.IOException

/**
 * Помечает «оффлайн/сбой транспорта».
 */
class OfflineException(message: String) : IOException(message)
