/*
 * Shows the selected server tier as an icon, an 8 dp gap and a caption; with no container of its
 * own, the caller's layout places the three.
 */
package ru.zendevia.app.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.material.icons.filled.Wifi2Bar
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ru.zendevia.app.vpn.ServerTier

// Индикатор типа сервера — выделяет выбранный тариф
@Composable
internal fun ServerTierLabel(selectedTier: ServerTier) {
    // Only PREMIUM takes the first branch; any other ServerTier value shows as free.
    val isPremium = selectedTier == ServerTier.PREMIUM
    if (isPremium) {
        Icon(Icons.Default.Wifi, contentDescription = null, tint = PremiumColor)
        Spacer(Modifier.width(8.dp))
        Text("PREMIUM сервер", color = MaterialTheme.colorScheme.onSurface)
    } else {
        // Mirrors the premium branch in shape, so only the icon, tint and caption change.
        Icon(Icons.Default.Wifi2Bar, contentDescription = null, tint = FreeColor)
        Spacer(Modifier.width(8.dp))
        Text("Бесплатный сервер", color = MaterialTheme.colorScheme.onSurface)
    }
}
