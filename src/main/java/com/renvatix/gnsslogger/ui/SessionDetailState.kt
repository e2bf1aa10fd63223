package com.renvatix.gnsslogger.ui

import com.renvatix.gnsslogger.data.SessionEntity
import com.renvatix.gnsslogger.domain.Fix

/**
 * A past session together with its recorded fixes.
 */
data class SessionDetailState(val session: SessionEntity, val fixes: List<Fix>)
