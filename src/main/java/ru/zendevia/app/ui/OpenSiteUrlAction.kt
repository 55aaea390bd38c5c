/*
 * Adapts openUrl to a single-argument callback bound to one UriHandler.
 */
package ru.zendevia.app.ui

import androidx.compose.ui.platform.UriHandler

internal class OpenSiteUrlAction(
    private val siteUriHandler: UriHandler,
) : (String) -> Unit {
    override fun invoke(url: String) = openUrl(siteUriHandler, url)
}
