package com.renvatix.gnsslogger.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import com.renvatix.gnsslogger.domain.Stretch
import kotlin.math.max
import kotlin.math.min

/**
 * Draws a bar for each graded stretch, spanning its distance (km) along x and from 0 up to its
 * gradient (%) along y, coloured by [slopeColor].
 */
internal class GradedStretchBars(private val graded: List<Stretch>) :
    (DrawScope, (Double) -> Float, (Double) -> Float) -> Unit {
    /**
     * Bars are drawn in list order, so where stretches overlap the later one paints over the
     * earlier.
     */
    override fun invoke(plot: DrawScope, toX: (Double) -> Float, toY: (Double) -> Float) {
        val zeroY = toY(0.0)
        graded.forEach { stretch ->
            val grade = checkNotNull(stretch.gradient)
            // Gradient is a fraction: 0.04 plots at 4 %.
            val topY = toY(grade * 100)
            val left = toX(stretch.startMeters / 1000.0)
            // The min/max pair lets a negative gradient hang down from the zero line. Both sides
            // are at least 1 px so a flat or very short stretch stays visible.
            plot.drawRect(
                color = Color(slopeColor(stretch.slope)),
                topLeft = Offset(left, min(topY, zeroY)),
                size =
                    Size(
                        (toX(stretch.endMeters / 1000.0) - left).coerceAtLeast(1f),
                        (max(topY, zeroY) - min(topY, zeroY)).coerceAtLeast(1f),
                    ),
            )
        }
    }
}
