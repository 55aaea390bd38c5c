/*
 * Callback that opens the referral section by handing its route to openSection.
 */
package ru.zendevia.app.ui

import androidx.navigation.NavHostController

internal class OpenReferralAction(
    private val navController: NavHostController,
) : () -> Unit {
    override fun invoke() = openSection(navController, "referral")
}
