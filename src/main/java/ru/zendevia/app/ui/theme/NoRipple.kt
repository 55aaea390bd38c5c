package ru.zendevia.app.ui.theme

import androidx.compose.material.ripple.RippleAlpha
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.RippleConfiguration
import androidx.compose.ui.graphics.Color

/** Ripple без эффекта нажатия: прозрачный цвет и нулевая прозрачность во всех состояниях. */
@OptIn(ExperimentalMaterial3Api::class)
internal val NoRipple = RippleConfiguration(Color.Transparent, RippleAlpha(0f, 0f, 0f, 0f))
