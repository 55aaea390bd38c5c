/*
 * Draws an animated hexagonal checkbox: a 48dp box holds a 24dp canvas that fills, outlines and
 * ticks a rounded hexagon. When checked changes, a 0..1 progress value and the outline colour
 * animate, and progress sets the alpha of both the fill and the tick. roundedHexagon builds the
 * outline path, which is used both for drawing and for the clip that bounds the clickable area.
 * When onClick is null, the box gets no clip and no click handling, so it only shows state.
 */
package ru.zendevia.app.ui.screens

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.GenericShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LocalRippleConfiguration
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin
import ru.zendevia.app.ui.theme.SoftRipple

/** Hexagonal clip used for the click area of [HoneycombCheck]. */
private val HexagonShape = GenericShape { size, _ ->
    addPath(
        roundedHexagon(
            Offset(size.width / 2f, size.height / 2f),
            min(size.width, size.height) / 2f,
            cornerFraction = 0.2f,
        )
    )
}

/** Soft press ripple + a wide touch target rather than a circular indication. */
@Suppress("FunctionName")
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HoneycombCheck(
    checked: Boolean,
    onClick: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    val primary = MaterialTheme.colorScheme.primary
    val onSurfaceVariant = MaterialTheme.colorScheme.onSurfaceVariant
    val onPrimary = MaterialTheme.colorScheme.onPrimary

    // Both animations use the same 160 ms tween, so the fill fade and the stroke colour change
    // stay in step.
    val progress by animateFloatAsState(
        targetValue = if (checked) 1f else 0f,
        animationSpec = tween(160),
        label = "honeycombProgress",
    )
    val strokeColor by animateColorAsState(
        targetValue = if (checked) primary else onSurfaceVariant,
        animationSpec = tween(160),
        label = "honeycombStroke",
    )

    // The clip comes before clickable, so the press ripple is bounded by the hexagon, not the 48dp
    // square.
    val clickModifier = if (onClick != null) {
        Modifier
                .clip(HexagonShape)
                .clickable(onClick = onClick)
    } else {
        Modifier
    }

    CompositionLocalProvider(LocalRippleConfiguration provides SoftRipple) {
        Box(
            modifier = modifier
                    .size(48.dp)
                    .then(clickModifier),
            contentAlignment = Alignment.Center,
        ) {
            Canvas(modifier = Modifier.size(24.dp)) {
                val strokeWidth = 2.dp.toPx()
                val center = Offset(size.width / 2f, size.height / 2f)
                // Pulling the radius in by half the stroke width keeps the outline inside the
                // canvas: a 24dp canvas with a 2dp stroke gives 12 - 1 = 11dp.
                val radius = (size.minDimension / 2f) - strokeWidth / 2f
                val hex = roundedHexagon(center, radius, cornerFraction = 0.2f)

                // At progress 0, the fill and tick are skipped entirely rather than drawn fully
                // transparent.
                if (progress > 0f) {
                    drawPath(hex, color = primary.copy(alpha = progress), style = Fill)
                }
                drawPath(
                    hex,
                    color = strokeColor,
                    style = Stroke(width = strokeWidth, join = StrokeJoin.Round),
                )

                if (progress > 0f) {
                    val check = Path().apply {
                        // Tick points are fractions of the radius, so the mark scales with the
                        // canvas; it runs from the left, down to a low point, then up to the
                        // right.
                        moveTo(center.x - radius * 0.42f, center.y + radius * 0.02f)
                        lineTo(center.x - radius * 0.12f, center.y + radius * 0.32f)
                        lineTo(center.x + radius * 0.44f, center.y - radius * 0.30f)
                    }
                    drawPath(
                        check,
                        color = onPrimary.copy(alpha = progress),
                        style = Stroke(
                            width = strokeWidth,
                            cap = StrokeCap.Round,
                            join = StrokeJoin.Round,
                        ),
                    )
                }
            }
        }
    }
}

/** Pointy-top hexagon with rounded corners (each vertex replaced by a quadratic curve). */
private fun roundedHexagon(center: Offset, radius: Float, cornerFraction: Float): Path {
    // Angles start at -90 degrees, so vertex 0 points straight up (screen y grows downward), then
    // step 60 degrees clockwise: i = 1 sits at -30 degrees, upper right.
    val vertices = (0 until 6).map { i ->
        val angle = Math.toRadians((60 * i - 90).toDouble())
        Offset(
            center.x + radius * cos(angle).toFloat(),
            center.y + radius * sin(angle).toFloat(),
        )
    }
    return Path().apply {
        for (i in 0 until 6) {
            // Indices wrap modulo 6, so vertex 0's previous neighbour is vertex 5 and vertex 5's
            // next is vertex 0.
            val prev = vertices[(i + 5) % 6]
            val curr = vertices[i]
            val next = vertices[(i + 1) % 6]
            // Each corner is cut at cornerFraction of the way toward each neighbour; because a
            // regular hexagon's side equals its radius, 0.2 trims 0.2 × radius from both ends of
            // every side, leaving 60% of each side straight.
            val a = lerpOffset(curr, prev, cornerFraction)
            val b = lerpOffset(curr, next, cornerFraction)
            // The first point starts the path; later ones draw the straight segment from the
            // previous corner's end.
            if (i == 0) moveTo(a.x, a.y) else lineTo(a.x, a.y)
            // The vertex itself is the control point, so the curve bends toward the corner without
            // touching it.
            quadraticBezierTo(curr.x, curr.y, b.x, b.y)
        }
        // close joins the last curve's end back to the first corner's start, drawing the final
        // straight side.
        close()
    }
}

/**
 * Linear interpolation: f = 0 returns a, f = 1 returns b.
 */
private fun lerpOffset(a: Offset, b: Offset, f: Float): Offset =
    Offset(a.x + (b.x - a.x) * f, a.y + (b.y - a.y) * f)
