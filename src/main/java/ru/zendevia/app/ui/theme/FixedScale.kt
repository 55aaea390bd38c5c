/*
 * Makes one dp a fixed share of the physical screen so a 393x820 layout fits any device, by
 * handing the wrapped content a computed Density.
 */
package ru.zendevia.app.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density

private const val DESIGN_WIDTH_DP = 393f
private const val DESIGN_HEIGHT_DP = 820f

/**
 * Подгоняет всё содержимое под макет 393x820dp: масштаб считается по физическим пикселям экрана
 * и подставляется в LocalDensity (fontScale = 1).
 */
@Composable
fun FixedScaleUi(content: @Composable () -> Unit) {
    val m = LocalContext.current.resources.displayMetrics
    // The short side is compared with the design width and the long side with the design height,
    // and the smaller ratio wins: 1080x2400 px gives min(2.75, 2.93) = 2.75.
    val scale = minOf(
        minOf(m.widthPixels, m.heightPixels) / DESIGN_WIDTH_DP,      // РЕАЛЬНЫЕ физ. px (не зависят от density)
        maxOf(m.widthPixels, m.heightPixels) / DESIGN_HEIGHT_DP,     // ширину И высоту макета
    )
    CompositionLocalProvider(LocalDensity provides Density(scale, 1f)) { content() }
}
