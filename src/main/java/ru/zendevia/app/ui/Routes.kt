/*
 * Holds the route strings that AppNavGraphContent registers and that screens navigate to.
 */
package ru.zendevia.app.ui

internal object Routes {
    const val HOME = "home"
    const val SERVER_CHOICE = "server_choice"
    const val PREMIUM_GATE = "premium_gate"
    const val PREMIUM = "premium"
    const val MY_SUBSCRIPTION = "my_subscription"
    const val REFERRAL = "referral"
    const val LOGIN = "login"
    const val FAQ = "faq"
    const val SUPPORT = "support"
    const val TICKETS = "tickets"
    /**
     * The name inside the braces must match the navArgument name "ticketId" in AppNavGraphContent.
     */
    const val TICKET_DETAIL = "ticket_detail/{ticketId}"
}
