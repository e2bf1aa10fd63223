package com.renvatix.gnsslogger.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp
import com.renvatix.gnsslogger.domain.Stretch

/**
 * The custom canvas behind the series: a vertical gridline at x = 0, and a white-edged dot
 * marking each graded stretch at its gradient (%) and speed (km/h).
 */
internal class PlotGridAndMarkers(private val graded: List<Stretch>) :
    (DrawScope, (Double) -> Float, (Double) -> Float) -> Unit {
    override fun invoke(plot: DrawScope, toX: (Double) -> Float, toY: (Double) -> Float) {
        // The x = 0 line splits downhill from uphill gradients and runs the full canvas height.
        plot.drawLine(
            color = GridColor,
            start = Offset(toX(0.0), 0f),
            end = Offset(toX(0.0), plot.size.height),
            strokeWidth = with(plot) { 1.dp.toPx() },
        )
        graded.forEach { stretch ->
            val grade = checkNotNull(stretch.gradient)
            // Speed is scaled by 3.6, so 5 m/s plots at 18 km/h.
            val point = Offset(toX(grade * 100), toY(stretch.speed * KMH))
            // The 5 dp white disc goes first so the 4 dp dot on top leaves a 1 dp white edge.
            plot.drawCircle(color = Color.White, radius = with(plot) { 5.dp.toPx() }, center = point)
            plot.drawCircle(color = SeriesColor.copy(alpha = 0.7f), radius = with(plot) { 4.dp.toPx() }, center = point)
        }
    }
}
