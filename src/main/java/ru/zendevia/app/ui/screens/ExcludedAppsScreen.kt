/*
 * Picks the apps that bypass the VPN. The list comes from InstalledApps.load: the apps selected
 * when the screen opened first, then recommended ones, then by name. Apps that always go direct
 * are shown ticked and can't be changed. "Готово" hands the selection to onSelectionChanged; leaving with
 * unsaved changes asks whether to keep them.
 */
package ru.zendevia.app.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Android
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import ru.zendevia.app.data.InstalledApp
import ru.zendevia.app.data.InstalledApps

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ExcludedAppsScreen(
    current: Set<String>,
    onSelectionChanged: (Set<String>) -> Unit,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    val query = remember { ExcludedAppsQueryInitializer() }
    val showLeaveDialog = remember { ExcludedAppsLeaveDialogInitializer() }
    // Holds the selection in local state and only reads the caller's set; changes leave the screen
    // through the actions that are handed onSelectionChanged.
    val selection = remember { mutableStateOf(current) }
    // The comparator gets this snapshot, never the live selection, so ticking or unticking a row
    // cannot move it in the list during the visit.
    val selectedAtOpen = remember { current }
    // Null means still loading. produceState has no keys, so InstalledApps.load runs once each
    // time the screen enters composition.
    val apps by produceState<List<InstalledApp>?>(null) { value = InstalledApps.load(context) }
    // Recomputed against the caller's current on every recomposition. Example: current {a}, tick b
    // gives {a, b} and true; untick b gives {a} and false again.
    val hasChanges = selection.value != current

    // System back takes the same path as the toolbar arrow, with the flag from this composition.
    BackHandler { tryLeave(hasChanges, onBack, showLeaveDialog) }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Приложения-исключения") },
                navigationIcon = { BackIconContent(hasChanges, onBack, showLeaveDialog)() },
                actions = {
                    TextButton(onClick = SaveSelectionAction(onSelectionChanged, selection), enabled = hasChanges) {
                        // Enabled only while hasChanges is true, so saving an unchanged selection
                        // cannot happen from here.
                        Text("Готово")
                    }
                },
            )
        },
    ) { padding ->
        Column(modifier = Modifier.padding(padding).fillMaxSize()) {
            OutlinedTextField(
                value = query.value,
                onValueChange = QueryChangeAction(query),
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                placeholder = { Text("Поиск приложения") },
                leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
                trailingIcon = if (query.value.isNotEmpty()) { { ClearQueryIconContent(query)() } } else null,
                singleLine = true,
            )
            // Copied to a local val because apps is a delegated property, which Kotlin cannot
            // smart-cast after the null check.
            val list = apps
            if (list == null) {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
            } else {
                // Filtered and sorted again on each recomposition. The query is trimmed, and an
                // empty query keeps every app, since contains("") is true; " ma " matches "Maps",
                // ignoring case.
                val visible = list
                    .filter { it.label.contains(query.value.trim(), ignoreCase = true) }
                    .sortedWith(SelectedFirstComparator(selectedAtOpen))
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    content = ExcludedAppsListContent(visible, selection),
                )
            }
        }
    }

    // Drawn outside the Scaffold so it covers the whole screen. «Не сохранять» hides it and calls
    // onBack without onSelectionChanged, so the unsaved ticks are dropped.
    if (showLeaveDialog.value) {
        AlertDialog(
            onDismissRequest = LeaveDialogDismissAction(showLeaveDialog),
            title = { Text("Сохранить выбор?") },
            text = { Text("Выбор приложений изменён, но не сохранён.") },
            confirmButton = {
                TextButton(onClick = LeaveDialogSaveAction(onSelectionChanged, showLeaveDialog, selection)) { Text("Сохранить") }
            },
            dismissButton = {
                TextButton(onClick = {
                    showLeaveDialog.value = false
                    onBack()
                }) { Text("Не сохранять") }
            },
        )
    }
}

/** One app: icon, name, why it is recommended or fixed, and the check. */
@Composable
internal fun AppRow(app: InstalledApp, selected: Boolean, onClick: () -> Unit) {
    ListItem(
        modifier = Modifier.clickable(onClick = onClick),
        leadingContent = {
            val icon = app.icon
            if (icon != null) {
                Image(icon, contentDescription = null, modifier = Modifier.size(40.dp))
            } else {
                Icon(Icons.Default.Android, contentDescription = null, modifier = Modifier.size(40.dp))
            }
        },
        headlineContent = { Text(app.label) },
        supportingContent = when {
            // Tested before recommended, so an app that is both shows only «Всегда напрямую».
            app.locked -> ({ Text("Всегда напрямую") })
            app.recommended -> ({ Text("Рекомендуется") })
            else -> null
        },
        trailingContent = { HoneycombCheck(checked = selected, onClick = if (app.locked) null else onClick) },
    )
}

/** Adds [packageName] to the selection or takes it out. */
internal fun toggle(selection: MutableState<Set<String>>, packageName: String) {
    // Builds a new set rather than editing the old one, so the state gets a new value and readers
    // recompose. Example: {a, b} toggled with b gives {a}; with c gives {a, b, c}.
    val now = selection.value
    selection.value = if (packageName in now) now - packageName else now + packageName
}
