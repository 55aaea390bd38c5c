/*
 * Draws a branded header: a navy box, clipped to a caller-supplied shape, holds a Canvas honeycomb
 * band behind a column with an optional overline, a one-line title, an optional subtitle and a
 * caller slot. The title size is remembered state that the title's layout callback shrinks, so
 * each overflowing layout triggers another composition at a smaller size. hexPath supplies the
 * hexagon outlines the pattern draws, and brandBleed is a separate layout modifier that lets a
 * child overhang its host sideways and upward.
 */
package ru.zendevia.app.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.layout
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

const val BRAND_SLOGAN = "Личное остаётся личным"

val BRAND_HEADER_HEIGHT = 110.dp

val BrandNavy = Color(0xFF0B1220)
val BrandWasp = Color(0xFFFFD000)
val BrandOnNavy = Color(0xFFFAEEDA)
val BrandOnNavyMuted = Color(0xFFD3D1C7)
private val BrandPaper = Color(0xFF8E8778)

/**
 * Фирменная шапка: тёмно-синяя плашка с полосой сот у правого края,
 * необязательной надстрочной подписью, заголовком, подзаголовком и слотом [content].
 * Размер заголовка уменьшается, пока текст не поместится в одну строку (не меньше 16 sp).
 */
@Composable
fun BrandHeader(
    modifier: Modifier = Modifier,
    title: String = "ZendeVia",
    subtitle: String? = BRAND_SLOGAN,
    overline: String? = null,
    shape: Shape = RectangleShape,
    content: @Composable ColumnScope.() -> Unit = {}
) {
    Box(
        modifier
            .fillMaxWidth()
            .height(BRAND_HEADER_HEIGHT)
            .clip(shape)
            .background(BrandNavy),
        contentAlignment = Alignment.CenterStart
    ) {
        HoneycombPattern(Modifier.matchParentSize())
        Column(Modifier.padding(horizontal = 20.dp, vertical = 12.dp)) {
            if (overline != null) {
                Text(
                    overline,
                    color = BrandOnNavyMuted,
                    fontSize = 12.sp,
                    lineHeight = 16.sp
                )
                Spacer(Modifier.height(4.dp))
            }
            // Keyed on title, so a new title restarts at 26 instead of inheriting a size shrunk
            // for the previous text.
            var titleSize by remember(title) { mutableStateOf(26f) }
            Text(
                title,
                color = BrandWasp,
                fontSize = titleSize.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = (titleSize + 4f).sp,
                maxLines = 1,
                onTextLayout = { r ->
                    if (r.hasVisualOverflow && titleSize > 16f) {
                        // The loop stops once the size is no longer above 16, so the last step may
                        // go below it: from 26 the sizes run 23.92, 22.01, 20.25, 18.63, 17.14 and
                        // 15.77, and shrinking stops there.
                        titleSize *= 0.92f
                    }
                }
            )
            if (subtitle != null) {
                Spacer(Modifier.height(6.dp))
                Text(
                    subtitle,
                    color = BrandOnNavyMuted,
                    fontSize = 13.sp,
                    lineHeight = 18.sp
                )
            }
            content()
        }
    }
}

/**
 * Полоса шестиугольных сот у правого края: прозрачность контуров нарастает
 * от левой границы полосы к правому краю, несколько отмеченных ячеек
 * дополнительно обводятся цветом [BrandWasp].
 */
@Composable
private fun HoneycombPattern(modifier: Modifier) {
    Canvas(modifier) {
        val r = 12.dp.toPx()
        // Equals r times √3/2, half the height of a flat-topped hexagon whose corner radius is r.
        val h = r * 0.8660254f // половина высоты соты
        val stroke = Stroke(width = 1.dp.toPx())
        val fillStroke = Stroke(width = 1.5.dp.toPx())

        // Ширина полосы: 65% ширины, но не больше 280 dp.
        val bandWidth = minOf(size.width * 0.65f, 280.dp.toPx())
        // Left edge of the band; for a 400 dp wide header the band is min(260, 280) = 260 dp wide,
        // so it starts at 140 dp.
        val bandStartX = size.width - bandWidth
        // Column and row indices of the cells that get the extra highlight outline.
        val highlightedCells = setOf(1 to 0, 4 to 0, 2 to 5, 7 to 4)
        val highlights = mutableListOf<Pair<Path, Float>>()

        var ix = 0
        while (true) {
            // Columns step 1.5 r leftward from the right edge, the spacing at which flat-topped
            // hexagons tessellate.
            val cx = size.width - ix * 1.5f * r
            // Columns continue one radius past the band edge so partly covered cells are still
            // visited.
            if (cx < bandStartX - r) break
            // Odd columns drop by half a cell so they nest between their neighbours.
            val xShift = if (ix % 2 == 1) h else 0f
            var iy = 0
            while (true) {
                val cy = xShift + iy * 2f * h
                // Rows run until a centre lies more than half a cell below the bottom, so cells
                // cut by the edge are still drawn.
                if (cy > size.height + h) break
                val t = ((cx - bandStartX) / bandWidth).coerceIn(0f, 1f) // 0 — левая граница полосы … 1 — правый край
                // Cells at or left of the band edge get t = 0 and are neither drawn nor
                // highlighted, even if listed in highlightedCells.
                if (t > 0f) {
                    val hex = hexPath(cx, cy, r, h)
                    drawPath(hex, BrandPaper, alpha = 0.45f * t, style = stroke)
                    if ((ix to iy) in highlightedCells) highlights += hex to t
                }
                iy++
            }
            ix++
        }

        // Highlights are drawn after every outline so they sit on top, with alpha equal to their
        // position in the band.
        for ((path, t) in highlights) drawPath(path, BrandWasp, alpha = t, style = fillStroke)
    }
}

/** Расширяет содержимое на [horizontal] с обеих сторон за пределы хоста и
 *  сдвигает его на [top] вверх, уменьшая занимаемую высоту на ту же величину. */
fun Modifier.brandBleed(horizontal: Dp, top: Dp = 0.dp): Modifier = layout { measurable, constraints ->
    val bleed = horizontal.roundToPx()
    val overTop = top.roundToPx()
    // Only the width is forced; height constraints pass through. With bleed 32 px and a 300 px
    // host, the child is measured exactly 364 px wide.
    val widened = constraints.copy(
        minWidth = constraints.maxWidth + bleed * 2,
        maxWidth = constraints.maxWidth + bleed * 2
    )
    val placeable = measurable.measure(widened)
    // Reports the host's own width, so the parent lays out as if nothing overhangs, and never
    // reports a negative height.
    layout(constraints.maxWidth, (placeable.height - overTop).coerceAtLeast(0)) {
        // Shifting left by the bleed makes the overhang equal on both sides.
        placeable.place(-bleed, -overTop)
    }
}

/**
 * Outlines a flat-topped hexagon through its six corners, starting from the rightmost point.
 */
private fun hexPath(cx: Float, cy: Float, r: Float, h: Float): Path = Path().apply {
    moveTo(cx + r, cy)
    lineTo(cx + r / 2f, cy + h)
    lineTo(cx - r / 2f, cy + h)
    lineTo(cx - r, cy)
    lineTo(cx - r / 2f, cy - h)
    lineTo(cx + r / 2f, cy - h)
    close()
}
