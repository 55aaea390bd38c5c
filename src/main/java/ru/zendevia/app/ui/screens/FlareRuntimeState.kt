package ru.zendevia.app.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

/**
 * Рантайм-состояние «протуберанца». [angleDeg]/[peakLengthDp] мутируются
 * in-place, [progress] — Animatable, управляющий ходом анимации.
 */
internal class FlareRuntimeState(
    var angleDeg: Float,
    var peakLengthDp: Int,
    val progress: Animatable<Float, AnimationVector1D>,
)
