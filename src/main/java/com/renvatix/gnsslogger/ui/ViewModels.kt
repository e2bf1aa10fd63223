package com.renvatix.gnsslogger.ui

/**
 * How long the view models' state flows stay subscribed upstream after the last collector
 * leaves: five seconds.
 */
internal const val STOP_DELAY_MILLIS = 5_000L
