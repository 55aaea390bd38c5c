/*
 * Wraps onAccountGoneAction as a no-argument callback. It passes the State holder rather than its
 * value, so the action reads the account-gone status current at the moment it is invoked.
 */
package ru.zendevia.app.ui

import androidx.compose.runtime.State
import androidx.navigation.NavHostController
import ru.zendevia.app.auth.AccountGone
import ru.zendevia.app.auth.AuthViewModel

internal class AccountGoneAction(
    private val authViewModel: AuthViewModel,
    private val accountGone: State<AccountGone?>,
    private val navController: NavHostController,
) : () -> Unit {
    override fun invoke() = onAccountGoneAction(authViewModel, accountGone, navController)
}

/**
 * Действие диалога «аккаунт удалён / заблокирован»: заблокированному — в поддержку, удалённому —
 * на вход (войти тем же e-mail, чтобы восстановить аккаунт). Затем флаг сбрасывается.
 */
internal fun onAccountGoneAction(
    authViewModel: AuthViewModel,
    accountGone: State<AccountGone?>,
    navController: NavHostController,
) {
    val gone = accountGone.value ?: return
    openInside(navController, if (gone.banned) "support" else "login")
    authViewModel.clearAccountGone()
}
