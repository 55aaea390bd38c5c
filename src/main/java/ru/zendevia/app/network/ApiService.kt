/*
 * Declares the backend's HTTP API as Retrofit suspend calls for login, profile, VPN configs,
 * devices, support tickets, subscriptions, payments, promos, referrals, gifts and account
 * deletion. NetworkModule builds the one implementation. Each protected call takes the
 * Authorization value as a parameter, so the caller supplies the token on every request. Calls
 * that return a parsed type throw on a non-2xx status, while calls that return Response<Unit> hand
 * back any status for the caller to check. A nullable token marks an endpoint that also serves
 * guests.
 */
package ru.zendevia.app.network

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Path

import ru.zendevia.app.data.AnnouncementResponse
import ru.zendevia.app.data.ActivateTrialResponse
import ru.zendevia.app.data.AppVersionResponse
import ru.zendevia.app.data.CancelPreviewResponse
import ru.zendevia.app.data.CancelSubscriptionResponse
import ru.zendevia.app.data.ConfirmCodeBody
import ru.zendevia.app.data.CreateAddonSlotPaymentBody
import ru.zendevia.app.data.CreatePaymentBody
import ru.zendevia.app.data.CreateTicketBody
import ru.zendevia.app.data.CreateTicketResponse
import ru.zendevia.app.data.FreeConfigResponse
import ru.zendevia.app.data.GiftActivateResponse
import ru.zendevia.app.data.GiftBody
import ru.zendevia.app.data.HeartbeatBody
import ru.zendevia.app.data.PaymentLinkResponse
import ru.zendevia.app.data.PublicSettingsResponse
import ru.zendevia.app.data.PurchaseAddonSlotResponse
import ru.zendevia.app.data.PurchaseSubscriptionBody
import ru.zendevia.app.data.PurchaseSubscriptionResponse
import ru.zendevia.app.data.ReferralInfoResponse
import ru.zendevia.app.data.RenameDeviceBody
import ru.zendevia.app.data.RenewAddonSlotPaymentBody
import ru.zendevia.app.data.ReplyBody
import ru.zendevia.app.data.RequestCodeBody
import ru.zendevia.app.data.RestoreChoiceBody
import ru.zendevia.app.data.SetAutoRenewBody
import ru.zendevia.app.data.SetAutoRenewResponse
import ru.zendevia.app.data.SimpleMessageResponse
import ru.zendevia.app.data.StatsPingBody
import ru.zendevia.app.data.TicketDetail
import ru.zendevia.app.data.TicketSummary
import ru.zendevia.app.data.UnbindPeerBody
import ru.zendevia.app.data.UnbindStatusResponse
import ru.zendevia.app.data.UnreadCountResponse
import ru.zendevia.app.data.UserProfileResponse
import ru.zendevia.app.data.ValidatePromoBody
import ru.zendevia.app.data.ValidatePromoResponse
import ru.zendevia.app.data.VerifyCodeBody
import ru.zendevia.app.data.VerifyCodeResponse
import ru.zendevia.app.data.VpnConfigResponse
import ru.zendevia.app.data.WebCodeResponse

/**
 * Paths without a leading slash resolve against the base URL in NetworkModule, so changing that
 * URL moves every call here except the version check, which names a full URL.
 */
interface ApiService {
    /**
     * First login step: nothing is parsed from the body, so response.isSuccessful is the only sign
     * that a code was sent; verifyCode follows with that code.
     */
    @POST("api/auth/request-code")
    suspend fun requestCode(@Body body: RequestCodeBody): Response<Unit>

    /**
     * A rejected code arrives as an HttpException rather than as a response object, so callers
     * must catch it.
     */
    @POST("api/auth/verify-code")
    suspend fun verifyCode(@Body body: VerifyCodeBody): VerifyCodeResponse

    /**
     * Удалённый аккаунт: восстановить его или создать новый вместо него. Без Authorization —
     * ключ восстановления из ответа verifyCode заменяет токен; ответ несёт новый токен.
     */
    @POST("api/auth/restore-account")
    suspend fun restoreAccount(@Body body: RestoreChoiceBody): VerifyCodeResponse

    /**
     * This uses the same body, the same response type and the same token-free call as
     * restoreAccount; which path is called is what picks restoring or replacing the account.
     */
    @POST("api/auth/create-new-account")
    suspend fun createNewAccount(@Body body: RestoreChoiceBody): VerifyCodeResponse

    /**
     * Sends no header, so it can be read before anyone signs in.
     */
    @GET("api/public/settings")
    suspend fun getPublicSettings(): PublicSettingsResponse

    /**
     * The bearerToken string is sent verbatim as the header value, so it must already be in the
     * exact form the server accepts; nothing here adds a prefix.
     */
    @GET("api/users/me")
    suspend fun getUserProfile(
        @Header("Authorization") bearerToken: String,
    ): UserProfileResponse

    /**
     * This is the signed-in user's tunnel config, while getFreeConfig asks for one without any
     * token.
     */
    @GET("api/vpn/config")
    suspend fun getVpnConfig(
        @Header("Authorization") bearerToken: String,
    ): VpnConfigResponse

    /**
     * A failed removal does not throw here; the caller has to read the status. deviceId is
     * URL-encoded into the path, so a slash stays inside the segment.
     */
    @DELETE("api/devices/{id}")
    suspend fun removeDevice(
        @Header("Authorization") bearerToken: String,
        @Path("id") deviceId: String,
    ): Response<Unit>

    /**
     * This is a full URL, so Retrofit ignores the base URL for this call alone.
     */
    @GET("https://app-backend.example/app-version.json")
    suspend fun getLatestAppVersion(): AppVersionResponse

    /**
     * Only the status matters, since the body is not parsed; a 401 here reaches the caller as a
     * plain Response rather than as an exception.
     */
    @POST("api/devices/heartbeat")
    suspend fun heartbeat(
        @Header("Authorization") bearerToken: String,
        @Body body: HeartbeatBody,
    ): Response<Unit>

    /**
     * Stats ping while the tunnel is up. A null header is left out, so the ping also goes without
     * a token; a rejected one answers 401 for the caller to see.
     */
    @POST("api/stats/ping")
    suspend fun statsPing(
        @Header("Authorization") bearerToken: String?,
        @Body body: StatsPingBody,
    ): Response<Unit>

    /**
     * Answers with a payment link to open, not with a finished charge; both addon-slot payment
     * calls return the same type.
     */
    @POST("api/payment/create")
    suspend fun createPayment(
        @Header("Authorization") bearerToken: String,
        @Body body: CreatePaymentBody,
    ): PaymentLinkResponse

    /**
     * Guests can file a ticket: with a null token the header is dropped and the ticket goes out
     * without an account.
     */
    @POST("api/support/tickets")
    suspend fun createSupportTicket(
        @Header("Authorization") bearerToken: String?,
        @Body body: CreateTicketBody,
    ): CreateTicketResponse

    /**
     * The JSON body must be a top-level array, which Gson maps straight into the list.
     */
    @GET("api/support/my-tickets")
    suspend fun getMyTickets(
        @Header("Authorization") bearerToken: String,
    ): List<TicketSummary>

    /**
     * ticketId fills the {id} placeholder; the same id is then used for reply and close.
     */
    @GET("api/support/my-tickets/{id}")
    suspend fun getMyTicket(
        @Header("Authorization") bearerToken: String,
        @Path("id") ticketId: String,
    ): TicketDetail

    /**
     * The reply carries the user's token, so the server can only tie it to a ticket that user
     * owns.
     */
    @POST("api/support/my-tickets/{id}/reply")
    suspend fun replyToTicket(
        @Header("Authorization") bearerToken: String,
        @Path("id") ticketId: String,
        @Body body: ReplyBody,
    ): SimpleMessageResponse

    /**
     * The result comes back as a SimpleMessageResponse, and a refusal throws like the other parsed
     * calls.
     */
    @POST("api/support/my-tickets/{id}/close")
    suspend fun closeTicket(
        @Header("Authorization") bearerToken: String,
        @Path("id") ticketId: String,
    ): SimpleMessageResponse

    /** Unread support answers over all of the user's tickets (the menu's dot). */
    @GET("api/support/my-tickets-unread")
    suspend fun getMyTicketsUnread(
        @Header("Authorization") bearerToken: String,
    ): UnreadCountResponse

    // ── Подписка ─────────────────────────────────────────────────────────────────
    @POST("api/users/me/purchase-subscription")
    suspend fun purchaseSubscription(
        @Header("Authorization") bearerToken: String,
        @Body body: PurchaseSubscriptionBody,
    ): PurchaseSubscriptionResponse

    // ── Автоматическое продление ─────────────────────────────────────────────────
    @PATCH("api/users/me/auto-renew")
    suspend fun setAutoRenew(
        @Header("Authorization") bearerToken: String,
        @Body body: SetAutoRenewBody,
    ): SetAutoRenewResponse

    // ── Отмена подписки ──────────────────────────────────────────────────────────
    @POST("api/users/me/cancel-subscription")
    suspend fun cancelSubscription(
        @Header("Authorization") bearerToken: String,
    ): CancelSubscriptionResponse

    // ── Промокоды ────────────────────────────────────────────────────────────────
    @POST("api/promo/validate")
    suspend fun validatePromo(
        @Header("Authorization") bearerToken: String?,
        @Body body: ValidatePromoBody,
    ): ValidatePromoResponse

    // ── Реферальная программа ────────────────────────────────────────────────────
    @GET("api/referral/me")
    suspend fun getReferralInfo(
        @Header("Authorization") bearerToken: String,
    ): ReferralInfoResponse

    /**
     * Sends no header, so this config is available without signing in.
     */
    @GET("api/vpn/free-config")
    suspend fun getFreeConfig(): FreeConfigResponse

    // ── Дополнительный слот устройств ────────────────────────────────────────────
    @POST("api/payment/create-addon-slot")
    suspend fun createAddonSlotPayment(
        @Header("Authorization") bearerToken: String,
        @Body body: CreateAddonSlotPaymentBody = CreateAddonSlotPaymentBody(),
    ): PaymentLinkResponse

    // ── Покупка доп-слота ────────────────────────────────────────────────────────
    @POST("api/users/me/purchase-addon-slot")
    suspend fun purchaseAddonSlot(
        @Header("Authorization") bearerToken: String,
    ): PurchaseAddonSlotResponse

    @DELETE("api/devices/addon-slots/{slotId}")
    suspend fun cancelAddonSlot(
        @Header("Authorization") bearerToken: String,
        @Path("slotId") slotId: String,
    ): Response<Unit>

    /**
     * The message for the home screen. A null header is left out, so a guest gets only a message
     * meant for everyone; a token also reaches a message meant for its user.
     */
    @GET("api/announcement")
    suspend fun getAnnouncement(
        @Header("Authorization") bearerToken: String?,
    ): AnnouncementResponse

    /** Одноразовый код ?lc=, с которым страница сайта открывается уже с входом в аккаунт. */
    @POST("api/auth/web-code")
    suspend fun getWebCode(
        @Header("Authorization") bearerToken: String,
    ): WebCodeResponse

    // ── Продление доп-слота ──────────────────────────────────────────────────────
    @POST("api/payment/renew-addon-slot")
    suspend fun renewAddonSlotPayment(
        @Header("Authorization") bearerToken: String,
        @Body body: RenewAddonSlotPaymentBody,
    ): PaymentLinkResponse

    // ── Устройства: имя, отвязка ─────────────────────────────────────────────────
    @PATCH("api/devices/{id}")
    suspend fun renameDevice(
        @Header("Authorization") bearerToken: String,
        @Path("id") deviceId: String,
        @Body body: RenameDeviceBody,
    ): Response<Unit>

    /**
     * This is read before unbindDevice or unbindPeer, and it needs only the token.
     */
    @GET("api/devices/unbind-status")
    suspend fun getUnbindStatus(
        @Header("Authorization") bearerToken: String,
    ): UnbindStatusResponse

    /**
     * This one picks the device by the id in the path, while unbindPeer names its target in the
     * request body.
     */
    @POST("api/devices/{id}/unbind")
    suspend fun unbindDevice(
        @Header("Authorization") bearerToken: String,
        @Path("id") deviceId: String,
    ): Response<Unit>

    /**
     * This is the body-addressed variant; success is known only from the status.
     */
    @POST("api/devices/unbind-peer")
    suspend fun unbindPeer(
        @Header("Authorization") bearerToken: String,
        @Body body: UnbindPeerBody,
    ): Response<Unit>

    // ── Отмена подписки: что будет потеряно ──────────────────────────────────────
    @GET("api/users/me/cancel-preview")
    suspend fun getCancelPreview(
        @Header("Authorization") bearerToken: String,
    ): CancelPreviewResponse

    // ── Подарки ──────────────────────────────────────────────────────────────────
    @POST("api/gifts/send")
    suspend fun sendGift(
        @Header("Authorization") bearerToken: String,
        @Body body: GiftBody,
    ): GiftActivateResponse

    /**
     * This shares ConfirmCodeBody with confirmAccountDeletion, so both calls send a code in the
     * same shape.
     */
    @POST("api/gifts/activate")
    suspend fun activateGift(
        @Header("Authorization") bearerToken: String,
        @Body body: ConfirmCodeBody,
    ): GiftActivateResponse

    // ── Пробный период по реферальной программе ──────────────────────────────────
    @POST("api/referral/activate-trial")
    suspend fun activateReferralTrial(
        @Header("Authorization") bearerToken: String,
    ): ActivateTrialResponse

    // ── Удаление аккаунта по коду из письма ──────────────────────────────────────
    @POST("api/users/me/delete-request")
    suspend fun requestAccountDeletion(
        @Header("Authorization") bearerToken: String,
    ): Response<Unit>

    /**
     * This must follow requestAccountDeletion, which starts the code flow; the outcome is known
     * only from the returned status.
     */
    @POST("api/users/me/delete-confirm")
    suspend fun confirmAccountDeletion(
        @Header("Authorization") bearerToken: String,
        @Body body: ConfirmCodeBody,
    ): Response<Unit>
}
