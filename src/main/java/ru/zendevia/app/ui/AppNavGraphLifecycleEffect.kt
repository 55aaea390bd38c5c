/*
 * Serves as the body of a Compose disposable effect. While the effect is active, every resume of
 * the lifecycle owner refreshes the account profile and retries loading the config. The result it
 * returns unregisters that same observer when the effect is disposed, so observers do not pile up
 * across effect restarts.
 */
package ru.zendevia.app.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import ru.zendevia.app.account.AccountViewModel
import ru.zendevia.app.auth.AuthViewModel

internal class AppNavGraphLifecycleEffect(
    private val lifecycleOwner: LifecycleOwner,
    private val accountViewModel: AccountViewModel,
    private val authViewModel: AuthViewModel
) : (DisposableEffectScope) -> DisposableEffectResult {
    override fun invoke(
        scope: DisposableEffectScope
    ): DisposableEffectResult {
        // Reload the profile and the config every time the owner resumes
        val eventObserver = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                this.accountViewModel.loadProfile()
                this.authViewModel.retryLoadConfig()
            }
        }
        // A newly added observer is brought up to the owner's current state. If the owner is
        // already resumed, ON_RESUME fires at once and a load starts right away.
        this.lifecycleOwner.lifecycle.addObserver(eventObserver)
        // The disposable must hold this exact observer instance, because removeObserver only
        // matches the object that was added.
        return AppNavGraphObserverDisposable(
            lifecycleOwner = this.lifecycleOwner,
            eventObserver = eventObserver
        )
    }
}
