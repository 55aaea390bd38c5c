/*
 * Connection settings: the kill-switch hint, Russian sites direct, and the excluded apps (Premium).
 * Both choices stay a draft until "Применить" passes them to onSave; leaving with unsaved changes
 * asks whether to save them first.
 */
package ru.zendevia.app.ui.screens

import android.content.Intent
import android.provider.Settings
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Public
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

/**
 * [excludedDraft] is the selection made on the excluded-apps screen and not yet applied; null means
 * none, so the saved [excludedApps] are shown.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(
    premiumActive: Boolean,
    onOpenPremium: () -> Unit,
    russianDirect: Boolean,
    excludedApps: Set<String>,
    excludedDraft: Set<String>?,
    vpnActive: Boolean,
    onSave: (Boolean, Set<String>) -> Unit,
    onOpenExcludedApps: () -> Unit,
    onBack: () -> Unit,
) {
    // A draft from the excluded-apps screen wins over the saved set. For example, saved {a} with
    // draft {a, b} shows {a, b}, and hasChanges becomes true.
    val draftApps = excludedDraft ?: excludedApps
    // Saveable, so the switch keeps its draft while the excluded-apps screen is on top; keyed on
    // the saved value, so an applied change becomes the new starting point.
    val draftRussianDirect = rememberSaveable(russianDirect) { mutableStateOf(russianDirect) }
    // Both flags use plain remember, so unlike the switch draft, they are reset when the screen
    // leaves composition or is recreated.
    val showLeaveDialog = remember(calculation = SettingsScreenLeaveDialogState)
    val justApplied = remember(calculation = SettingsScreenJustAppliedState)
    // Set equality compares contents, not order, so picking the same apps again counts as no
    // change.
    val hasChanges = draftRussianDirect.value != russianDirect || draftApps != excludedApps

    // System back gets the same three values as the top-bar arrow: hasChanges, onBack and the
    // dialog flag.
    BackHandler(onBack = SettingsScreenBackAction(hasChanges, onBack, showLeaveDialog))
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Настройки подключения") },
                navigationIcon = { SettingsScreenTopBarNav(hasChanges, showLeaveDialog, onBack)() },
            )
        },
        bottomBar = {
            Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
                // The hint needs both conditions: after apply, it stays hidden until the caller
                // passes the new saved values back and hasChanges turns false. It hides again as
                // soon as the draft differs.
                if (justApplied.value && !hasChanges) {
                    // When the VPN is on, the text also tells the user that it reconnects with the
                    // new settings.
                    Text(
                        if (vpnActive) "Сохранено. VPN переподключается с новыми настройками." else "Сохранено.",
                        style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier.padding(bottom = 8.dp),
                    )
                }
                // Besides switching to the no-op, the button is disabled with no changes, so a tap
                // then does nothing either way.
                Button(
                    onClick = if (hasChanges) {
                        // The action gets the draft set from this composition and the switch's
                        // state holder, so it applies the values current at the tap.
                        SettingsScreenApplyAction(onSave, draftApps, draftRussianDirect, justApplied)
                    } else {
                        SettingsScreenNoOp
                    },
                    enabled = hasChanges,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Применить") }
            }
        },
    ) { padding ->
        LazyColumn(
            modifier = Modifier.padding(padding).fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            content = SettingsScreenItemsBuilder(
                premiumActive, draftApps, onOpenExcludedApps, onOpenPremium, draftRussianDirect,
            ),
        )
    }

    // The dialog is composed after the Scaffold, so it appears over it.
    if (showLeaveDialog.value) {
        // Dismissing only closes the dialog and keeps both drafts. "Не сохранять" closes it and
        // leaves through onBack without calling onSave.
        AlertDialog(
            onDismissRequest = SettingsScreenCloseDialog(showLeaveDialog),
            title = { Text("Сохранить изменения?") },
            text = { Text("Настройки изменены, но ещё не применены.") },
            confirmButton = {
                TextButton(
                    onClick = SettingsScreenApplyAndLeave(onSave, draftApps, onBack, showLeaveDialog, draftRussianDirect),
                ) { Text("Сохранить") }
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

/** Passes the draft to [onApply] and marks it applied, which shows the "saved" hint. */
internal fun apply(
    onApply: (Boolean, Set<String>) -> Unit,
    draftApps: Set<String>,
    draftRussianDirect: MutableState<Boolean>,
    justApplied: MutableState<Boolean>,
) {
    // The arguments go in onSave's order, the switch first and then the apps.
    onApply(draftRussianDirect.value, draftApps)
    // The flag is set after the callback returns; the hint still waits for hasChanges to turn
    // false.
    justApplied.value = true
}

/** Asks before leaving when there are unsaved changes, otherwise leaves at once. */
internal fun tryLeave(hasChanges: Boolean, onBack: () -> Unit, showLeaveDialog: MutableState<Boolean>) {
    // With changes, this only opens the dialog; leaving then happens through one of the dialog's
    // buttons.
    if (hasChanges) showLeaveDialog.value = true else onBack()
}

/** The auto-mirrored back arrow of the settings top bars. */
@Composable
internal fun ArrowBack() {
    // The auto-mirrored icon points the other way in right-to-left layouts.
    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад")
}

/** A clickable settings card: icon, title and current value, with a hint below. */
@Composable
internal fun SettingsNavCard(
    icon: @Composable () -> Unit,
    title: String,
    subtitle: String,
    hint: String,
    onClick: () -> Unit,
) {
    // The whole card is the click target, not only the chevron.
    Card(modifier = Modifier.fillMaxWidth().clickable(onClick = onClick)) {
        Column(modifier = Modifier.padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                icon()
                // weight(1f) takes the free width, which pushes the chevron to the end of the row.
                Column(modifier = Modifier.weight(1f).padding(start = 12.dp)) {
                    Text(title, style = MaterialTheme.typography.titleSmall)
                    Text(subtitle, style = MaterialTheme.typography.bodySmall)
                }
                // The chevron is decorative; the title already names the card.
                Icon(Icons.Default.ChevronRight, contentDescription = null)
            }
            // The hint sits under the row and spans the card's full width.
            Text(hint, style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(top = 8.dp))
        }
    }
}

/** A Premium-only setting shown locked, with the way to get Premium. */
@Composable
internal fun PremiumLockedCard(
    icon: @Composable () -> Unit,
    title: String,
    subtitle: String,
    onGetPremium: () -> Unit,
) {
    // This card is not clickable; only the button at its bottom acts.
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                icon()
                Text(
                    title,
                    style = MaterialTheme.typography.titleSmall,
                    modifier = Modifier.weight(1f).padding(start = 12.dp),
                )
                // The lock's description is the only spoken cue that the setting is locked.
                Icon(Icons.Default.Lock, contentDescription = "Только с Premium")
            }
            Text(subtitle, style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(top = 8.dp))
            TextButton(onClick = onGetPremium) { Text("Подключить Premium") }
        }
    }
}

/** Android's own kill switch: always-on VPN and blocking connections without VPN. */
@Composable
internal fun SettingsScreenKillSwitchCard() {
    // The context is used to open Android's VPN settings.
    val context = LocalContext.current
    // The card only opens Settings.ACTION_VPN_SETTINGS; the two options named in the hint are
    // switched on by the user there.
    SettingsNavCard(
        icon = { Icon(Icons.Default.Shield, contentDescription = null) },
        title = "Kill switch",
        subtitle = "Блокировать интернет без VPN",
        hint = "В настройках Android включите для ZendeVia «Постоянная VPN» и «Блокировать соединения без VPN».",
        onClick = { context.startActivity(Intent(Settings.ACTION_VPN_SETTINGS)) },
    )
}

/** The "Russian sites direct" switch; it changes only the draft. */
@Composable
internal fun SettingsScreenMarkRussianDirectItem(draftRussianDirect: MutableState<Boolean>) {
    // The row is not clickable itself; only the Switch changes the value.
    Card(modifier = Modifier.fillMaxWidth()) {
        Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Default.Public, contentDescription = null)
            Column(modifier = Modifier.weight(1f).padding(horizontal = 12.dp)) {
                Text("Российские сайты напрямую", style = MaterialTheme.typography.titleSmall)
                Text(
                    "Банки, госуслуги и другие российские сайты открываются без VPN.",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // The switch writes only to the draft; nothing is saved until "Применить" or
            // "Сохранить" calls onSave.
            Switch(
                checked = draftRussianDirect.value,
                onCheckedChange = { draftRussianDirect.value = it },
            )
        }
    }
}

/** How the rest of the traffic is routed. */
@Composable
internal fun SettingsScreenAutoRouteItem() {
    // Plain text with no control: only the Russian-sites choice and the excluded apps change
    // routing on this screen.
    Text(
        "Всё остальное автоматически идёт через VPN.",
        style = MaterialTheme.typography.bodySmall,
        modifier = Modifier.padding(horizontal = 4.dp),
    )
}
