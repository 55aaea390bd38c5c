/*
 * Builds the home screen title, stacking the app name above the user's e-mail in a small muted
 * line.
 */
package ru.zendevia.app.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow

// Заголовок главного экрана: название и, под ним, e-mail вошедшего пользователя
@Composable
internal fun HomeScreenTitle(userEmail: String?) {
    Column {
        Text("ZendeVia", fontWeight = FontWeight.SemiBold)
        EmailSubtitle(userEmail)
    }
}

@Composable
private fun EmailSubtitle(userEmail: String?) {
    // A null e-mail emits nothing, leaving only the app name in the column.
    if (userEmail != null) {
        // Long addresses stay on one line, cut with an ellipsis.
        Text(
            text = userEmail,
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}
