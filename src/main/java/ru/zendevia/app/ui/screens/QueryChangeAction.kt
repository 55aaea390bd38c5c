/*
 * Change handler that writes each new string straight into the query state, replacing the old
 * value.
 */
package ru.zendevia.app.ui.screens

import androidx.compose.runtime.MutableState

internal class QueryChangeAction(
    private val query: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(text: String) {
        query.value = text
    }
}
