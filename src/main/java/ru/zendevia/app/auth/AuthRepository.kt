package ru.zendevia.app.auth

import retrofit2.HttpException
import ru.zendevia.app.data.RequestCodeBody
import ru.zendevia.app.data.TokenStore
import ru.zendevia.app.data.VerifyCodeBody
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
        promoCode: String? = null,
        referralCode: String? = null,
    ): Result<Unit> = runCatching {
        val body = VerifyCodeBody(
        email,
        code,

        androidId = androidId,
        promoCode = promoCode,
        referralCode = referralCode,
    )
    
        val response = api.verifyCode(body)
        // The token is saved only if verifyCode returns; any thrown error leaves the store
        // unchanged.
        tokenStore.saveToken(response.token)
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
        }
        return result
    }

    suspend fun logout() {
        tokenStore.clearToken()
    }
}
