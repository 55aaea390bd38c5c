/*
 * Ripple configuration that takes its color and alpha from the current LocalContentColor, always
 * using the light-theme defaults.
 */
package ru.zendevia.app.ui.theme

import androidx.compose.material.ripple.RippleAlpha
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.RippleConfiguration
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.luminance

/**
 * Мягкий Ripple: цвет и прозрачность по умолчанию от текущего LocalContentColor (светлая тема).
 */
@OptIn(ExperimentalMaterial3Api::class)
val SoftRipple: RippleConfiguration
    @Composable get() = RippleConfiguration(defaultColor(), rippleAlpha())

@Composable
private fun defaultColor() = LocalContentColor.current

/**
 * Reads LocalContentColor when called, so the result follows whatever content color surrounds
 * the pressed element: the light theme's stronger alphas on light content, the softer ones
 * otherwise.
 */
@Composable
private fun rippleAlpha() = if (LocalContentColor.current.luminance() > 0.5f) {
    RippleAlpha(draggedAlpha = 0.16f, focusedAlpha = 0.24f, hoveredAlpha = 0.08f, pressedAlpha = 0.24f)
} else {
    RippleAlpha(draggedAlpha = 0.08f, focusedAlpha = 0.12f, hoveredAlpha = 0.04f, pressedAlpha = 0.12f)
}
