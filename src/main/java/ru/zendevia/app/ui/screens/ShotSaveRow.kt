/*
 * Draws the save button's content: a spinner while saving is true, otherwise a download icon,
 * followed by a fixed label. Reading saving.value here subscribes the row to it, so the row
 * recomposes when ShotSaveClick sets the flag and again when saveShotToGallery clears it.
 */
package ru.zendevia.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** Строка со спиннером/иконкой «Скачать» и подписью. */
@Composable
internal fun ShotSaveRow(saving: MutableState<Boolean>) {
    // Start arrangement with vertical centring keeps the indicator, gap and label on one
    // left-aligned line, even though the spinner and icon differ in size.
    Row(
        modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (saving.value) {
            // The spinner is 16dp against the icon's 18dp and is drawn white to match the icon and
            // text.
            CircularProgressIndicator(Modifier.size(16.dp), color = Color.White, strokeWidth = 2.dp)
        } else {
            // The content description is null because the label next to the icon already names the
            // action.
            Icon(Icons.Default.Download, null, Modifier.size(18.dp), tint = Color.White)
        }
        Spacer(Modifier.width(8.dp))
        // The label stays the same while saving; only the leading indicator changes.
        Text(
            "Сохранить в галерею",
            color = Color.White,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.labelLarge
        )
    }
}
