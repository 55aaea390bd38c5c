/*
 * Tells the server this device is disconnecting, signed with the stored token and sent over the
 * service's direct client.
 */
package ru.zendevia.app.vpn

import android.util.Log

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import ru.zendevia.app.data.TokenStore

suspend fun TokenStore.sendDisconnect(service: ZendeViaVpnService, androidId: String) {
    // If there is no token or reading it fails, nothing is sent.
    val token = runCatching { getTokenOnce() }.getOrNull() ?: return
    val json = "{\"androidId\":\"$androidId\"}"
    val disconnectRequest = Request.Builder()
            .url("https://service.example/api/devices/disconnect")
            .header("Authorization", "Bearer $token")
            .post(json.toRequestBody("application/json".toMediaType()))
            .build()
    // The call blocks the calling thread, and use closes the response; any network error is only
    // logged and never thrown.
    runCatching { service.directClient.newCall(disconnectRequest).execute().use { Log.d("ZendeViaStats", "disconnect ${it.code}") } }.onFailure { Log.d("ZendeViaStats", "disconnect failed: ${it.message}") }
}
