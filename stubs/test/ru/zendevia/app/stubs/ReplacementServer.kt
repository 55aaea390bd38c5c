/*
 * Stand-in for the app's backend (the API hosts the app calls through Retrofit and raw OkHttp) and,
 * through OpenInternet.kt, for the outside sites NetCheck probes. A JDK HttpServer on 127.0.0.1 with
 * an ephemeral port; the app reaches it because network.Endpoints sends every request to the base
 * named by the system property zendevia.api.base, keeping the original host in X-Original-Host.
 * State lives in BackendState; every answer is computed from it. One instance per JVM (per
 * Robolectric sandbox); reset() gives a fresh state between tests.
 */
package ru.zendevia.app.stubs

import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.Executors
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartReader
import okio.Buffer

/** One received request. [params] are the `{...}` path segments of the matched route. */
class Call(
    val method: String,
    val path: String,
    val host: String,
    val headers: Map<String, String>,
    val body: ByteArray,
    val query: Map<String, String>,
) {
    var params: List<String> = emptyList()

    /** A multipart form part: text field when [fileName] is null. */
    class Part(val name: String, val fileName: String?, val contentType: String?, val bytes: ByteArray)

    private val contentType = headers["content-type"].orEmpty()

    val parts: List<Part> by lazy {
        val boundary = contentType.toMediaTypeOrNull()?.parameter("boundary") ?: return@lazy emptyList()
        val out = mutableListOf<Part>()
        MultipartReader(Buffer().write(body), boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                val cd = part.headers["Content-Disposition"].orEmpty()
                val name = Regex("name=\"([^\"]*)\"").find(cd)?.groupValues?.get(1).orEmpty()
                val file = Regex("filename=\"([^\"]*)\"").find(cd)?.groupValues?.get(1)
                out += Part(name, file, part.headers["Content-Type"], part.body.readByteArray())
            }
        }
        out
    }

    val json: JsonObject by lazy {
        if (contentType.startsWith("multipart/")) JsonObject()
        else runCatching { JsonParser.parseString(String(body)).asJsonObject }.getOrElse { JsonObject() }
    }

    /** A text field of the JSON body or of the multipart form. */
    fun field(name: String): String? {
        parts.firstOrNull { it.name == name && it.fileName == null }?.let { return String(it.bytes) }
        return json.get(name)?.takeUnless { it.isJsonNull }?.let { if (it.isJsonPrimitive) it.asString else it.toString() }
    }

    fun bool(name: String): Boolean? = json.get(name)?.takeUnless { it.isJsonNull }?.asBoolean

    /** The token of `Authorization: Bearer <token>`, if any. */
    val bearer: String? get() = headers["authorization"]?.removePrefix("Bearer ")?.trim()?.takeIf { it.isNotEmpty() }
}

/** An answer; [drop] closes the connection without one (a dead server or network). */
class Reply(val status: Int, val contentType: String?, val body: ByteArray, val drop: Boolean = false)

/** Thrown by handlers to answer at once (401, 403, 404, ...). */
class Fail(val reply: Reply) : Exception()

private val gson = GsonBuilder().serializeNulls().create()

/** A JSON answer built from key/value pairs (maps, lists, numbers, strings, nulls). */
fun json(status: Int = 200, vararg pairs: Pair<String, Any?>): Reply = jsonOf(status, mapOf(*pairs))

fun jsonOf(status: Int, value: Any?): Reply =
    Reply(status, "application/json; charset=utf-8", gson.toJson(value).toByteArray())

/** An error answer `{"message": ..., "error": ...}`. */
fun fail(status: Int, message: String, error: String? = null): Nothing =
    throw Fail(json(status, "message" to message, "error" to error))

fun noContent() = Reply(204, null, ByteArray(0))

/** Routes registered by the *Api files. */
class Router {
    private class Route(val method: String, val pattern: Regex, val handler: (Call) -> Reply)
    private val routes = mutableListOf<Route>()

    /** Registers [handler] for [method] and a path like "api/devices/{id}". */
    fun on(method: String, path: String, handler: (Call) -> Reply) {
        val regex = Regex("/" + path.split('/').joinToString("/") { if (it.startsWith("{")) "([^/]+)" else Regex.escape(it) })
        routes += Route(method, regex, handler)
    }

    fun dispatch(call: Call): Reply {
        val matching = routes.filter { it.pattern.matches(call.path) }
        val route = matching.firstOrNull { it.method == call.method }
            ?: return if (matching.isEmpty()) json(404, "message" to "Не найдено") else json(405, "message" to "Метод не поддерживается")
        call.params = route.pattern.matchEntire(call.path)!!.groupValues.drop(1)
        return try {
            synchronized(ReplacementServer) { route.handler(call) }
        } catch (f: Fail) {
            f.reply
        }
    }
}

object ReplacementServer {
    private var server: HttpServer? = null
    private val router = Router().apply {
        accountRoutes()
        supportRoutes()
        billingRoutes()
    }

    /** The in-memory database; replaced by [reset]. */
    @Volatile
    var state = BackendState()
        private set

    /** The internet as the app sees it; see OpenInternet.kt. */
    @Volatile
    var network = Network.OPEN

    /** True: the API hosts don't answer while the rest of the internet does. */
    @Volatile
    var serverDown = false

    val port: Int get() = server?.address?.port ?: error("server not started")

    /** The base URL that zendevia.api.base names, e.g. http://127.0.0.1:41234/ */
    val baseUrl: String get() = "http://127.0.0.1:$port/"

    /** Starts the server once, if not yet started, and points the app at it. Returns [baseUrl]. */
    @Synchronized
    fun start(): String {
        if (server == null) {
            server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
                executor = Executors.newCachedThreadPool { r -> Thread(r, "replacement-server").apply { isDaemon = true } }
                createContext("/") { ex -> handle(ex) }
                start()
            }
            println("[replacement-server] listening on $baseUrl")
        }
        System.setProperty("zendevia.api.base", baseUrl)
        return baseUrl
    }

    /** Forgets everything: fresh state, open network, server up, no e-mail sent. */
    @Synchronized
    fun reset() {
        state = BackendState()
        network = Network.OPEN
        serverDown = false
        MailDelivery.clear()
    }

    /** The last code e-mailed to [email] (the e-mail delivery stand-in), or null. */
    fun lastCode(email: String): String? = MailDelivery.lastCode(email)

    /** The live user with this e-mail; test code may change it (e.g. set it paid). */
    fun user(email: String): UserRecord? = synchronized(this) { state.userByEmail(email) }

    /** Administrator actions for tests. */
    val admin = AdminHooks

    private fun handle(ex: HttpExchange) {
        val reply = try {
            val headers = ex.requestHeaders.entries.associate { it.key.lowercase() to it.value.first() }
            val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
                URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
            }
            val host = headers["x-original-host"] ?: "127.0.0.1"
            val call = Call(ex.requestMethod, ex.requestURI.path, host, headers, ex.requestBody.readBytes(), query)
            OpenInternet.answer(call) ?: router.dispatch(call)
        } catch (e: Exception) {
            e.printStackTrace()
            json(500, "message" to "Внутренняя ошибка: ${e.message}")
        }
        if (reply.drop) {
            ex.close()
            return
        }
        reply.contentType?.let { ex.responseHeaders.set("Content-Type", it) }
        ex.sendResponseHeaders(reply.status, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
        if (reply.body.isNotEmpty()) ex.responseBody.use { it.write(reply.body) }
        ex.close()
    }
}

/** Builds a JSON array answer from a list. */
fun jsonList(items: List<Any?>): Reply = jsonOf(200, items)
