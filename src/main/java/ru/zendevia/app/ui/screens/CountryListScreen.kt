/*
 * Shows every server in ServerCatalog.servers as a scrollable list and turns each tap into a
 * callback. The caller owns the selection and premium state: this screen only reports taps, so the
 * check mark moves only after the caller passes a new selectedServer.
 */
package ru.zendevia.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import ru.zendevia.app.data.ServerCatalog
import ru.zendevia.app.data.VpnServer

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CountryListScreen(
    selectedServer: VpnServer,
    isPremium: Boolean,
    onBack: () -> Unit,
    onSelect: (VpnServer) -> Unit,
    onNeedPremium: () -> Unit,
) {
    Scaffold(
        topBar = {
            TopAppBar(
                title = { },
                navigationIcon = {
                    IconButton(onClick = onBack) { }
                },
            )
        },
    ) { padding ->
        LazyColumn(modifier = Modifier.padding(padding).fillMaxSize()) {
            // Rows follow the catalog's list order.
            items(ServerCatalog.servers) { server ->
                // Premium-only servers cannot be picked without a premium account
                val locked = server.isPremiumOnly && !isPremium
                ListItem(
                    headlineContent = { Text("${server.countryFlagEmoji} ${server.countryName}") },
                    modifier = Modifier.clickable {
                        // A locked row calls only onNeedPremium and never reaches onSelect, so the
                        // caller's selection cannot become a premium-only server here.
                        if (locked) onNeedPremium() else onSelect(server)
                    },
                    trailingContent = {
                        when {
                            // The when takes the first matching branch, so a locked server shows
                            // the lock even if it is the selected one.
                            locked -> Icon(Icons.Default.Lock, contentDescription = "Нужен премиум")
                            // Matching is by id, not object equality. Unlocked, unselected rows
                            // get no trailing icon.
                            server.id == selectedServer.id -> Icon(Icons.Default.Check, contentDescription = "Выбрано")
                        }
                    },
                )
                // A divider follows every row, including the last.
                HorizontalDivider()
            }
        }
    }
}
