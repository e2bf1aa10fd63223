/*
 * Draws a numbered round map marker as a Drawable. Its intrinsic size comes from screen density.
 * Drawing fills a circle, strokes a white edge over it and centres the number in white. Alpha and
 * colour filters are ignored, so the marker keeps its own paints.
 */
package com.renvatix.gnsslogger.ui

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Typeface
import android.graphics.drawable.Drawable

/**
 * Round marker in the given colour with a white edge and its number drawn in white at the centre.
 */
internal class NumberedDot(
    private val number: Int,
    color: Int,
    density: Float,
) : Drawable() {
    /**
     * 26 scaled by density; at a density of 2.0 this gives 52 px.
     */
    private val size = (26 * density).toInt()
    private val stroke = 2 * density
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { setColor(color) }
    private val edge = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        setColor(Color.WHITE)
        style = Paint.Style.STROKE
        strokeWidth = stroke
    }
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        setColor(Color.WHITE)
        textAlign = Paint.Align.CENTER
        // Figures are half the marker's size, 26 px for a 52 px marker.
        textSize = size * 0.5f
        typeface = Typeface.DEFAULT_BOLD
    }

    override fun draw(canvas: Canvas) {
        val cx = bounds.exactCenterX()
        val cy = bounds.exactCenterY()
        // The radius is inset by half the stroke so the edge stays inside the bounds; 52 px bounds
        // with a 4 px stroke give r = 24.
        val r = minOf(bounds.width(), bounds.height()) / 2f - stroke / 2f
        canvas.drawCircle(cx, cy, r, fill)
        canvas.drawCircle(cx, cy, r, edge)
        // Baseline so the figures sit centred in the dot.
        canvas.drawText(number.toString(), cx, cy - (text.ascent() + text.descent()) / 2f, text)
    }

    override fun setAlpha(alpha: Int) = Unit

    override fun setColorFilter(colorFilter: ColorFilter?) = Unit

    /**
     * Reported as translucent because the corners outside the circle stay transparent.
     */
    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT

    override fun getIntrinsicWidth(): Int = size

    override fun getIntrinsicHeight(): Int = size
}
