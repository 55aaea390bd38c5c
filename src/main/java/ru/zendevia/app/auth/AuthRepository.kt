package ru.zendevia.app.auth

import com.google.gson.JsonParser
import retrofit2.HttpException
import ru.zendevia.app.data.RequestCodeBody
import ru.zendevia.app.data.RestoreChoiceBody
import ru.zendevia.app.data.TokenStore
import ru.zendevia.app.data.VerifyCodeBody
import ru.zendevia.app.data.VerifyCodeResponse
import ru.zendevia.app.data.VpnConfigResponse
import ru.zendevia.app.network.ApiService

class AuthRepository(
    private val api: ApiService,
    private val tokenStore: TokenStore,
) {

    suspend fun hasStoredToken(): Boolean = tokenStore.getTokenOnce() != null

    suspend fun requestCode(email: String): Result<Unit> = runCatching {
        val response = api.requestCode(RequestCodeBody(email))
        // A non-2xx reply is thrown so that runCatching reports it as a failed Result.
        if (!response.isSuccessful) {
            throw HttpException(response)
        }
    }
    suspend fun verifyCode(
        email: String,
        code: String,

        androidId: String? = null,
        label: String? = null,
        referralCode: String? = null,
    ): Result<LoginOutcome> = runCatching {
        val body = VerifyCodeBody(
        email,
        code,

        androidId = androidId,
        label = label,
        referralCode = referralCode,
    )
    
        val response = api.verifyCode(body)
        // A deleted account comes back without a token: the caller offers to restore it.
        val deleted = response.deletedAccount
        if (response.token == null && deleted != null && response.restoreToken != null) {
            return@runCatching LoginOutcome.Deleted(deleted, response.restoreToken)
        }
        // The token is saved only if verifyCode returns; any thrown error leaves the store
        // unchanged.
        saveToken(response)
        LoginOutcome.LoggedIn
    }

    /** Восстановить удалённый аккаунт по ключу из [LoginOutcome.Deleted]. */
    suspend fun restoreAccount(restoreToken: String, androidId: String?, label: String?): Result<Unit> = runCatching {
        saveToken(api.restoreAccount(RestoreChoiceBody(restoreToken, androidId, label)))
    }

    /** Вместо удалённого аккаунта создать новый на тот же e-mail. */
    suspend fun createNewAccount(restoreToken: String, androidId: String?, label: String?): Result<Unit> = runCatching {
        saveToken(api.createNewAccount(RestoreChoiceBody(restoreToken, androidId, label)))
    }

    private suspend fun saveToken(response: VerifyCodeResponse) {
        tokenStore.saveToken(response.token ?: error("Сервер не выдал токен"))
    }

    suspend fun fetchVpnConfig(): Result<VpnConfigResponse> {
        // Any failure, including a missing token, becomes a failed Result. Only HTTP 401 clears
        // the token; other errors keep it.
        val result = runCatching {
            val raw = tokenStore.getTokenOnce()
                ?: error("Нет сохранённого токена")
            api.getVpnConfig("Bearer $raw")
        }
        // A rejected token is dropped so the user has to log in again
        result.exceptionOrNull()?.let { e ->
            if (e is HttpException && e.code() == 401) {
                tokenStore.clearToken()
            }
            // A deleted or banned account also drops the token and is reported as such.
            if (e is HttpException) {
                val gone = accountGoneOf(e) ?: return result
                tokenStore.clearToken()
                return Result.failure(gone)
            }
        }
        return result
    }

    /**
     * The answer for a deleted or banned account: 403 / 410 with a JSON body
     * {"error": "ACCOUNT_BANNED" | "ACCOUNT_DELETED", "email", "restoreUntil" (ms epoch)}.
     */
    private fun accountGoneOf(e: HttpException): AccountGoneException? {
        val body = runCatching {
            JsonParser.parseString(e.response()?.errorBody()?.string()).asJsonObject
        }.getOrNull() ?: return null
        val banned = when (body.get("error")?.takeUnless { it.isJsonNull }?.asString) {
            "ACCOUNT_BANNED" -> true
            "ACCOUNT_DELETED" -> false
            else -> return null
        }
        return AccountGoneException(
            banned = banned,
            email = body.get("email")?.takeUnless { it.isJsonNull }?.asString,
            restoreUntilMillis = body.get("restoreUntil")?.takeUnless { it.isJsonNull }?.asLong,
        )
    }

    suspend fun logout() {
        tokenStore.clearToken()
    }
}
