package ru.zendevia.app.ui

/*
 * Other names under which fragments call the existing callback classes.
 */

/** The ticket list's back: [PopBackStackAction]. */
internal typealias TicketsListBack = PopBackStackAction

/** The ticket list's row click: [OpenTicketDetailAction]. */
internal typealias TicketsListOpen = OpenTicketDetailAction

/** PremiumScreen's slots as AppNavGraphPremiumRoute fills them: promo input, apply, clear, back, period, auto-renew, cancel. */
internal typealias PremiumRouteRef2 = PromoInputChangeHandler
internal typealias PremiumRouteRef3 = ApplyPromoAction
internal typealias PremiumRouteRef4 = ClearPromoAction
internal typealias PremiumRouteRef5 = PromoBackAction
internal typealias PremiumRouteRef6 = PaymentPeriodSelected
internal typealias PremiumRouteRef7 = IgnoreFlag
internal typealias PremiumRouteRef8 = EmptyAction
