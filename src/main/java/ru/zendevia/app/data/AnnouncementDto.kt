package ru.zendevia.app.data

import com.google.gson.annotations.SerializedName

/**
 * Сообщение с сервера. Поля действия ([actionType], [actionLabel], [actionUrl])
 * необязательны.
 */
data class AnnouncementDto(
    @SerializedName("id") val id: String,
    @SerializedName("text") val text: String,
    @SerializedName("level") val level: String,
    @SerializedName("actionType") val actionType: String?,
    @SerializedName("actionLabel") val actionLabel: String?,
    @SerializedName("actionUrl") val actionUrl: String?
)
