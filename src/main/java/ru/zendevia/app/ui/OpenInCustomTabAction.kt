package ru.zendevia.app.ui

import android.content.Context

/**
 * Open URL in a Custom Tab.
 */
class OpenInCustomTabAction(private val context: Context) : (String) -> Unit {
    override fun invoke(url: String) {
        // Captures the context once so callers can pass a URL-only callback.
        openInCustomTab(context, url)
    }
}
