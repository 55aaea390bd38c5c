/*
 * Request body holding the single auto-renew flag the client wants set.
 */
package ru.zendevia.app.data

data class SetAutoRenewBody(val autoRenew: Boolean)
