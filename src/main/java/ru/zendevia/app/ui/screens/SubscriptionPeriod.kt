/*
 * Defines the two subscription periods, each pairing an apiValue string with a price label and an
 * optional note, which is null for MONTHLY.
 */
package ru.zendevia.app.ui.screens

enum class SubscriptionPeriod(
    val apiValue: String,
    val label: String,
    val note: String?,
) {
    MONTHLY(
        apiValue = "MONTHLY",
        label = "333 ₽ / месяц",
        note = null,
    ),
    YEARLY(
        apiValue = "YEARLY",
        label = "166 ₽ / месяц",
        note = "1990 ₽ раз в год — экономия 50%",
    ),
}
