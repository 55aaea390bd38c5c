/*
 * Turns links to the site's web pages into auto-login links and opens them. open launches a
 * coroutine that calls withAppLogin, which filters the link with isSitePage, reads the token and
 * appends a fetched code. Every failure falls back to the unchanged url.
 */
package ru.zendevia.app.network

import android.content.Context
import android.content.Intent
import android.net.Uri
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import ru.zendevia.app.data.TokenStore

/**
 * Открывает ссылки на наш сайт так, чтобы пользователь оказался залогинен.
 *
 * Механика: передаём в URL код ?lc=..., полученный по токену приложения.
 * Ссылки НЕ на наш сайт открываем как есть, без подмешивания кода.
 */
object SiteLinks {

    /**
     * Only these two exact hosts match; a null host or any subdomain yields false.
     */
    private fun isSitePage(uri: Uri): Boolean {
        val host = uri.host ?: return false
        if (host != "app-site.example" && host != "www.app-site.example") return false
        val path = uri.path ?: "/"
        // подписки/конфиги/скачивание — это не веб-страница
        return !path.startsWith("/api/") &&
            !path.startsWith("/sub/") &&
            !path.startsWith("/downloads/") &&
            !path.endsWith(".apk") &&
            !path.endsWith(".json")
    }

    /**
     * Возвращает URL для открытия: по нашему сайту — с приклеенным ?lc= (если удалось
     * получить код); в остальных случаях — исходный url без изменений (с фолбэком).
     */
    suspend fun withAppLogin(context: Context, url: String): String {
        // An unparsable or non-page link is returned as given, and no code is fetched for it.
        val uri = runCatching { Uri.parse(url) }.getOrNull() ?: return url
        if (!isSitePage(uri)) return url

        // A null token or a thrown read ends with the original url.
        val token = runCatching { TokenStore(context.applicationContext).getTokenOnce() }
            .getOrNull() ?: return url

        // A request that times out after 3000 ms or fails returns the plain url.
        val lc = withTimeoutOrNull(3000) {
            runCatching { NetworkModule.api.getWebCode("Bearer $token").code }.getOrNull()
        } ?: return url // нет сети/ошибка — открываем как есть, без гарантии входа

        return uri.buildUpon().appendQueryParameter("lc", lc).build().toString()
    }

    /** Запускает Intent.ACTION_VIEW с обогащённым логином URL. */
    fun open(context: Context, scope: CoroutineScope, url: String) {
        // Cancelling the caller's scope before the code arrives means nothing opens.
        scope.launch {
            val target = withAppLogin(context, url)
            // If no app can handle the link, the thrown exception is swallowed.
            runCatching {
                context.startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse(target)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            }
        }
    }
}
