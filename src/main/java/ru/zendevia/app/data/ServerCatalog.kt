package ru.zendevia.app.data

/**
 * Fixed list of servers shipped with the app.
 */
object ServerCatalog {
    /** Free tier. */
    val free = VpnServer(
        id = "ru-free",
        countryName = "Бесплатный сервер",
        countryFlagEmoji = "\uD83C\uDF10",
        host = "server.example",
        port = 8444,
        wsPath = "/zendevia-free",
        isFree = true,
        isPremiumOnly = false,
    )

    /** Premium tier. */
    val premium = VpnServer(
        id = "ru-premium",
        countryName = "Основной сервер",
        countryFlagEmoji = "\uD83C\uDF10",
        host = "server.example",
        port = 443,
        wsPath = "/zendevia",
        isFree = false,
        isPremiumOnly = true,
    )

    /** All servers, free one first. */
    val servers: List<VpnServer> = listOf(free, premium)
}
