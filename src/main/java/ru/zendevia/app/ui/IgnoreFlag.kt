/*
 * A (Boolean) -> Unit callback that discards the flag and does nothing.
 */
package ru.zendevia.app.ui

object IgnoreFlag : (Boolean) -> Unit {
    override fun invoke(flag: Boolean) {}
}
