/*
 * Function object that passes a fixed terms URL to openUrl through the given UriHandler.
 */
package ru.zendevia.app.ui

import androidx.compose.ui.platform.UriHandler

class ReferralTermsLink(private val siteUriHandler: UriHandler) : () -> Unit {
    override fun invoke() {
        openUrl(siteUriHandler, "https://vpn-service.example/terms/#referral")
    }
}
