/*
 * Supplies the settings list content as a LazyListScope lambda, adding four items in a fixed
 * order: kill switch, Russian-direct marking, auto route, then the premium excluded-apps entry.
 */
package ru.zendevia.app.ui.screens

import androidx.compose.foundation.lazy.LazyListScope

internal class SettingsScreenItemsBuilder(
    private val isPremium: Boolean,
    private val draftApps: Set<String>,
    private val onOpenExcludedApps: () -> Unit,
    private val onOpenTariffs: () -> Unit,
) : (androidx.compose.foundation.lazy.LazyListScope) -> Unit {
    override fun invoke(lazyColumn: androidx.compose.foundation.lazy.LazyListScope) {
        lazyColumn.item { SettingsScreenKillSwitchCard() }
        lazyColumn.item { SettingsScreenMarkRussianDirectItem() }
        lazyColumn.item { SettingsScreenAutoRouteItem() }
        lazyColumn.item {
            // Built anew each time this item composes, so it carries the current premium flag and
            // draft set.
            with(SettingsScreenPremiumItem(isPremium, draftApps, onOpenExcludedApps, onOpenTariffs)) { invoke() }
        }
    }
}
