/*
 * Shows the flash button icon according to the shared flag: FlashOn when true, FlashOff when
 * false.
 */
package ru.zendevia.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FlashOff
import androidx.compose.material.icons.filled.FlashOn
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

internal class FlashToggleIcon(private val flashOn: MutableState<Boolean>) {
    @Composable
    fun Content() {
        Icon(
            imageVector = if (flashOn.value) Icons.Default.FlashOn else Icons.Default.FlashOff,
            contentDescription = if (flashOn.value) "Выключить вспышку" else "Включить вспышку",
            tint = Color.White,
        )
    }
}
