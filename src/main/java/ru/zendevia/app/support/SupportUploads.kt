/*
 * Sends a user's support requests to the server over one shared OkHttp client. New tickets and
 * replies go as multipart forms with JPEG screenshots, edits go as a JSON PATCH, deletes go as a
 * DELETE, and the typing and delivery pings go as bare requests. Each call first reads the session
 * token from TokenStore off the main thread, and only ticket creation goes ahead without a token.
 * Multipart bodies pass through send, and every call that returns a Result ends in execute, which
 * turns the HTTP status into a server message or a user-facing error.
 */
package ru.zendevia.app.support

import android.content.Context
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import ru.zendevia.app.data.TokenStore
import ru.zendevia.app.network.Endpoints
import ru.zendevia.app.vpn.NetCheck

/**
 * Multipart-отправка в приём «Ошибки»:
 * /api/support/tickets (новый) и /api/support/my-tickets/:id/reply (ответ вошедшего) —
 * поля category/email/message/androidId + screenshots[], Bearer для аккаунта.
 * Сеть — через Endpoints.install.
 */
object SupportUploads {
    /**
     * Every request in this object shares this client, so the timeouts apply to all of them; the
     * 90-second write timeout gives slow uplinks time to push large multipart screenshot bodies.
     */
    internal val http = Endpoints.install(OkHttpClient.Builder())
        .connectTimeout(15, TimeUnit.SECONDS)
        .writeTimeout(90, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    /**
     * Every screenshot part is sent with this type, so the bytes in PendingShot.jpeg and
     * replyJpegs' list are expected to already be JPEG-encoded.
     */
    private val JPEG = "image/jpeg".toMediaType()

    /** Новое обращение (гость может указать email). */
    suspend fun createTicket(
        context: Context,
        email: String?,
        category: String,
        message: String,
        androidId: String?,
        shots: List<PendingShot>,
    ): Result<UploadResult> = withContext(Dispatchers.IO) {
        // Непройденный вход — это гость: токен опционален, а не причина не отправить обращение.
        val token = runCatching { TokenStore(context).getTokenOnce() }.getOrNull()
        // Category and message are always sent, while the optional fields below are added only
        // when they are non-null, so a null value omits the part instead of sending an empty one.
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("category", category)
            .addFormDataPart("message", message)
        email?.let { body.addFormDataPart("email", it) }
        androidId?.let { body.addFormDataPart("androidId", it) }
        // Screenshots must be added after the text fields; send then attaches the Bearer header
        // only if a token was found.
        addShots(body, shots)
        send("https://app.example/api/support/tickets", token, body.build())
    }

    /** Ответ вошедшего пользователя в чат обращения. */
    suspend fun reply(
        context: Context,
        ticketId: String,
        message: String,
        androidId: String?,
        shots: List<PendingShot>,
    ): Result<UploadResult> {
        // Only the JPEG bytes of each shot are used, so this is the same request as replyJpegs
        // with the bytes unwrapped.
        return replyJpegs(context, ticketId, message, androidId, shots.map { it.jpeg })
    }

    /**
     * Ответ в чат обращения с готовыми JPEG. Без входа — ошибка «Войдите в аккаунт».
     */
    suspend fun replyJpegs(
        context: Context,
        ticketId: String,
        message: String,
        androidId: String?,
        jpegs: List<ByteArray>,
    ): Result<UploadResult> = withContext(Dispatchers.IO) {
        // Unlike createTicket, a missing token, or a TokenStore read that throws, ends the call
        // here with a failed Result and no network request.
        val token = runCatching { TokenStore(context).getTokenOnce() }.getOrNull()
            ?: return@withContext Result.failure(IOException("Войдите в аккаунт"))
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("message", message)
        androidId?.let { body.addFormDataPart("androidId", it) }
        // Parts are numbered from 1, so three images become screenshot-1.jpg, screenshot-2.jpg and
        // screenshot-3.jpg under the repeated field name screenshots.
        jpegs.forEachIndexed { index, jpeg ->
            body.addFormDataPart(
                "screenshots", "screenshot-${index + 1}.jpg",
                jpeg.toRequestBody(JPEG),
            )
        }
        send("https://app.example/api/support/my-tickets/$ticketId/reply", token, body.build())
    }

    /**
     * Сигнал «печатаю» в чат поддержки (my-tickets/:id/typing). Fire-and-forget:
     * без входа ничего не шлём, ошибку глотаем целиком.
     */
    suspend fun typing(context: Context, ticketId: String) {
        withContext(Dispatchers.IO) {
            // Without a token, the coroutine returns quietly and nothing is sent.
            val token = runCatching { TokenStore(context).getTokenOnce() }.getOrNull() ?: return@withContext
            val request = Request.Builder()
                .url("https://app.example/api/support/my-tickets/$ticketId/typing")
                .header("Authorization", "Bearer $token")
                .post(ByteArray(0).toRequestBody(null))
                .build()
            // The response is closed unread to release the connection, and both HTTP errors and IO
            // exceptions are dropped, so callers never learn the outcome.
            runCatching { http.newCall(request).execute().close() }
        }
    }

    /**
     * Отметка доставки: GET my-tickets-unread с токеном вошедшего.
     * Fire-and-forget на свой скоуп: без входа и при ошибке сети ничего не происходит.
     */
    fun markDeliveredAsync(context: Context) {
        // The application context is kept so the launched coroutine holds no reference to a
        // shorter-lived Context such as an Activity.
        val app = context.applicationContext
        // A fresh scope is created on each call and is never cancelled, so the request runs
        // independently of the caller's lifecycle and nothing waits for it.
        CoroutineScope(Dispatchers.IO).launch {
            val token = runCatching { TokenStore(app).getTokenOnce() }.getOrNull() ?: return@launch
            val request = Request.Builder()
                .url("https://app.example/api/support/my-tickets-unread")
                .header("Authorization", "Bearer $token")
                .build()
            runCatching { http.newCall(request).execute().close() }
        }
    }

    /**
     * Правка сообщения. Без messageId правится первое сообщение обращения (first-message),
     * иначе — сообщение чата.
     */
    suspend fun editMessage(
        context: Context,
        ticketId: String,
        messageId: String?,
        message: String,
    ): Result<UploadResult> = withContext(Dispatchers.IO) {
        val token = runCatching { TokenStore(context).getTokenOnce() }.getOrNull()
            ?: return@withContext Result.failure(IOException("Войдите в аккаунт"))
        // For example, messageId "42" targets messages/42, and a null messageId targets
        // first-message.
        val target = messageId?.let { "messages/$it" } ?: "first-message"
        val json = JSONObject().put("message", message).toString()
        val request = Request.Builder()
            .url("https://app.example/api/support/my-tickets/$ticketId/$target")
            .header("Authorization", "Bearer $token")
            .patch(json.toRequestBody("application/json".toMediaType()))
            .build()
        execute(request)
    }

    /**
     * Удаление своего сообщения в чате обращения.
     */
    suspend fun deleteMessage(
        context: Context,
        ticketId: String,
        messageId: String,
    ): Result<UploadResult> = withContext(Dispatchers.IO) {
        val token = runCatching { TokenStore(context).getTokenOnce() }.getOrNull()
            ?: return@withContext Result.failure(IOException("Войдите в аккаунт"))
        val request = Request.Builder()
            .url("https://app.example/api/support/my-tickets/$ticketId/messages/$messageId")
            .header("Authorization", "Bearer $token")
            .delete()
            .build()
        execute(request)
    }

    /**
     * Gives createTicket the same 1-based naming scheme that replyJpegs uses inline.
     */
    private fun addShots(body: MultipartBody.Builder, shots: List<PendingShot>) {
        shots.forEachIndexed { index, shot ->
            body.addFormDataPart(
                "screenshots", "screenshot-${index + 1}.jpg",
                shot.jpeg.toRequestBody(JPEG),
            )
        }
    }

    private fun send(url: String, token: String?, body: MultipartBody): Result<UploadResult> {
        // The header is added only for a non-null token, which lets guests create tickets without
        // authorization.
        val request = Request.Builder().url(url).post(body).apply {
            if (token != null) header("Authorization", "Bearer $token")
        }.build()
        return execute(request)
    }

    /**
     * Only IOException is caught here, so it covers connect failures, timeouts and body-read
     * errors; it is rewrapped as OfflineException with NetCheck's explanation.
     */
    private fun execute(request: Request): Result<UploadResult> = try {
        // The body is read fully inside use so the response is closed on every branch; a missing
        // body becomes an empty string, which messageOf then turns into null.
        http.newCall(request).execute().use { response ->
            val raw = response.body?.string().orEmpty()
            when {
                // Success takes the server's message, falling back to a fixed text, and failures
                // other than 413 and 429 prefer the server's message too.
                response.isSuccessful -> Result.success(UploadResult(messageOf(raw) ?: "Отправлено"))
                response.code == 413 -> Result.failure(IOException("Скриншоты слишком большие для отправки"))
                response.code == 429 -> Result.failure(IOException("Слишком много обращений подряд. Попробуйте через 10 минут"))
                else -> Result.failure(IOException(messageOf(raw) ?: "Не удалось отправить. Попробуйте ещё раз"))
            }
        }
    } catch (_: IOException) {
        // Сбой сети — причину подсказывает NetCheck.
        Result.failure(OfflineException(NetCheck.reasonText()))
    }

    // json.message у ответов сайта бывает строкой, а бывает массивом — берём первый элемент.
    private fun messageOf(raw: String): String? = runCatching {
        // Parsing errors from non-JSON or empty bodies are caught by runCatching and yield null;
        // for {"message":["a","b"]} the result is "a", and a blank first element gives null.
        when (val message = JSONObject(raw).opt("message")) {
            is String -> message
            is JSONArray -> message.optString(0).takeIf { it.isNotBlank() }
            else -> null
        }
    }.getOrNull()
}
