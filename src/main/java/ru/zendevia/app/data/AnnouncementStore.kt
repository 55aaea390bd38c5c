/*
 * Holds one announcement in a StateFlow for observers; refresh is its only writer.
 */
package ru.zendevia.app.data

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import retrofit2.HttpException
import ru.zendevia.app.network.NetworkModule

/**
 * Хранилище текущего сообщения с сервера: тихо тянем его и кладём ответ в StateFlow.
 * Живёт только в памяти.
 */
object AnnouncementStore {
    /**
     * Null before the first successful fetch, and again whenever a successful reply carries no
     * announcement.
     */
    private val _current = MutableStateFlow<AnnouncementDto?>(null)
    val current: StateFlow<AnnouncementDto?> = _current.asStateFlow()

    /**
     * Запрашивает сообщение, передавая JWT, если он есть.
     *
     * Если сервер вернул 401 на запрос с токеном, запрос тихо повторяется без токена.
     * Ошибки не пробрасываются: при неудаче текущее значение остаётся прежним.
     */
    suspend fun refresh(context: Context) {
        // A failing token read is swallowed, so the request is simply sent without authorization.
        val token = runCatching {
            TokenStore(context.applicationContext).getTokenOnce()
        }.getOrNull()
        var result = runCatching {
            NetworkModule.api.getAnnouncement(token?.let { "Bearer $it" })
        }
        val err = result.exceptionOrNull()
        // Retry only when a token was actually sent; any other error keeps the first failure as
        // the result.
        if (err is HttpException && err.code() == 401 && token != null) {
            result = runCatching { NetworkModule.api.getAnnouncement(null) }
        }
        result.onSuccess { _current.value = it.announcement }
    }
}
