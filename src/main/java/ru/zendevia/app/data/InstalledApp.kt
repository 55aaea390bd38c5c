/*
 * An installed app for the UI, with an optional icon and recommended and locked flags.
 */
package ru.zendevia.app.data

import androidx.compose.ui.graphics.ImageBitmap

data class InstalledApp(
    val packageName: String,
    val label: String,
    val icon: ImageBitmap?,
    val recommended: Boolean,
    val locked: Boolean = false
)
