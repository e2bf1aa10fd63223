package com.renvatix.gnsslogger.ui

/**
 * Five seconds; private, so only code in ViewModels.kt can use it.
 */
private const val STOP_DELAY_MILLIS = 5_000L
