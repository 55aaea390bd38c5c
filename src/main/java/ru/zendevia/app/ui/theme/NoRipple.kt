package ru.zendevia.app.ui.theme

import androidx.compose.material.ripple.RippleAlpha
import androidx.compose.material.ripple.RippleTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** RippleTheme без эффекта нажатия: прозрачный цвет и нулевая прозрачность во всех состояниях. */
internal object NoRipple : RippleTheme { @Composable override fun defaultColor() = Color.Transparent; @Composable override fun rippleAlpha() = RippleAlpha(0f, 0f, 0f, 0f) }
