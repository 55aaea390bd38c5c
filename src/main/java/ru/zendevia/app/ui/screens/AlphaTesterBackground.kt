/*
 * Draws two decorative full-screen backgrounds on a Compose Canvas, made of faint hexagons, short
 * rounded strokes and centered text. Both composables lay every shape out on a 1080x2400 reference
 * canvas and map points through a local p() helper. Radii, stroke widths and font sizes are scaled
 * by the horizontal factor alone. The private DrawScope helpers each draw one hexagon, line or
 * block of text, and shapes drawn later paint over earlier ones.
 */
package ru.zendevia.app.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.DrawStyle
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import kotlin.math.cos
import kotlin.math.sin

private val AlphaInk = Color(0xFF1C1B1F)
/**
 * Every tint is the same dark ink at very low alpha, so the shapes stay faint over whatever sits
 * behind the canvas.
 */
private val AlphaHexFill = AlphaInk.copy(alpha = 0.045f)
private val AlphaHexLine = AlphaInk.copy(alpha = 0.060f)
private val AlphaMark = AlphaInk.copy(alpha = 0.060f)
private val AlphaPaper = Color(0xFF8E8778)
private val PremiumHexFill = AlphaPaper.copy(alpha = 0.10f)
private val PremiumHexLine = AlphaPaper.copy(alpha = 0.14f)

@Composable
fun AlphaTesterBackground(modifier: Modifier = Modifier) {
    // Being remembered, the measurer survives recompositions and is reused by every text draw.
    val textMeasurer = rememberTextMeasurer()

    Canvas(modifier.fillMaxSize()) {
        // Shapes are laid out on a 1080x2400 reference canvas and scaled to the actual size.
        val scaleX = size.width / 1080f
        val scaleY = size.height / 2400f

        // Positions stretch with the aspect ratio but sizes follow width only, so hexagons stay
        // regular. For example, on 540x1200 both factors are 0.5 and p(945, 405) gives (472.5,
        // 202.5).
        fun p(x: Float, y: Float) = Offset(x * scaleX, y * scaleY)

        hexagon(p(945f, 405f), 112f * scaleX, Fill, AlphaHexFill)
        hexagon(p(108f, 507f), 56f * scaleX, Fill, AlphaHexFill)
        hexagon(p(922f, 905f), 32f * scaleX, Fill, AlphaHexFill)
        hexagon(p(1040f, 1080f), 40f * scaleX, Fill, AlphaHexFill)
        hexagon(p(230f, 1578f), 50f * scaleX, Fill, AlphaHexFill)
        hexagon(p(975f, 1493f), 44f * scaleX, Fill, AlphaHexFill)

        // A center at x = -10 lies just past the left edge, so only part of this outline is
        // visible.
        hexagon(
            center = p(-10f, 810f),
            radius = 110f * scaleX,
            style = Stroke(width = 10f * scaleX, join = StrokeJoin.Round),
            color = AlphaHexLine,
        )
        hexagon(
            center = p(540f, 930f),
            radius = 280f * scaleX,
            style = Stroke(width = 22f * scaleX, join = StrokeJoin.Round),
            color = AlphaHexLine,
        )

        // Line ends at x = 0 or beyond 1000 touch the screen edges, so their round caps are partly
        // cut off.
        line(p(612f, 368f), p(720f, 432f), 8f * scaleX)
        line(p(998f, 636f), p(1058f, 602f), 8f * scaleX)
        line(p(105f, 955f), p(190f, 1003f), 8f * scaleX)
        line(p(0f, 1290f), p(100f, 1232f), 8f * scaleX)
        line(p(0f, 1440f), p(65f, 1484f), 8f * scaleX)

        // The glyph sits near the middle of the large ring centered at (540, 930).
        centeredText(
            measurer = textMeasurer,
            text = "α",
            center = p(530f, 945f),
            style = TextStyle(
                color = AlphaMark,
                fontSize = (330f * scaleX).toSp(),
                fontWeight = FontWeight.Bold,
                fontStyle = FontStyle.Italic,
                fontFamily = FontFamily.Serif,
            ),
        )
        centeredText(
            measurer = textMeasurer,
            text = "ALPHA",
            center = p(540f, 1311f),
            style = TextStyle(AlphaMark, (82f * scaleX).toSp(), FontWeight.Normal, letterSpacing = (52f * scaleX).toSp()),
        )
        centeredText(
            measurer = textMeasurer,
            text = "TESTER",
            center = p(540f, 1390f),
            style = TextStyle(AlphaMark, (82f * scaleX).toSp(), FontWeight.Normal, letterSpacing = (52f * scaleX).toSp()),
        )
    }
}

/**
 * Vertex 0 is at -90°, which is straight above the center because y grows downward, and each
 * following vertex is 60° further clockwise. For example, with radius 10 around (0, 0) the first
 * vertex is (0, -10) and the second is about (8.66, -5). The style argument decides between a
 * filled and an outlined hexagon.
 */
private fun DrawScope.hexagon(
    center: Offset,
    radius: Float,
    style: DrawStyle,
    color: Color,
) {
    val path = Path()
    repeat(6) { index ->
        val angle = Math.toRadians(-90.0 + index * 60.0)
        val x = center.x + radius * cos(angle).toFloat()
        val y = center.y + radius * sin(angle).toFloat()
        if (index == 0) path.moveTo(x, y) else path.lineTo(x, y)
    }
    // Closing the path joins the last vertex to the first, so a stroke draws all six sides.
    path.close()
    drawPath(path, color = color, style = style)
}

private fun DrawScope.line(start: Offset, end: Offset, width: Float) {
    // All strokes share AlphaHexLine, and round caps extend each end by half the width.
    drawLine(AlphaHexLine, start, end, width, cap = StrokeCap.Round)
}

private fun DrawScope.centeredText(
    measurer: TextMeasurer,
    text: String,
    center: Offset,
    style: TextStyle,
) {
    // Subtracting half the measured width and height puts the middle of the layout box on center.
    val layout = measurer.measure(text, style)
    drawText(
        layout,
        topLeft = Offset(
            x = center.x - layout.size.width / 2f,
            y = center.y - layout.size.height / 2f,
        ),
    )
}

/**
 * Repeats the six filled hexagons and the small edge outline of the alpha layout in a warm tint,
 * with no large ring, lines or text.
 */
@Composable
fun PremiumBackground(modifier: Modifier = Modifier) {
    Canvas(modifier.fillMaxSize()) {
        // Shapes are laid out on a 1080x2400 reference canvas and scaled to the actual size.
        val scaleX = size.width / 1080f
        val scaleY = size.height / 2400f
        fun p(x: Float, y: Float) = Offset(x * scaleX, y * scaleY)

        hexagon(p(945f, 405f), 112f * scaleX, Fill, PremiumHexFill)
        hexagon(p(108f, 507f), 56f * scaleX, Fill, PremiumHexFill)
        hexagon(p(922f, 905f), 32f * scaleX, Fill, PremiumHexFill)
        hexagon(p(1040f, 1080f), 40f * scaleX, Fill, PremiumHexFill)
        hexagon(p(230f, 1578f), 50f * scaleX, Fill, PremiumHexFill)
        hexagon(p(975f, 1493f), 44f * scaleX, Fill, PremiumHexFill)

        hexagon(
            center = p(-10f, 810f),
            radius = 110f * scaleX,
            style = Stroke(width = 10f * scaleX, join = StrokeJoin.Round),
            color = PremiumHexLine,
        )
    }
}
