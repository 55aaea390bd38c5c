/*
 * Function object that passes a given URL, with the site UriHandler, to openUrl.
 */
package ru.zendevia.app.ui

import androidx.compose.ui.platform.UriHandler

internal class SupportOpenUrl(private val siteUriHandler: UriHandler) : (String) -> Unit {
    override fun invoke(url: String) {
        openUrl(siteUriHandler, url)
    }
}
