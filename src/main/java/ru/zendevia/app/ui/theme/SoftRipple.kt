/*
 * Ripple theme that takes its color and alpha from the current LocalContentColor, always using the
 * light-theme defaults.
 */
package ru.zendevia.app.ui.theme

import androidx.compose.material.ripple.RippleTheme
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable

/**
 * Мягкий Ripple: цвет и прозрачность по умолчанию от текущего LocalContentColor (светлая тема).
 */
object SoftRipple : RippleTheme {
    @Composable
    override fun defaultColor() = RippleTheme.defaultRippleColor(LocalContentColor.current, lightTheme = true)

    /**
     * Reads LocalContentColor when called, so the result follows whatever content color surrounds
     * the pressed element.
     */
    @Composable
    override fun rippleAlpha() = RippleTheme.defaultRippleAlpha(LocalContentColor.current, lightTheme = true)
}
