/*
 * Describes the auth screen's states as a closed set: loading, logged out with an optional
 * message, or logged in with account details.
 */
package ru.zendevia.app.auth

import ru.zendevia.app.data.SubscriptionStatus

sealed class AuthUiState {
    object Loading : AuthUiState()

    /**
     * The message defaults to null, so LoggedOut() carries no text.
     */
    data class LoggedOut(
        val message: String? = null,
    ) : AuthUiState()

    data class LoggedIn(
        val vlessUuid: String,
        val subscription: SubscriptionStatus,
        /** Фон для альфа-тестировщиков на главном экране. */
        val alphaBackground: Boolean,
    ) : AuthUiState()
}
