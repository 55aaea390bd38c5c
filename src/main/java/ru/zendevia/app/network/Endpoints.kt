/*
 * The app's API hosts and the routing of its HTTP clients to the host that answers. Every OkHttp
 * client of the app is built through install, which adds one interceptor: requests for an API host
 * go to the host last marked working. When the system property zendevia.api.base names a base URL
 * (the replacement server, e.g. "http://127.0.0.1:PORT/"), every request of the app goes there
 * instead, its original host kept in the X-Original-Host header.
 */
package ru.zendevia.app.network

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient

/**
 * API-хосты приложения и маршрутизация запросов на живой из них.
 */
object Endpoints {
    /** System property naming the base URL that every request is sent to instead. */
    const val BASE_PROPERTY = "zendevia.api.base"

    /** Header that carries the host a rerouted request was meant for. */
    const val ORIGINAL_HOST_HEADER = "X-Original-Host"

    /** The hosts the app's own code sends API calls to, in the order they are tried. */
    private val API_HOSTS = listOf("app-backend.example", "app.example", "service.example")

    /**
     * Packages that always go directly, past the tunnel, before the recommended ones: the app
     * itself, whose own traffic must not loop back into its tunnel.
     */
    private const val OWN_PACKAGE = "ru.zendevia.app"

    /** The host (optionally host:port) that last answered; null until one does. */
    @Volatile
    private var working: String? = null

    private fun base(): HttpUrl? = System.getProperty(BASE_PROPERTY)?.toHttpUrlOrNull()

    /**
     * API hosts to try, the working one first. With the base property set, only its host:port.
     */
    fun apiHosts(): List<String> {
        base()?.let { return listOf("${it.host}:${it.port}") }
        val w = working ?: return API_HOSTS
        return listOf(w) + (API_HOSTS - w)
    }

    /** Remembers the host that answered, so later API requests go to it. */
    fun markWorking(host: String) {
        working = host
    }

    /** Base set of packages that always bypass the tunnel. */
    fun baseExcludedApps(): List<String> = listOf(OWN_PACKAGE)

    /**
     * Adds the routing interceptor to [builder] and returns it for further configuration.
     */
    fun install(builder: OkHttpClient.Builder): OkHttpClient.Builder = builder.addInterceptor { chain ->
        val request = chain.request()
        val target = route(request.url)
        if (target == request.url) {
            chain.proceed(request)
        } else {
            chain.proceed(
                request.newBuilder()
                    .url(target)
                    .header(ORIGINAL_HOST_HEADER, request.url.host)
                    .build()
            )
        }
    }

    /** Where a request for [url] goes: the base for every url, else the working API host. */
    private fun route(url: HttpUrl): HttpUrl {
        base()?.let { return url.newBuilder().scheme(it.scheme).host(it.host).port(it.port).build() }
        val w = working ?: return url
        if (url.host !in API_HOSTS || w == url.host) return url
        val host = w.substringBefore(':')
        val port = w.substringAfter(':', "").toIntOrNull() ?: url.port
        return url.newBuilder().host(host).port(port).build()
    }
}
