/*
 * Shows one line of text reporting whether saving a shot to the gallery worked, with both the
 * message and its color chosen from the single ok flag.
 */
package ru.zendevia.app.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** Подпись о результате сохранения снимка в галерею. */
@Composable
internal fun ShotSaveStatus(ok: Boolean) {
    Text(
        (if (ok) "Сохранено в галерею" else "Не удалось сохранить"),
        modifier = Modifier.padding(
            horizontal = 16.dp,
            vertical = 10.dp
        ),
        color = if (ok) {
            Color.White
        } else {
            // Failure uses its own fixed color so it stands apart from the white success text.
            Color(0xFFFF8A80)
        },
        style = MaterialTheme.typography.bodyMedium
    )
}
