/*
 * Composable content for the torch button, showing a flash-on or flash-off icon from the shared
 * torch state.
 */
package ru.zendevia.app.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FlashOff
import androidx.compose.material.icons.filled.FlashOn
import androidx.compose.material3.Icon
import androidx.compose.ui.graphics.Color

internal class TorchIcon(
    private val torchOn: MutableState<Boolean>,
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        // Reading torchOn.value here makes the icon recompose when TorchToggle flips it, and the
        // description names what a tap will do, such as turning off a lit torch.
        Icon(
            imageVector = if (torchOn.value) Icons.Default.FlashOn else Icons.Default.FlashOff,
            contentDescription = if (torchOn.value) "Выключить фонарик" else "Включить фонарик",
            tint = Color.White,
        )
    }
}
