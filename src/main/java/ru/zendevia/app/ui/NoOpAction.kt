/*
 * A shared callback that does nothing when invoked and returns Unit.
 */
package ru.zendevia.app.ui

object NoOpAction : () -> Unit {
    override fun invoke() = Unit
}
