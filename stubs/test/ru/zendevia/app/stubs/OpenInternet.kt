/*
 * Stand-in for the open internet outside the app's backend: the sites NetCheck probes (foreign
 * generate_204 endpoints, Russian sites) answer as they would, and the network switches let a test
 * take the internet, the foreign part of it, or only the app's API server away. A dead site or
 * server closes the connection unanswered, which the app sees as an IOException.
 * (The captive-portal check is no HTTP request: it reads the network capabilities, which a test sets
 * through Robolectric's ShadowNetworkCapabilities.)
 */
package ru.zendevia.app.stubs

/** What the app's network reaches. */
enum class Network {
    /** Everything answers. */
    OPEN,
    /** Only Russian sites answer (an operator blocks the rest, the app's API hosts included). */
    RUSSIAN_ONLY,
    /** Nothing answers. */
    NONE,
}

object OpenInternet {
    /** The app's API hosts, and this server itself (reached directly, e.g. a payment link). */
    private val API_HOSTS = setOf("app-backend.example", "app.example", "service.example", "127.0.0.1", "localhost")

    private fun russian(host: String) = host.endsWith(".ru") || host == "ru" || host == "vk.com" || host.endsWith(".vk.com")

    /**
     * The answer for a request to a host outside the API, a dropped connection when that host is
     * unreachable now, or null to let the API routes answer.
     */
    fun answer(call: Call): Reply? {
        val host = call.host.lowercase()
        val reachable = when (ReplacementServer.network) {
            Network.OPEN -> true
            Network.RUSSIAN_ONLY -> russian(host)
            Network.NONE -> false
        }
        val api = host in API_HOSTS
        if (!reachable || (api && ReplacementServer.serverDown)) return Reply(0, null, ByteArray(0), drop = true)
        if (api) return null
        // Connectivity checks answer 204 with no body; any other page is a small HTML page.
        if (call.path.endsWith("/generate_204")) return noContent()
        return Reply(200, "text/html; charset=utf-8", "<html><body>$host</body></html>".toByteArray())
    }
}
