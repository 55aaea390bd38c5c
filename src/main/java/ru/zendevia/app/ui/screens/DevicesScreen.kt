/*
 * Shows the devices screen for a profile state. While loading it shows a spinner, and on error it
 * shows a message. A loaded profile gets a count header, a scrollable list of devices with remove
 * buttons, an optional status line and, for the PREMIUM tier only, an add-on purchase button. The
 * screen keeps no state of its own. Every action goes back through the callbacks, so removals and
 * purchases only show once the caller passes a new state or statusMessage.
 */
package ru.zendevia.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ru.zendevia.app.account.ProfileUiState
import ru.zendevia.app.data.DeviceDto

/**
 * Stateless entry point that recomposes whenever the caller supplies new state or statusMessage; a
 * null statusMessage hides the status line.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DevicesScreen(
    state: ProfileUiState,
    statusMessage: String?,
    onBack: () -> Unit,
    onRemoveDevice: (String) -> Unit,
    onPurchaseAddonSlot: () -> Unit,
) {
    // Each state branch applies the Scaffold's inner padding so its content sits below the top app
    // bar instead of under it.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { DevicesTitle() },
                navigationIcon = {
                    IconButton(onClick = onBack) { BackIcon() }
                },
            )
        },
    ) { padding ->
        when (state) {
            is ProfileUiState.Loading -> Box(
                modifier = Modifier.fillMaxSize().padding(padding),
                contentAlignment = Alignment.Center,
            ) { CircularProgressIndicator() }

            is ProfileUiState.Error -> Box(
                modifier = Modifier.fillMaxSize().padding(padding).padding(24.dp),
                contentAlignment = Alignment.Center,
            ) {
                // The error text is shown exactly as the state carries it, centered with an extra
                // 24dp inset.
                Text(state.message, color = MaterialTheme.colorScheme.error)
            }

            is ProfileUiState.Loaded -> {
                val profile = state.profile
                Column(
                    modifier = Modifier.padding(padding).fillMaxSize(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // The count is taken from the list itself, so three devices with deviceLimit 5
                    // render as 3 against 5.
                    Text(
                        text = "\u0423\u0441\u0442\u0440\u043e\u0439\u0441\u0442\u0432: ${profile.devices.size} \u0438\u0437 ${profile.deviceLimit}",
                        modifier = Modifier.padding(16.dp),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    HorizontalDivider()
                    // weight(1f) gives the list only the height left after the header, status line
                    // and button, so those stay visible while the list scrolls.
                    LazyColumn(modifier = Modifier.weight(1f)) {
                        // Keying by id keeps row identity when a device is removed; Compose
                        // rejects duplicate keys, so each id must be unique in the list.
                        items(profile.devices, key = { it.id }) { device ->
                            DeviceRow(device = device, onRemove = onRemoveDevice)
                        }
                    }
                    // Only null hides this line; an empty string still takes up a padded row.
                    if (statusMessage != null) {
                        Text(
                            text = statusMessage,
                            modifier = Modifier.padding(16.dp),
                        )
                    }
                    // The tier match is exact and case-sensitive, so any other value hides the
                    // purchase button.
                    if (profile.tier == "PREMIUM") {
                        Button(
                            onClick = onPurchaseAddonSlot,
                            modifier = Modifier.fillMaxWidth().padding(16.dp),
                        ) { AddonButtonText() }
                    }
                }
            }

            else -> {}
        }
    }
}

@Composable
private fun DeviceRow(device: DeviceDto, onRemove: (String) -> Unit) {
    Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
        Column(modifier = Modifier.weight(1f)) {
            // When label is null the id is shown here and again on the next line.
            Text(device.label ?: device.id, style = MaterialTheme.typography.bodyLarge)
            Text(device.id, style = MaterialTheme.typography.bodySmall)
            // take(10) keeps only the date part of the ISO time the device was added.
            Text("\u0414\u043e\u0431\u0430\u0432\u043b\u0435\u043d\u043e: ${device.addedAt.take(10)}", style = MaterialTheme.typography.bodySmall)
        }
        // Only the device id reaches the callback, not the DeviceDto.
        OutlinedButton(onClick = { onRemove(device.id) }) { RemoveButtonText() }
    }
}

@Composable
private fun DevicesTitle() { Text("\u0423\u0441\u0442\u0440\u043e\u0439\u0441\u0442\u0432\u0430") }

@Composable
private fun BackIcon() {
    // The content description gives screen readers a text for the otherwise unlabeled icon.
    androidx.compose.material3.Icon(Icons.Default.ArrowBack, contentDescription = "\u041d\u0430\u0437\u0430\u0434")
}

@Composable
private fun RemoveButtonText() { Text("\u0423\u0434\u0430\u043b\u0438\u0442\u044c", style = MaterialTheme.typography.labelSmall) }

/**
 * The add-on label is fixed text and does not come from the profile or deviceLimit.
 */
@Composable
private fun AddonButtonText() { Text("+2 \u0443\u0441\u0442\u0440\u043e\u0439\u0441\u0442\u0432\u0430 \u0437\u0430 149\u20bd/\u043c\u0435\u0441") }
