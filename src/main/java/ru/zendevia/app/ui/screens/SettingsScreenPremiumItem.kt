/*
 * Renders the excluded-apps row inside a lazy list item, choosing between an editable navigation
 * card and a locked premium card from the premium flag captured at construction. The invoke
 * function is an extension on LazyItemScope, so callers enter it with with(instance) { invoke() }
 * from inside an item block.
 */
package ru.zendevia.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Apps
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

// Excluded-apps entry: editable for premium users, otherwise shown as a locked card leading to tariffs.
internal class SettingsScreenPremiumItem(
    private val isPremium: Boolean,
    private val draftApps: Set<String>,
    private val onOpenExcludedApps: () -> Unit,
    private val onOpenTariffs: () -> Unit,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        if (isPremium) {
            // The subtitle counts draft selections, so an empty set reads "Не выбрано" and a set
            // of three apps reads "Выбрано: 3".
            val sub = if (draftApps.isEmpty()) "Не выбрано" else "Выбрано: ${draftApps.size}"
            SettingsNavCard(
                icon = { Icon(Icons.Default.Apps, contentDescription = null) },
                title = "Приложения-исключения",
                subtitle = sub,
                hint = "Выбранные приложения работают через ваш обычный интернет, остальные — через VPN.",
                onClick = onOpenExcludedApps,
            )
        } else {
            // The locked variant reuses the hint text as its subtitle and sends its action to the
            // tariffs callback.
            PremiumLockedCard(
                icon = { Icon(Icons.Default.Apps, contentDescription = null) },
                title = "Приложения-исключения",
                subtitle = "Выбранные приложения работают через ваш обычный интернет, остальные — через VPN.",
                onGetPremium = onOpenTariffs,
            )
        }
    }
}
