package ru.zendevia.app.data

/**
 * Fixed list of servers shipped with the app.
 */
object ServerCatalog {
    /** Free tier. */
    val free = VpnServer(
        id = "ru-free",
        name = "Бесплатный сервер",
        flag = "\uD83C\uDF10",
        domain = "server.example",
        nginxPort = 8444,
        wsPath = "/zendevia-free",
        isFree = true,
        isPremium = false,
    )

    /** Premium tier. */
    val premium = VpnServer(
        id = "ru-premium",
        name = "Основной сервер",
        flag = "\uD83C\uDF10",
        domain = "server.example",
        nginxPort = 443,
        wsPath = "/zendevia",
        isFree = false,
        isPremium = true,
    )

    /** All servers, free one first. */
    val servers: List<VpnServer> = listOf(free, premium)
}
