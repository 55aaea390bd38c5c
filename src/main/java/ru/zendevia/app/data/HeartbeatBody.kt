/*
 * Request body that sends only the device's androidId for a heartbeat.
 */
package ru.zendevia.app.data

data class HeartbeatBody(val androidId: String)
