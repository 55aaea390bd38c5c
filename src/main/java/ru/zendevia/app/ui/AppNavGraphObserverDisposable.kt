/*
 * Undoes a lifecycle observer registration when a Compose disposable effect ends, by removing the
 * stored observer from the owner's lifecycle.
 */
package ru.zendevia.app.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class AppNavGraphObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val eventObserver: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        this.lifecycleOwner.lifecycle.removeObserver(this.eventObserver)
    }
}
