/*
 * A shared no-argument callback that does nothing when invoked.
 */
package ru.zendevia.app.ui

object NoOpAction : () -> Unit {
    override fun invoke() {}
}
