/*
 * Holds a restore token plus an optional device id and label, both null unless given.
 */
package ru.zendevia.app.data

data class RestoreChoiceBody(
    val restoreToken: String,
    val androidId: String? = null,
    val label: String? = null,
)
