package com.renvatix.gnsslogger.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke

/** The legend's ring swatch. */
internal val TrackLegendHalo: DrawScope.() -> Unit = {
    drawCircle(
        color = Color(START_COLOR),
        style = Stroke(width = size.minDimension / 4f),
    )
}
