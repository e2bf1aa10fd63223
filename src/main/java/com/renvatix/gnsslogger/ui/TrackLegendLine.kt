package com.renvatix.gnsslogger.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope

/**
 * The legend's line swatch: a horizontal stroke across the middle of the item.
 */
internal val TrackLegendLine: DrawScope.() -> Unit = {
    drawLine(
        color = Color(TRACK_COLOR),
        start = Offset(0f, size.height / 2f),
        end = Offset(size.width, size.height / 2f),
        strokeWidth = size.minDimension / 4f,
    )
}
