/*
 * Builds the one shared OkHttp client and a lazily created Retrofit implementation of ApiService
 * that parses JSON with Gson. The client goes through Endpoints.install first, then gets logging
 * and 15-second connect and read timeouts.
 */
package ru.zendevia.app.network

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

import ru.zendevia.app.BuildConfig

object NetworkModule {
    /**
     * Retrofit rejects a base URL whose path does not end in a slash, and the relative endpoint
     * paths resolve against it.
     */
    private const val BASE_URL = "https://app-backend.example/"

    /**
     * Bodies carry login codes and personal data, so only a debug build logs them.
     */
    private val loggingInterceptor = HttpLoggingInterceptor().apply {
        level = if (BuildConfig.DEBUG) HttpLoggingInterceptor.Level.BODY else HttpLoggingInterceptor.Level.NONE
        // Keep bearer tokens out of the logs
        redactHeader("Authorization")
    }

    /**
     * Interceptors run in the order they are added, so any interceptor Endpoints.install registers
     * sees each request before logging does.
     */
    private val okHttpClient = Endpoints.install(OkHttpClient.Builder())
        .addInterceptor(loggingInterceptor)
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    /**
     * Built on first access and shared after that.
     */
    val api: ApiService by lazy {
        Retrofit.Builder()
            .baseUrl(BASE_URL)
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiService::class.java)
    }
}
