/*
 * Supplies the settings list content as a LazyListScope lambda, adding four items in a fixed
 * order: kill switch, Russian-direct marking, auto route, then the premium excluded-apps entry.
 */
package ru.zendevia.app.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState

internal class SettingsScreenItemsBuilder(
    private val isPremium: Boolean,
    private val draftApps: Set<String>,
    private val onOpenExcludedApps: () -> Unit,
    private val onOpenTariffs: () -> Unit,
    private val draftRussianDirect: MutableState<Boolean>,
) : (androidx.compose.foundation.lazy.LazyListScope) -> Unit {
    override fun invoke(lazyColumn: androidx.compose.foundation.lazy.LazyListScope) {
        lazyColumn.item { SettingsScreenKillSwitchCard() }
        lazyColumn.item { SettingsScreenMarkRussianDirectItem(draftRussianDirect) }
        lazyColumn.item { SettingsScreenAutoRouteItem() }
        lazyColumn.item {
            // Built anew each time this item composes, so it carries the current premium flag and
            // draft set.
            with(SettingsScreenPremiumItem(isPremium, draftApps, onOpenExcludedApps, onOpenTariffs)) { invoke() }
        }
    }
}
