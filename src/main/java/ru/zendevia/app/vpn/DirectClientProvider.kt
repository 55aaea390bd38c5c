/*
 * Builds an OkHttp client for calls that go straight out instead of through the local tunnel,
 * starting from whatever Endpoints.install sets on the builder.
 */
package ru.zendevia.app.vpn

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

import ru.zendevia.app.network.Endpoints

object DirectClientProvider {
    fun create(): OkHttpClient {
        // Each call returns a new client; the connect, read and whole-call limits are all 4 s and
        // failed connections are not retried, so an unreachable host fails fast.
        return Endpoints.install(
            OkHttpClient.Builder()
        )
        .connectTimeout(4_000, TimeUnit.MILLISECONDS)
        .readTimeout(4_000, TimeUnit.MILLISECONDS)
        .callTimeout(4_000, TimeUnit.MILLISECONDS)
        .retryOnConnectionFailure(false)
        .build()
    }
}
