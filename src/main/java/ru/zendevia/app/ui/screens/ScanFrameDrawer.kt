/*
 * Paints the scanner overlay in two passes on a Compose canvas. First, translucent rectangles
 * cover everything around a centered square of side frame. Then drawCorner adds an L-shaped
 * bracket in color at each corner.
 */
package ru.zendevia.app.ui.screens

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// Dims everything outside the square scan frame and draws its corner brackets.
internal class ScanFrameDrawer(
    private val frame: Dp,
    private val color: Color,
) : (DrawScope) -> Unit {

    override fun invoke(canvas: DrawScope) {
        val sidePx = with(canvas) { frame.toPx() }
        // The square is centred horizontally, then lifted 40 dp above centre. For example, a
        // 1080×1920 px canvas with a 600 px frame at density 2.75 gives left = 240 and top = 660 −
        // 110 = 550.
        val left = (canvas.size.width - sidePx) / 2f
        val top = (canvas.size.height - sidePx) / 2f - with(canvas) { 40.dp.toPx() }
        val dim = Color.Black.copy(alpha = 0.55f)
        // The top and bottom bands span the full width, while the side bands cover only the
        // frame's height, so the four translucent rectangles never overlap and double the dimming.
        canvas.drawRect(dim, Offset(0f, 0f), Size(canvas.size.width, top))
        canvas.drawRect(dim, Offset(0f, top + sidePx), Size(canvas.size.width, canvas.size.height - top - sidePx))
        canvas.drawRect(dim, Offset(0f, top), Size(left, sidePx))
        canvas.drawRect(dim, Offset(left + sidePx, top), Size(canvas.size.width - left - sidePx, sidePx))
        val stroke = with(canvas) { 4.dp.toPx() }
        // Each bracket arm is 14% of the side, for example 84 px for a 600 px frame.
        val arm = sidePx * 0.14f
        val right = left + sidePx
        val bottom = top + sidePx
        // The signs point both arms into the square; at the top-right corner, dx = −1 runs left
        // and dy = 1 runs down.
        drawCorner(canvas, color, arm, stroke, left, top, 1f, 1f)
        drawCorner(canvas, color, arm, stroke, right, top, -1f, 1f)
        drawCorner(canvas, color, arm, stroke, left, bottom, 1f, -1f)
        drawCorner(canvas, color, arm, stroke, right, bottom, -1f, -1f)
    }

    private fun drawCorner(
        scope: DrawScope,
        color: Color,
        arm: Float,
        stroke: Float,
        x: Float,
        y: Float,
        dx: Float,
        dy: Float,
    ) {
        // Both arms start at the same corner point, and the round caps give the bracket a rounded
        // elbow.
        scope.drawLine(color, Offset(x, y), Offset(x + dx * arm, y), stroke, StrokeCap.Round)
        scope.drawLine(color, Offset(x, y), Offset(x, y + dy * arm), stroke, StrokeCap.Round)
    }
}
