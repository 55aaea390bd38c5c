/*
 * Holds the ids, app version and server tier sent with a stats ping; only hwId may be null.
 */
package ru.zendevia.app.data

data class StatsPingBody(
    val androidId: String,
    val hwId: String?,
    val appVersion: String,
    val serverTier: String,
)
