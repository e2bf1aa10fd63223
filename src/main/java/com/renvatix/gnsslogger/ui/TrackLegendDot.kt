package com.renvatix.gnsslogger.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope

/** The legend's filled dot swatch. */
internal val TrackLegendDot: DrawScope.() -> Unit = {
    drawCircle(color = Color(END_COLOR), radius = size.minDimension / 3f)
}
