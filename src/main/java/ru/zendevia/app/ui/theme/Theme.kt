/*
 * Supplies one fixed light Material 3 color scheme and applies it to the content passed in, so
 * composables inside ZendeViaTheme read these colors through MaterialTheme.
 */
package ru.zendevia.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private val Ink = Color(0xFF0B0B0A)            // основной текст
private val Accent = Color(0xFFF2A900)         // первичное действие
private val AccentBright = Color(0xFFFFC72C)   // вторичный акцент
private val Muted = Color(0xFFA39C8C)          // приглушённый вторичный текст

/**
 * Colors not set here keep the lightColorScheme defaults; every on-* color is Ink except
 * onSurfaceVariant (Muted) and onError (white).
 */
private val ZendeViaColors = lightColorScheme(
    primary = Accent,
    onPrimary = Ink,
    primaryContainer = Color(0xFFFFEEBF),
    onPrimaryContainer = Ink,
    secondary = AccentBright,
    onSecondary = Ink,
    secondaryContainer = Color(0xFFFFF6DC),
    onSecondaryContainer = Ink,
    background = Color.White,
    onBackground = Ink,
    surface = Color.White,
    onSurface = Ink,
    surfaceVariant = Color(0xFFF7F5EF),
    onSurfaceVariant = Muted,
    error = Color(0xFFB3261E),
    onError = Color.White,
    outline = Color(0xFFE4DFD2),
)

@Composable
fun ZendeViaTheme(content: @Composable () -> Unit) {
    // No dark or dynamic variant is chosen, so the system theme setting does not change these
    // colors.
    MaterialTheme(colorScheme = ZendeViaColors, content = content)
}
