/*
 * Invoking it sets the shared pendingPremiumAfterLogin flag to true, then opens the login route.
 * Nothing here resets the flag.
 */
package ru.zendevia.app.ui

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController

internal class PremiumGateLogin(
    private val navController: NavHostController,
    private val pendingPremiumAfterLogin: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        pendingPremiumAfterLogin.value = true
        navController.navigate("login")
    }
}
