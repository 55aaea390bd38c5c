/*
 * A second no-op callback with the same empty invoke body as AppNavGraphCallback2.
 */
package ru.zendevia.app.ui

/** Пустой обработчик. */
private object AppNavGraphCallback3 : () -> Unit {
    override fun invoke() {
    }
}
