/*
 * Gson model carrying one unread-item count from the server.
 */
package ru.zendevia.app.data

import com.google.gson.annotations.SerializedName

data class UnreadCountResponse(
    @SerializedName("count") val count: Int
)
