/*
 * Probes the network with short HTTP requests to explain why a direct connection fails and to find
 * an API host that answers. All probes share one lazily built OkHttp client with 4-second connect,
 * read and whole-call limits and no retries. classifyDirect checks in a fixed order:
 * captive-portal Wi-Fi, then foreign endpoints, then Russian endpoints, then the Wi-Fi transport.
 * reasonText turns that result into a message. init must run first, or the capability checks find
 * no context and report no Wi-Fi.
 */
package ru.zendevia.app.vpn

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import ru.zendevia.app.data.VpnConnectionState
import ru.zendevia.app.network.Endpoints

/**
 * Сетевой пробник. Классификация состояния прямого канала ([classifyDirect]) опирается только на
 * публичные зарубежные/российские ресурсы; [serverReachable] проверяет доступность API-хостов.
 */
object NetCheck {
    /**
     * One limit, in milliseconds, applies to the connect, read and total call time, so a dead URL
     * costs at most about four seconds.
     */
    private const val TIMEOUT_MS = 4000L

    @Volatile
    private var appContext: Context? = null

    // Внешний эталон доступности интернета.
    private val FOREIGN_URLS = listOf(
        "https://www.gstatic.com/generate_204",
        "https://cp.cloudflare.com/generate_204",
    )

    // Хоть кто-то из «нашего рунета» живой при мёртвом зарубежном — значит не полное отсутствие интернета.
    private val RUSSIAN_URLS = listOf(
        "https://ya.ru",
        "https://vk.com",
    )

    private val client: OkHttpClient by lazy {
        Endpoints.install(OkHttpClient.Builder())
            .connectTimeout(TIMEOUT_MS, TimeUnit.MILLISECONDS)
            .readTimeout(TIMEOUT_MS, TimeUnit.MILLISECONDS)
            .callTimeout(TIMEOUT_MS, TimeUnit.MILLISECONDS)
            .retryOnConnectionFailure(false)
            .build()
    }

    /** Инициализация application-контекстом — только для чтения транспорта/статуса сети (getNetworkCapabilities). */
    fun init(context: Context) {
        // Only the first call stores a context, and later calls keep it. Storing the application
        // context avoids holding a shorter-lived one.
        if (appContext == null) appContext = context.applicationContext
    }

    /**
     * An exception from the system service lookup gives null, the same as having no context or no
     * active network.
     */
    private fun defaultCaps(): NetworkCapabilities? = runCatching {
        val cm = appContext?.getSystemService(ConnectivityManager::class.java)
        cm?.activeNetwork?.let { cm.getNetworkCapabilities(it) }
    }.getOrNull()

    private fun onWifi(caps: NetworkCapabilities?) = caps?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true

    /**
     * true → дефолтная сеть — Wi-Fi с признаком CAPTIVE_PORTAL: это «логин/хотспот» (нужен веб-вход).
     */
    fun wifiNeedsLogin(): Boolean {
        val caps = defaultCaps() ?: return false
        return onWifi(caps) &&
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL)
    }

    /**
     * Returns true as soon as one URL completes with any HTTP response, even an error status. Only
     * exceptions such as timeouts count as failure, and any stops at the first success.
     */
    fun probe(client: OkHttpClient, urls: List<String>): Boolean = urls.any { url ->
        runCatching {
            client.newCall(Request.Builder().url(url).build()).execute().use { }
        }.isSuccess
    }

    // Перебираем API-хосты; первый живой запоминаем (markWorking).
    fun serverReachable(): Boolean {
        // Hosts are tried in the order apiHosts returns them. With four seconds each, three dead
        // hosts take about twelve seconds before false.
        Endpoints.apiHosts().forEach { host ->
            if (probe(client, listOf("https://$host/api/public/settings"))) { Endpoints.markWorking(host); return true }
        }
        return false
    }

    /** Классификация прямого канала. Канал живой → SERVER_UNAVAILABLE. */
    fun classifyDirect(): VpnConnectionState {
        // The captive-portal check comes first, so a login hotspot is reported even if the probes
        // get some response. A working foreign probe means the internet works, so the server is
        // blamed.
        return when {
            wifiNeedsLogin()   -> VpnConnectionState.WIFI_LOGIN_REQUIRED
            probe(client, FOREIGN_URLS) -> VpnConnectionState.SERVER_UNAVAILABLE
            // Russian sites answering while foreign ones fail means the network is restricted, not
            // down.
            probe(client, RUSSIAN_URLS) -> VpnConnectionState.LIMITED_INTERNET
            onWifi(defaultCaps())        -> VpnConnectionState.WIFI_NO_INTERNET
            else                -> VpnConnectionState.NO_INTERNET
        }
    }

    /** Короткая человеческая причина того, почему канал недоступен. Сам делает прямую классификацию. */
    fun reasonText(): String = when (runCatching { classifyDirect() }.getOrNull()) {
        // A classification that throws gives null and falls to else, as does SERVER_UNAVAILABLE.
        VpnConnectionState.WIFI_LOGIN_REQUIRED -> "Wi-Fi требует входа"
        VpnConnectionState.WIFI_NO_INTERNET -> "Wi-Fi без интернета"
        VpnConnectionState.NO_INTERNET -> "Нет подключения к интернету"
        VpnConnectionState.LIMITED_INTERNET -> "Интернет ограничен оператором"
        else -> "Сервер недоступен, попробуйте позже"
    }
}
