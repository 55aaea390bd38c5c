/*
 * Wraps the announcement reply; announcement is null when the server sends none.
 */
package ru.zendevia.app.data

import com.google.gson.annotations.SerializedName

data class AnnouncementResponse(
    @SerializedName("announcement") val announcement: AnnouncementDto?
)
