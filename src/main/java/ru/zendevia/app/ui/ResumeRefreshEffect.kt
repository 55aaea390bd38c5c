/*
 * Supplies a DisposableEffect body whose observer registration is paired with removal on dispose.
 * Both use the same lifecycleOwner and observer instance, so each effect run adds exactly one
 * observer and removes it again.
 */
package ru.zendevia.app.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import ru.zendevia.app.account.AccountViewModel
import ru.zendevia.app.auth.AuthViewModel

/**
 * DisposableEffect-обёртка: на каждый ON_RESUME триггерит перезагрузку профиля и
 * повторную попытку загрузки конфигурации.
 */
class ResumeRefreshEffect(
    private val lifecycleOwner: LifecycleOwner,
    private val accountViewModel: AccountViewModel,
    private val authViewModel: AuthViewModel,
) : (DisposableEffectScope) -> DisposableEffectResult {
    override fun invoke(
        scope: DisposableEffectScope,
    ): DisposableEffectResult {
        // Other lifecycle events are ignored; loadProfile runs before retryLoadConfig on each
        // resume.
        val lifecycleObserver = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                accountViewModel.loadProfile()
                authViewModel.retryLoadConfig()
            }
        }
        // If the lifecycle is already resumed, adding the observer delivers the catch-up events,
        // so the first run also triggers a refresh.
        lifecycleOwner.lifecycle.addObserver(lifecycleObserver)
        // Without removal the observer would outlive the effect and keep calling both view models.
        return scope.onDispose {
            lifecycleOwner.lifecycle.removeObserver(lifecycleObserver)
        }
    }
}
