/*
 * Builds an OkHttp client whose traffic goes through the SOCKS proxy on local port 10808, so
 * requests travel inside the tunnel. It uses the same timeouts and no-retry setting as the direct
 * client.
 */
package ru.zendevia.app.vpn

import java.net.InetSocketAddress
import java.net.Proxy
import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

object TunnelClientProvider {
    fun create(): OkHttpClient {
        // If nothing listens on that loopback port, connections fail within the 4 s limit.
        return OkHttpClient.Builder()
        .proxy(Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", 10808)))
        .connectTimeout(4_000, TimeUnit.MILLISECONDS)
        .readTimeout(4_000, TimeUnit.MILLISECONDS)
        .callTimeout(4_000, TimeUnit.MILLISECONDS)
        .retryOnConnectionFailure(false)
        .build()
    }
}
