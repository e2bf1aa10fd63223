package com.renvatix.gnsslogger.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope

/** The legend's filled dot swatch. */
internal val TrackLegendDot: DrawScope.() -> Unit = {
    drawCircle(color = Color(0xFFB3261E.toInt()), radius = size.minDimension / 3f)
}
