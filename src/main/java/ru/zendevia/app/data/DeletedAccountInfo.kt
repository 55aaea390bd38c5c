/*
 * Gson-mapped details of a deleted account: when it was deleted, the deadline to restore it, and
 * counts of bank days, trial days, friends and tickets.
 */
package ru.zendevia.app.data

import com.google.gson.annotations.SerializedName

/**
 * Both dates stay raw strings, unparsed here.
 */
data class DeletedAccountInfo(
    @SerializedName("deletedAt")    val deletedAt: String,
    @SerializedName("restoreUntil") val restoreUntil: String,
    @SerializedName("bankDays")     val bankDays: Int = 0,
    @SerializedName("trialDays")    val trialDays: Int = 0,   // дни пробного периода
    @SerializedName("friends")      val friends: Int = 0,
    @SerializedName("tickets")      val tickets: Int = 0
)
