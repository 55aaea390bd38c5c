package ru.zendevia.app.ui

/*
 * The ticket list's callbacks under the names its route gives them.
 */

/** The ticket list's back: [PopBackStackAction]. */
internal typealias TicketsListBack = PopBackStackAction

/** The ticket list's row click: [OpenTicketDetailAction]. */
internal typealias TicketsListOpen = OpenTicketDetailAction
