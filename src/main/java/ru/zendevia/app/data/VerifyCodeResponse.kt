/*
 * Gson-mapped answer to a code check, and to the restore / create-new choice for a deleted
 * account: either a token for an active account, or the deleted account's details with the key
 * that restores it.
 */
package ru.zendevia.app.data

import com.google.gson.annotations.SerializedName

/**
 * [token] is set for an active account; otherwise [deletedAccount] and [restoreToken] describe a
 * deleted one.
 */
data class VerifyCodeResponse(
    @SerializedName("token")          val token: String? = null,
    @SerializedName("deletedAccount") val deletedAccount: DeletedAccountInfo? = null,
    @SerializedName("restoreToken")   val restoreToken: String? = null,
)
