/*
 * Wraps account-related ApiService calls for profile, devices, subscriptions, add-on slots,
 * payments, promo codes, referrals, gifts, unbinding and account deletion, mostly returning Result
 * values instead of throwing. Most methods get an authorization header from bearerToken, which
 * fails without a request when no token is stored. Failures are shaped in three ways: runCatching
 * keeps exceptions as they are, call swaps an HttpException for ServerMessageException when the
 * error JSON has a message, and fetchProfile turns a banned 403 into AccountBannedException after
 * clearing the token. Two public lookups return a fallback value instead of a Result.
 */
package ru.zendevia.app.account

import com.google.gson.JsonParser
import retrofit2.HttpException
import ru.zendevia.app.data.ActivateTrialResponse
import ru.zendevia.app.data.AppVersionResponse
import ru.zendevia.app.data.CancelPreviewResponse
import ru.zendevia.app.data.CancelSubscriptionResponse
import ru.zendevia.app.data.ConfirmCodeBody
import ru.zendevia.app.data.CreatePaymentBody
import ru.zendevia.app.data.GiftActivateResponse
import ru.zendevia.app.data.GiftBody
import ru.zendevia.app.data.PaymentLinkResponse
import ru.zendevia.app.data.PurchaseAddonSlotResponse
import ru.zendevia.app.data.PurchaseSubscriptionBody
import ru.zendevia.app.data.PurchaseSubscriptionResponse
import ru.zendevia.app.data.ReferralInfoResponse
import ru.zendevia.app.data.RenameDeviceBody
import ru.zendevia.app.data.RenewAddonSlotPaymentBody
import ru.zendevia.app.data.SetAutoRenewBody
import ru.zendevia.app.data.TokenStore
import ru.zendevia.app.data.UnbindPeerBody
import ru.zendevia.app.data.UnbindStatusResponse
import ru.zendevia.app.data.UserProfileResponse
import ru.zendevia.app.data.ValidatePromoBody
import ru.zendevia.app.data.ValidatePromoResponse
import ru.zendevia.app.network.ApiService

/**
 * Keeps no state beyond the two injected dependencies, and the token is read again on every call,
 * so a token change applies to the very next request.
 */
class AccountRepository(
    private val api: ApiService,
    private val tokenStore: TokenStore
) {
    /**
     * Throws IllegalStateException when no token is stored; every caller runs it inside
     * runCatching, call or a try, so the throw becomes a failed Result instead of escaping.
     */
    private suspend fun bearerToken(): String =
        "Bearer ${tokenStore.getTokenOnce() ?: throw IllegalStateException("Нужно войти в аккаунт")}"

    suspend fun fetchProfile(): Result<UserProfileResponse> {
        return try {
            val token = bearerToken()
            Result.success(api.getUserProfile(bearerToken = token))
        } catch (e: HttpException) {
            // 403 ACCOUNT_BANNED — пользователь заблокирован. Чистим токен.
            if (e.code() == 403 && e.response()?.errorBody()?.string()?.contains("ACCOUNT_BANNED") == true) {
                // With the token cleared, later bearerToken calls fail until a new token is
                // stored.
                tokenStore.clearToken()
                Result.failure(AccountBannedException())
            } else {
                Result.failure(e)
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Uses runCatching rather than call, so a failure carries the raw HttpException with no server
     * message extracted; cancelAddonSlot behaves the same way.
     */
    suspend fun removeDevice(deviceId: String): Result<Unit> = runCatching {
        val token = bearerToken()
        val response = api.removeDevice(bearerToken = token, deviceId = deviceId)
        // A Retrofit Response with a non-2xx status does not throw on its own, so the status is
        // checked here and turned into an HttpException for runCatching to capture.
        if (!response.isSuccessful) throw HttpException(response)
    }

    suspend fun cancelAddonSlot(slotId: String): Result<Unit> = runCatching {
        val token = bearerToken()
        val response = api.cancelAddonSlot(bearerToken = token, slotId = slotId)
        if (!response.isSuccessful) throw HttpException(response)
    }

    /**
     * This endpoint returns the parsed body directly, so Retrofit itself throws HttpException on a
     * non-2xx status, and runCatching stores it.
     */
    suspend fun purchaseSubscription(period: String): Result<PurchaseSubscriptionResponse> = runCatching {
        val token = bearerToken()
        api.purchaseSubscription(bearerToken = token, body = PurchaseSubscriptionBody(period = period))
    }

    suspend fun purchaseAddonSlot(): Result<PurchaseAddonSlotResponse> = runCatching {
        val token = bearerToken()
        api.purchaseAddonSlot(bearerToken = token)
    }

    /**
     * Тумблер автопродления подписки. Возвращает актуальное значение autoRenew,
     * которое вернул сервер.
     */
    suspend fun setAutoRenew(enabled: Boolean): Result<Boolean> = runCatching {
        val token = bearerToken()
        api.setAutoRenew(bearerToken = token, body = SetAutoRenewBody(autoRenew = enabled)).autoRenew
    }

    /** Отменяет подписку на сервере. */
    suspend fun cancelSubscription(): Result<CancelSubscriptionResponse> = runCatching {
        val token = bearerToken()
        api.cancelSubscription(bearerToken = token)
    }

    /**
     * Проверяет, включены ли платежи. Endpoint публичный — токен не нужен.
     * Если запрос упал — возвращаем true.
     */
    suspend fun fetchPurchasesEnabled(): Boolean = try {
        api.getPublicSettings().purchasesEnabled
    } catch (_: Exception) {
        true
    }

    /**
     * promoCode defaults to null and is passed into the body as it is.
     */
    suspend fun createPayment(period: String, promoCode: String? = null): Result<PaymentLinkResponse> =
        runCatching {
            val token = bearerToken()
            api.createPayment(bearerToken = token, body = CreatePaymentBody(period = period, promoCode = promoCode))
        }

    suspend fun createAddonSlotPayment(): Result<PaymentLinkResponse> = runCatching {
        val token = bearerToken()
        api.createAddonSlotPayment(bearerToken = token)
    }

    /**
     * Прокидывает promoCode + plan на сервер для проверки промокода.
     * Токен передаётся, только если пользователь вошёл в аккаунт.
     */
    suspend fun validatePromo(code: String, plan: String): Result<ValidatePromoResponse> = runCatching {
        // Unlike bearerToken, a missing token gives a null header instead of a failure, so promo
        // validation also works when the user is signed out.
        val token = tokenStore.getTokenOnce()?.let { "Bearer $it" }
        api.validatePromo(bearerToken = token, body = ValidatePromoBody(code = code, plan = plan))
    }

    suspend fun fetchReferralInfo(): Result<ReferralInfoResponse> = runCatching {
        val token = bearerToken()
        api.getReferralInfo(bearerToken = token)
    }

    /**
     * Every failure, including HTTP errors and a missing token is not involved here, collapses to
     * null, so callers cannot tell an outage from any other error.
     */
    suspend fun fetchLatestAppVersion(): AppVersionResponse? {
        return try {
            api.getLatestAppVersion()
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Runs one call. A non-2xx answer whose JSON carries "message" fails with that text as is
     * (ServerMessageException), so the screen shows the server's reason.
     */
    private suspend fun <T> call(block: suspend () -> T): Result<T> = try {
        Result.success(block())
    } catch (e: HttpException) {
        val message = runCatching {
            // Any failure while reading or parsing is caught by runCatching and yields null. For
            // example, {"message":"Slot expired"} gives ServerMessageException("Slot expired"),
            // while an HTML body or JSON without message keeps the original HttpException.
            JsonParser.parseString(e.response()?.errorBody()?.string()).asJsonObject.get("message").asString
        }.getOrNull()
        Result.failure(if (message != null) ServerMessageException(message) else e)
    } catch (e: Exception) {
        Result.failure(e)
    }

    suspend fun renewAddonSlotPayment(slotId: String): Result<PaymentLinkResponse> = call {
        // bearerToken runs inside the block, so a missing token reaches call's generic Exception
        // branch as an IllegalStateException.
        api.renewAddonSlotPayment(bearerToken = bearerToken(), body = RenewAddonSlotPaymentBody(slotId = slotId))
    }

    suspend fun fetchUnbindStatus(): Result<UnbindStatusResponse> = call {
        api.getUnbindStatus(bearerToken = bearerToken())
    }

    suspend fun renameDevice(deviceId: String, name: String): Result<Unit> = call {
        val response = api.renameDevice(bearerToken = bearerToken(), deviceId = deviceId, body = RenameDeviceBody(customName = name))
        // The HttpException thrown here is caught by call, so endpoints that return a Response
        // still get server-message mapping.
        if (!response.isSuccessful) throw HttpException(response)
    }

    suspend fun unbindDevice(deviceId: String): Result<Unit> = call {
        val response = api.unbindDevice(bearerToken = bearerToken(), deviceId = deviceId)
        if (!response.isSuccessful) throw HttpException(response)
    }

    suspend fun unbindPeer(trialIn: Int, peerEmail: String): Result<Unit> = call {
        val response = api.unbindPeer(bearerToken = bearerToken(), body = UnbindPeerBody(trialIn = trialIn, peerEmail = peerEmail))
        if (!response.isSuccessful) throw HttpException(response)
    }

    suspend fun fetchCancelPreview(): Result<CancelPreviewResponse> = call {
        api.getCancelPreview(bearerToken = bearerToken())
    }

    suspend fun sendGift(email: String): Result<GiftActivateResponse> = call {
        api.sendGift(bearerToken = bearerToken(), body = GiftBody(email = email))
    }

    suspend fun activateGift(code: String): Result<GiftActivateResponse> = call {
        api.activateGift(bearerToken = bearerToken(), body = ConfirmCodeBody(code = code))
    }

    /** Keeps HttpException as is: its 401 tells the view model the session has moved. */
    suspend fun activateTrial(): Result<ActivateTrialResponse> = runCatching {
        api.activateReferralTrial(bearerToken = bearerToken())
    }

    /** Сервер отправляет код подтверждения удаления на почту аккаунта. */
    suspend fun requestAccountDeletion(): Result<Unit> = call {
        val response = api.requestAccountDeletion(bearerToken = bearerToken())
        if (!response.isSuccessful) throw HttpException(response)
    }

    /** Удаляет аккаунт по коду из письма; токен после этого больше не действует. */
    suspend fun confirmAccountDeletion(code: String): Result<Unit> = call {
        // Uses the same ConfirmCodeBody as activateGift, carrying the code from the email.
        val response = api.confirmAccountDeletion(bearerToken = bearerToken(), body = ConfirmCodeBody(code = code))
        if (!response.isSuccessful) throw HttpException(response)
    }
}
