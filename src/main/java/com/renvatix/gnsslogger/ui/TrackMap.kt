/*
 * Draws a recorded track on the remembered osmdroid map and lays a Compose legend over it. A
 * DisposableEffect keyed on the map, the fixes and the stretches builds one polyline per line and
 * two markers, adds them to the map's overlays and fits the view around every fix. Its onDispose
 * removes exactly those overlays, so a change of input replaces the drawing rather than stacking a
 * second one. The legend follows the same choice as the lines: the slope legend when stretches are
 * given, the plain track swatch otherwise.
 */
package com.renvatix.gnsslogger.ui

import android.graphics.drawable.GradientDrawable
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.renvatix.gnsslogger.R
import com.renvatix.gnsslogger.domain.Fix
import com.renvatix.gnsslogger.domain.Stretch
import com.renvatix.gnsslogger.domain.Track
import org.osmdroid.util.BoundingBox
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polyline

/** Colour of a track line that is not coloured by slope; the legend's line swatch. */
internal const val TRACK_COLOR = 0xFF1565C0.toInt()
/**
 * Stroke colour of the start marker's ring.
 */
internal const val START_COLOR = 0xFF2E7D32.toInt()
/**
 * Fill colour of the end marker's dot.
 */
internal const val END_COLOR = 0xFFB3261E.toInt()

/**
 * A recorded track on the map, fitted to it: one line per segment, or one per stretch coloured
 * by its slope when [stretches] are given, with start and end markers and a small legend.
 */
@Composable
fun TrackMap(fixes: List<Fix>, modifier: Modifier = Modifier, stretches: List<Stretch>? = null) {
    val context = LocalContext.current
    val mapView = rememberMapView()
    val startTitle = stringResource(R.string.map_marker_start)
    val endTitle = stringResource(R.string.map_marker_end)
    // Runs again whenever the map, fixes or stretches change; Compose calls the previous onDispose
    // first, so the old lines and markers are gone before the new ones are added.
    DisposableEffect(mapView, fixes, stretches) {
        // Pixels per dp, used to size the marker drawables: at 2.0 the start ring is 32 px across.
        val density = context.resources.displayMetrics.density
        val track = TrackLines()
        val lines = if (stretches == null) {
            // Without stretches every segment becomes one line in the same colour.
            Track.segments(fixes).map { TRACK_COLOR to it }
        } else {
            // Each stretch takes the fixes of its segment within its time span.
            stretches.map { s ->
                slopeColor(s.slope) to fixes.filter { it.segment == s.segment && it.timeMillis in s.startMillis..s.endMillis }
            }
        }
        // Each line's point count is also added to the running total kept in track.
        lines.forEach { (color, points) ->
            track.lines += trackLine(mapView, points, color)
            track.pointCount += points.size
        }
        // fixes must not be empty, because first() and last() throw on an empty list.
        val markers = listOf(
            marker(mapView, fixes.first(), startTitle, ring(START_COLOR, density)),
            marker(mapView, fixes.last(), endTitle, dot(END_COLOR, density)),
        )
        // Markers are added after the lines, so they are drawn on top of them.
        mapView.overlays.addAll(track.lines)
        mapView.overlays.addAll(markers)
        // The box spans every fix, including fixes that fall in no stretch.
        val box = BoundingBox.fromGeoPointsSafe(fixes.map { GeoPoint(it.latitude, it.longitude) })
        // A width of zero means the view is not laid out yet and has no size to fit the box into,
        // so the zoom waits for the first layout; 48 is the border in pixels kept around the box,
        // and the zoom is not animated.
        if (mapView.width > 0) {
            mapView.zoomToBoundingBox(box, false, 48)
        } else {
            mapView.addOnFirstLayoutListener { _, _, _, _, _ -> mapView.zoomToBoundingBox(box, false, 48) }
        }
        // Requests a redraw so the new overlays appear at once.
        mapView.invalidate()
        // Removes only the overlays this run added; any other overlays on the shared map stay.
        onDispose {
            mapView.overlays.removeAll(track.lines)
            mapView.overlays.removeAll(markers)
        }
    }
    // Clipping keeps the map view from drawing past the box.
    Box(modifier.clipToBounds()) {
        // The factory hands back the remembered view, so recomposition keeps the same MapView and
        // its overlays.
        AndroidView(factory = { mapView }, modifier = Modifier.fillMaxSize())
        Surface(
            Modifier.align(Alignment.BottomStart).padding(8.dp),
            shape = MaterialTheme.shapes.small,
            tonalElevation = 2.dp,
        ) {
            Row(Modifier.padding(6.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // The same condition that chose the line colours above.
                if (stretches != null) {
                    SlopeLegend()
                } else {
                    LegendItem(TrackLegendLine, stringResource(R.string.map_legend_track))
                }
                // The start and end entries reuse the marker titles, so the legend and the marker
                // popups match.
                LegendItem(TrackLegendHalo, startTitle)
                LegendItem(TrackLegendDot, endTitle)
            }
        }
    }
}

/**
 * One legend entry: a 14 dp swatch drawn by the given lambda, then its label.
 */
@Composable
private fun LegendItem(swatch: DrawScope.() -> Unit, label: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Canvas(Modifier.size(14.dp), onDraw = swatch)
        Text(label, Modifier.padding(start = 4.dp), style = MaterialTheme.typography.bodySmall)
    }
}

/** A recorded line through [fixes] on [map], 6 dp wide. */
internal fun trackLine(map: MapView, fixes: List<Fix>, color: Int) = Polyline(map).apply {
    // One GeoPoint per fix, in list order.
    setPoints(fixes.map { GeoPoint(it.latitude, it.longitude) })
    outlinePaint.color = color
    // 6 dp converted to pixels, for example 18 px at density 3.
    outlinePaint.strokeWidth = 6 * map.resources.displayMetrics.density
}

private fun marker(map: MapView, fix: Fix, title: String, icon: GradientDrawable) = Marker(map).apply {
    position = GeoPoint(fix.latitude, fix.longitude)
    this.title = title
    this.icon = icon
    // Centres the icon on the fix, which suits the round ring and dot.
    setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER)
}

/** The start marker: a ring, like the legend's halo swatch. */
private fun ring(color: Int, density: Float) = GradientDrawable().apply {
    shape = GradientDrawable.OVAL
    // Stroke only, so the inside of the ring stays see-through; at density 2.5 the 3 dp stroke
    // truncates to 7 px and the 16 dp size to 40 px.
    setStroke((3 * density).toInt(), color)
    setSize((16 * density).toInt(), (16 * density).toInt())
}

/** The end marker: a filled dot, like the legend's dot swatch. */
private fun dot(color: Int, density: Float) = GradientDrawable().apply {
    shape = GradientDrawable.OVAL
    // Filled and without a stroke, 12 dp across.
    setColor(color)
    setSize((12 * density).toInt(), (12 * density).toInt())
}
