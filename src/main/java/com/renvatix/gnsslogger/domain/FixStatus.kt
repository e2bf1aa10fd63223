package com.renvatix.gnsslogger.domain

/**
 * The quality of the most recent fix, for the status readout. Judged on
 * horizontal accuracy alone.
 */
sealed interface FixStatus {
    /** No fix yet. */
    object Waiting : FixStatus

    /** The last fix is older than the stale threshold. */
    data class Stale(val ageSeconds: Long) : FixStatus

    /** A recent fix whose accuracy meets the good threshold. */
    data class Good(val accuracyMeters: Float) : FixStatus

    /** A recent fix, but too loose (or of unknown accuracy) to call good. */
    data class Poor(val accuracyMeters: Float?) : FixStatus

    /**
     * Example: a 1,000 ms fix interval stays at the 5,000 ms floor, while a 10,000 ms interval
     * gives 30,000 ms, allowing three missed updates before a fix turns stale.
     */
    companion object {
        /** Accuracy at or below this counts as good. */
        const val GOOD_ACCURACY_METERS = 10f

        /**
         * How long to wait for accuracy to converge before accepting a fix
         * however loose it still is.
         */
        const val SETTLE_WAIT_MILLIS = 30_000L

        /** The minimum age after which a fix counts as stale. */
        const val STALE_AFTER_MILLIS = 5_000L

        /**
         * The stale threshold scaled with the configured fix interval, so a
         * slow interval does not turn every reading stale between updates.
         */
        fun staleAfterMillis(fixIntervalMillis: Long): Long =
            maxOf(STALE_AFTER_MILLIS, 3 * fixIntervalMillis)
    }
}
