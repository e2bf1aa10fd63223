@file:JvmName("FixStatusKt")

package com.renvatix.gnsslogger.domain

/**
 * True when this fix is at least as accurate as [limitMeters], or when no limit
 * is set. A fix with unknown accuracy fails a set limit rather than sneaking
 * through as if it were acceptable.
 */
fun Fix.meetsAccuracy(limitMeters: Float?): Boolean =
    limitMeters == null || (horizontalAccuracy != null && horizontalAccuracy <= limitMeters)

/**
 * True once waiting for this fix's accuracy to converge can stop: either it is
 * already good, or [waitedMillis] has exhausted the settle window. A stuck or
 * weak sky never blocks capture forever — the window is bounded.
 */
fun Fix.hasSettled(waitedMillis: Long): Boolean =
    waitedMillis >= FixStatus.SETTLE_WAIT_MILLIS ||
        (horizontalAccuracy != null && horizontalAccuracy <= FixStatus.GOOD_ACCURACY_METERS)

/**
 * Classifies the latest fix for the status readout: waiting without a [fix],
 * stale once its receipt is older than [staleAfterMillis], otherwise good or
 * poor by horizontal accuracy.
 */
fun fixStatus(
    fix: Fix?,
    nowMillis: Long,
    staleAfterMillis: Long = FixStatus.STALE_AFTER_MILLIS,
): FixStatus {
    if (fix == null) return FixStatus.Waiting
    // Age is measured from receipt, not from the fix time. A receipt time later than now gives a
    // negative age, which never counts as stale.
    val ageMillis = nowMillis - fix.receivedAtMillis
    // The test is strict, so an age exactly at the threshold stays fresh. Seconds truncate, so
    // 7,999 ms reports 7.
    if (ageMillis > staleAfterMillis) return FixStatus.Stale(ageMillis / 1000)
    val accuracy = fix.horizontalAccuracy
    // Unknown accuracy is always Poor, never Good.
    return if (accuracy != null && accuracy <= FixStatus.GOOD_ACCURACY_METERS) {
        FixStatus.Good(accuracy)
    } else {
        FixStatus.Poor(accuracy)
    }
}
