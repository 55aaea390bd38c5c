/*
 * Icon button that clears the search by writing an empty string into the shared query state, so
 * anything reading query recomposes with it.
 */
package ru.zendevia.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class ClearQueryIconContent(
    private val query: MutableState<String>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        IconButton(
            onClick = { query.value = "" },
            content = { Icon(Icons.Default.Close, contentDescription = "Очистить") },
        )
    }
}
