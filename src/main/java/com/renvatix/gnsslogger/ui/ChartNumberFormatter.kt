package com.renvatix.gnsslogger.ui

import com.renvatix.gnsslogger.domain.Display

/**
 * Formats chart tick numbers through [Display.number].
 */
internal object ChartNumberFormatter : (Double) -> String {
    /**
     * Every tick, negative or positive, goes through this one call with 0 as the second argument.
     */
    override fun invoke(value: Double): String = Display.number(value, 0)
}
