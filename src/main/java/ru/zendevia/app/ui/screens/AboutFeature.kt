/*
 * Declares a pairing of an icon with its text for one feature line.
 */
package ru.zendevia.app.ui.screens

import androidx.compose.ui.graphics.vector.ImageVector

internal data class AboutFeature(val icon: ImageVector, val text: String)
