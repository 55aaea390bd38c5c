package ru.zendevia.app.ui

/** Addresses of the site's offer pages; they open through the site UriHandler (auto-login). */
internal object OfferUrls {
    /** Условия реферальной программы. */
    const val REFERRAL_POLICY = "https://app-site.example/terms/#referral"
}
