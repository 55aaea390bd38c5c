/*
 * Shows a back-arrow icon button whose tap runs the caller's onBack; the contentDescription gives
 * screen readers a label for the icon.
 */
package ru.zendevia.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

@Composable
internal fun BackIconButton(onBack: () -> Unit) {
    IconButton(onClick = onBack) {
        Icon(Icons.Default.ArrowBack, contentDescription = "Назад")
    }
}
