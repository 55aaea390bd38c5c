/*
 * Builds the lazy list body with one row and an inset divider for each visible app, reading
 * selection from the shared state and toggling it there.
 */
package ru.zendevia.app.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.zendevia.app.data.InstalledApp

internal class ExcludedAppsListContent(
    private val visible: List<InstalledApp>,
    private val selection: MutableState<Set<String>>,
) : (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
        // packageName keys the items, so duplicate package names in visible fail, and rows keep
        // their identity when the list reorders.
        lazyColumn.items(visible, key = { it.packageName }) { app ->
            val selected = app.locked || app.packageName in selection.value
            AppRow(
                app = app,
                selected = selected,
                onClick = {
                    if (!app.locked) {
                        toggle(selection, app.packageName)
                    }
                }
            )
            HorizontalDivider(
                modifier = Modifier.padding(start = 72.dp),
                color = MaterialTheme.colorScheme.outlineVariant
            )
        }
    }
}
