/*
 * Represents a login result as a closed set of cases.
 */
package ru.zendevia.app.auth

import ru.zendevia.app.data.DeletedAccountInfo

/**
 * Sealed, so a when over it needs no else branch.
 */
sealed class LoginOutcome {
    /** Обычный вход — аккаунт активен. */
    object LoggedIn : LoginOutcome()

    /**
     * Вход отклонён: аккаунт помечен удалённым.
     *
     * [restoreToken] — ключ восстановления аккаунта.
     */
    data class Deleted(val info: DeletedAccountInfo, val restoreToken: String) : LoginOutcome()
}
