/*
 * Reply from the server that carries the auto-renew flag, read from the JSON key autoRenew.
 */
package ru.zendevia.app.data

import com.google.gson.annotations.SerializedName

data class SetAutoRenewResponse(
    @SerializedName("autoRenew") val autoRenew: Boolean,
)
