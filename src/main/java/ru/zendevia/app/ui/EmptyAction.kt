/*
 * A function object that does nothing, for callbacks typed () -> Unit.
 */
package ru.zendevia.app.ui

/** Пустое действие. */
internal object EmptyAction : () -> Unit {
    override fun invoke() = Unit
}
