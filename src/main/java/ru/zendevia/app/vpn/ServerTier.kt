/*
 * Two server tiers, FREE and PREMIUM, with no attached data.
 */
package ru.zendevia.app.vpn

enum class ServerTier { FREE, PREMIUM }
