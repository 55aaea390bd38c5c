/*
 * Draws the top bar menu button, holding no state and handing each tap to onOpenMenu.
 */
package ru.zendevia.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

// Кнопка открытия меню в top bar
@Composable
internal fun HomeScreenMenuButton(onOpenMenu: () -> Unit) {
    IconButton(onClick = onOpenMenu) {
        // The description lets screen readers announce the button.
        Icon(Icons.Default.Menu, contentDescription = "Меню")
    }
}
