/*
 * Draws a ride's stretches as stacked Compose charts of elevation, speed and gradient, plus a
 * speed-against-gradient scatter. TrackCharts decides which charts appear from how many stretches
 * carry both gradient and elevation, and wraps each one in Chart, which adds a title and an
 * optional legend. Plot sets each chart's range from its tick list, then hands the caller's draw
 * block two lambdas, toX and toY, that turn data values into canvas pixels. Each Plot keeps its
 * own pointer selection, and at maps that position back to a stretch for the text readout.
 */
package com.renvatix.gnsslogger.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.renvatix.gnsslogger.R
import com.renvatix.gnsslogger.domain.Display
import com.renvatix.gnsslogger.domain.Slope
import com.renvatix.gnsslogger.domain.Stretch
import com.renvatix.gnsslogger.domain.TrackStats
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.log10
import kotlin.math.pow

/**
 * Multiplier from metres per second to kilometres per hour, applied to every speed before
 * plotting: 5 m/s becomes 18 km/h.
 */
internal const val KMH = 3.6

// ARGB colours for each slope, shared by the charts and the legend.
const val SLOPE_DOWN_COLOR = 0xFF1565C0.toInt()
const val SLOPE_LEVEL_COLOR = 0xFF5F6368.toInt()
const val SLOPE_UP_COLOR = 0xFFB3261E.toInt()

internal val SeriesColor = Color(0xFF2A78D6)
/**
 * The y-label column shares this height and spreads its labels with SpaceBetween, so the labels
 * sit at the evenly spaced grid lines.
 */
private val PLOT_HEIGHT = 160.dp
/**
 * Reused as the start padding of the x-label row, so those labels begin at the plot's left edge,
 * not under the y labels.
 */
private val AXIS_WIDTH = 44.dp
internal val GridColor = Color(0xFFE1E0DD)

/**
 * A null slope falls through to the level colour, like Slope.LEVEL.
 */
fun slopeColor(slope: Slope?): Int = when (slope) {
  Slope.UP -> SLOPE_UP_COLOR
  Slope.DOWN -> SLOPE_DOWN_COLOR
  else -> SLOPE_LEVEL_COLOR
}

/**
 * The ride drawn as stacked charts — elevation, speed, gradient and speed against gradient —
 * all built from [TrackStats.stretches].
 */
@Composable
fun TrackCharts(stats: TrackStats, modifier: Modifier = Modifier) {
  val stretches = stats.stretches
  // At least two stretches are needed to draw any line; this also guarantees first() and last()
  // below have a stretch to return.
  if (stretches.size < 2) {
    Message(stringResource(R.string.charts_empty), modifier)
    return
  }
  // Stretches carrying a gradient and altitude — the elevation, gradient and scatter charts
  // need them; the speed chart works without.
  val graded = remember(stretches) { stretches.filter { it.gradient != null && it.elevationMeters != null } }
  // Origin of the speed chart's time axis; every x there is minutes since this start.
  val rideStart = stretches.first().startMillis

  Column(
    modifier = modifier
      .fillMaxSize()
      .verticalScroll(rememberScrollState())
      .padding(16.dp),
    verticalArrangement = Arrangement.spacedBy(24.dp),
  ) {
    // Elevation over distance.
    if (graded.size >= 2) {
      Chart(stringResource(R.string.chart_elevation), legend = true) {
        // Each segment runs from one stretch's end to the next stretch's end and takes the later
        // stretch's slope colour; x is in km, so the readout lookup also divides endMeters by
        // 1000.
        Plot(
          xMin = 0.0, xMax = stats.distanceMeters / 1000,
          yTicks = ticks(graded.map { it.elevationMeters ?: 0.0 }),
          xLabel = ChartNumberFormatter,
          readout = { x -> readout(stretches.at(x) { it.endMeters / 1000 }) },
        ) { toX, toY ->
          graded.zipWithNext { a, b ->
            drawLine(
              Color(slopeColor(b.slope)), Offset(toX(a.endMeters / 1000), toY(a.elevationMeters ?: 0.0)),
              Offset(toX(b.endMeters / 1000), toY(b.elevationMeters ?: 0.0)), strokeWidth = 2.dp.toPx(),
            )
          }
        }
      }
    }
    // Speed over elapsed minutes, each stretch coloured by its slope.
    Chart(stringResource(R.string.chart_speed)) {
      // Each stretch is a flat segment at its own speed, spanning its start to end minutes. Adding
      // 0.0 to the tick input keeps zero on the axis. The readout turns minutes back into
      // milliseconds before looking up the stretch.
      Plot(
        xMin = 0.0, xMax = (stretches.last().endMillis - rideStart) / 60_000.0,
        yTicks = ticks(stretches.map { it.speed * KMH } + 0.0),
        xLabel = { "${Display.number(it, 0)} min" },
        readout = { x ->
          stretches.at(rideStart + x * 60_000.0) { it.endMillis.toDouble() }
            .let { "${Display.number((it.startMillis - rideStart).toDouble() / 60_000, 0)} min · ${readout(it)}" }
        },
      ) { toX, toY ->
        stretches.forEach { s ->
          drawLine(
            Color(slopeColor(s.slope)), Offset(toX((s.startMillis - rideStart) / 60_000.0), toY(s.speed * KMH)),
            Offset(toX((s.endMillis - rideStart) / 60_000.0), toY(s.speed * KMH)), strokeWidth = 1.5.dp.toPx(),
          )
        }
      }
    }
    // Gradient over distance.
    if (graded.size >= 2) {
      Chart(stringResource(R.string.chart_gradient), legend = true) {
        // Gradients are fractions, so × 100 gives percent; the added 0.0 keeps the zero baseline
        // inside the y range.
        Plot(
          xMin = 0.0, xMax = stats.distanceMeters / 1000,
          yTicks = ticks(graded.map { it.gradient!! * 100 } + 0.0),
          xLabel = { "${Display.number(it, 0)} km" },
          readout = { x -> readout(stretches.at(x) { it.endMeters / 1000 }) },
          // A bar from 0 to each stretch's gradient, spanning the stretch.
          draw = GradedStretchBars(graded),
        )
      }
      // Speed against gradient, one dot per stretch.
      Chart(stringResource(R.string.chart_scatter)) {
        // Round ticks over the gradients, including zero, set the scatter's x range, so its ends
        // fall on round percentages.
        val xs = ticks(graded.map { it.gradient!! * 100 } + 0.0)
        Plot(
          xMin = xs.first(), xMax = xs.last(), yTicks = ticks(graded.map { it.speed * KMH } + 0.0),
          xLabel = { "${Display.number(it, 0)} %" }, readout = null,
          // The x = 0 line, then a white-edged dot per stretch.
          draw = PlotGridAndMarkers(graded),
        )
      }
    }
    Text(
      text = stringResource(R.string.charts_note),
      style = MaterialTheme.typography.bodySmall,
    )
  }
}

/** One chart: a title, an optional slope legend, then its plot. */
@Composable
private fun Chart(title: String, legend: Boolean = false, content: @Composable () -> Unit) {
  Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
    Text(title, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
    if (legend) SlopeLegend()
    content()
  }
}

/** A plot area with y-axis labels, x end labels, an optional pointer readout and the caller's drawing. */
@Composable
private fun Plot(
  xMin: Double,
  xMax: Double,
  yTicks: List<Double>,
  xLabel: (Double) -> String,
  readout: (@Composable (Double) -> String)?,
  draw: DrawScope.(toX: (Double) -> Float, toY: (Double) -> Float) -> Unit,
) {
  // The pointer's x position in pixels, and the plot width it is measured against.
  var selection by remember { mutableStateOf<Float?>(null) }
  // Starts at 1 so the pixel-to-data division is defined before the first draw reports the real
  // width.
  var widthPx by remember { mutableFloatStateOf(1f) }
  // A zero or negative span becomes 1, which keeps toX finite when xMin equals xMax.
  val xSpan = (xMax - xMin).takeIf { it > 0 } ?: 1.0
  val yMin = yTicks.first()
  val ySpan = (yTicks.last() - yMin).takeIf { it > 0 } ?: 1.0
  // Gives one decimal when the tick step is below 1, e.g. ticks 0, 0.5, 1. The step divisor is
  // held at 1 or more for a single tick.
  val yDecimals = if (ySpan / (yTicks.size - 1).coerceAtLeast(1) < 1) 1 else 0

  Column {
    if (readout != null) {
      val selected = selection
      // Pointer pixels become a data value by fraction of width: at 100 px on a 400 px plot
      // spanning 0–20 km, the readout is for 5 km.
      val label = selected?.let { readout(xMin + (it / widthPx).coerceIn(0f, 1f) * xSpan) }
      Text(
        label ?: stringResource(R.string.chart_hint),
        style = MaterialTheme.typography.bodySmall,
      )
    }
    Row(modifier = Modifier.fillMaxWidth().height(PLOT_HEIGHT)) {
      Column(
        modifier = Modifier.width(AXIS_WIDTH).fillMaxHeight().padding(end = 6.dp),
        verticalArrangement = Arrangement.SpaceBetween,
        horizontalAlignment = Alignment.End,
      ) {
        // Top edge first so ticks run downward in value, matching the plot.
        for (tick in yTicks.reversed()) {
          Text(Display.number(tick, yDecimals), style = MaterialTheme.typography.labelSmall)
        }
      }
      // Taps and horizontal drags both set the selection; keying on Unit keeps each detector
      // running across recompositions.
      Canvas(
        modifier = Modifier
          .weight(1f)
          .fillMaxHeight()
          .pointerInput(Unit) { detectTapGestures { selection = it.x } }
          .pointerInput(Unit) { detectHorizontalDragGestures { change, _ -> selection = change.position.x } },
      ) {
        // Records the drawn width so the readout above can scale the pointer position.
        widthPx = size.width
        val toX = { x: Double -> ((x - xMin) / xSpan * size.width).toFloat() }
        // Canvas y grows downward, so the value is flipped: yMin lands on the bottom edge and the
        // top tick on the top edge.
        val toY = { y: Double -> (size.height - (y - yMin) / ySpan * size.height).toFloat() }
        for (tick in yTicks) {
          drawLine(GridColor, Offset(0f, toY(tick)), Offset(size.width, toY(tick)), strokeWidth = 1.dp.toPx())
        }
        // Drawn after the grid so the data sits on top of the grid lines.
        draw(toX, toY)
        selection?.let { if (readout != null) {
          // A drag can go past either edge; the cursor line is clamped to the plot.
          val x = it.coerceIn(0f, size.width)
          drawLine(Color.Black, Offset(x, 0f), Offset(x, size.height), strokeWidth = 1.dp.toPx())
        } }
      }
    }
    Row(modifier = Modifier.fillMaxWidth().padding(start = AXIS_WIDTH), horizontalArrangement = Arrangement.SpaceBetween) {
      // Only the two ends of the x axis are labelled.
      Text(xLabel(xMin), style = MaterialTheme.typography.labelSmall)
      Text(xLabel(xMax), style = MaterialTheme.typography.labelSmall)
    }
  }
}

/** The slope-colour key shown above the slope-coloured charts. */
@Composable
fun SlopeLegend(modifier: Modifier = Modifier) {
  Row(modifier, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
    listOf(Slope.UP to R.string.legend_up, Slope.LEVEL to R.string.legend_level, Slope.DOWN to R.string.legend_down)
      .forEach { (slope, label) ->
        Row(verticalAlignment = Alignment.CenterVertically) {
          // Swatches use slopeColor, so they match the line colours in the charts.
          Canvas(Modifier.size(12.dp)) { drawRect(Color(slopeColor(slope))) }
          Text(stringResource(label), style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(start = 6.dp))
        }
      }
  }
}

/** The stretch a plot x value falls within. */
private fun List<Stretch>.at(value: Double, end: (Stretch) -> Double): Stretch =
  firstOrNull { end(it) >= value } ?: last()

/**
 * Fills the chart_readout string with the stretch's end distance, elevation, gradient and speed.
 * It is composable because stringResource reads resources during composition.
 */
@Composable
private fun readout(stretch: Stretch): String = stringResource(
  R.string.chart_readout,
  Display.distance(stretch.endMeters),
  Display.meters(stretch.elevationMeters),
  Display.gradient(stretch.gradient),
  Display.speedKmh(stretch.speed),
)

/** A handful of round tick values spanning [values], for axis grids and labels. */
fun ticks(values: List<Double>): List<Double> {
  // An empty list starts from 0 and gets ticks 0, 0.5, 1.
  val min = values.minOrNull() ?: 0.0
  // If every value is equal, max becomes min + 1, so the span is never zero and log10 below gets a
  // positive value.
  val max = values.maxOrNull()?.takeIf { it > min } ?: min + 1
  val rough = (max - min) / 4
  // Splits the span into about four steps and snaps each to 1, 2, 5 or 10 times a power of ten.
  // For values 0–37, rough is 9.25, magnitude is 1 and the ratio is above 5, so the step is 10.
  val magnitude = 10.0.pow(floor(log10(rough)))
  val step = when {
    rough / magnitude <= 1 -> 1.0
    rough / magnitude <= 2 -> 2.0
    rough / magnitude <= 5 -> 5.0
    else -> 10.0
  } * magnitude
  // floor and ceil widen the range outward, so the ticks enclose every value: 0–37 gives 0, 10,
  // 20, 30, 40.
  val first = floor(min / step).toLong()
  val last = ceil(max / step).toLong()
  return (first..last).map { it * step }
}
