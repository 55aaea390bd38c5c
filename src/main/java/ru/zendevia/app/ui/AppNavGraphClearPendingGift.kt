/*
 * Clears the pending gift code in shared Compose state by setting it to null, so its readers
 * recompose.
 */
package ru.zendevia.app.ui

import androidx.compose.runtime.MutableState

private class AppNavGraphClearPendingGift(
    private val pendingGift: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        this.pendingGift.value = null
    }
}
