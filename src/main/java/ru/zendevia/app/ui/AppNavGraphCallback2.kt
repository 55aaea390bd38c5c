/*
 * No-op callback for parameters that require a function but need no action.
 */
package ru.zendevia.app.ui

/** Пустой обработчик. */
private object AppNavGraphCallback2 : () -> Unit {
    override fun invoke() {
    }
}
