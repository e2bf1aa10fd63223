package com.renvatix.gnsslogger.domain

/** Things the operator can do about battery life. */
enum class BatterySuggestion {
    /** The screen was on for a large share of the session. */
    SCREEN,

    /** Fixes were requested often while the battery drained heavily. */
    FIX_INTERVAL,
}
