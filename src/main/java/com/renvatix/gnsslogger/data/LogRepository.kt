/*
 * Wraps LogDao to record, close, export and import GNSS logging sessions, converting between
 * stored points and Fix values. A recording runs startSession, then addFix for each fix, then
 * finishSession, which deletes the session if it got no points. Imports create a session that is
 * already closed and insert all of its points in one call. The legacy CSV import walks a directory
 * and renames each file it processes.
 */
package com.renvatix.gnsslogger.data

import com.renvatix.gnsslogger.domain.ExportFormat
import com.renvatix.gnsslogger.domain.Fix
import com.renvatix.gnsslogger.domain.LogCsv
import com.renvatix.gnsslogger.domain.TrackExport
import java.io.File
import java.time.ZoneId
import kotlinx.coroutines.flow.map

class LogRepository(private val dao: LogDao) {

    val sessions = dao.sessions()
    fun session(id: Long) = dao.session(id)
    /**
     * Maps each emitted point list to Fix values, so observers get domain objects on every update.
     */
    fun fixes(sessionId: Long) = dao.points(sessionId).map { list -> list.map { it.toFix() } }
    fun pointCount(sessionId: Long) = dao.pointCount(sessionId)

    suspend fun startSession(nowMillis: Long, batteryPercent: Int? = null): Long =
        dao.insertSession(SessionEntity(startedAt = nowMillis, endedAt = null, batteryStart = batteryPercent))

    suspend fun addFix(sessionId: Long, fix: Fix) {
        dao.insertPoint(fix.toPoint(sessionId))
    }

    /** End a session; discards it entirely if no fixes were ever recorded. */
    suspend fun finishSession(
        sessionId: Long, nowMillis: Long, batteryPercent: Int? = null,
        screenOnCount: Int? = null, screenOnMillis: Long? = null,
    ): Int {
        // Reads the count once instead of observing it, so the choice below uses the points stored
        // right now; the caller gets the same count back.
        val count = dao.pointCountOnce(sessionId)
        // A count of zero deletes the session instead of ending it, so empty recordings are not
        // kept.
        if (count == 0) dao.deleteSessions(listOf(sessionId))
        else dao.endSession(sessionId, nowMillis, batteryPercent, screenOnCount, screenOnMillis)
        return count
    }

    suspend fun deleteSessions(ids: Collection<Long>) {
        dao.deleteSessions(ids.toList())
    }

    /** Close any sessions still left open. */
    suspend fun closeOpenSessions() {
        dao.closeOpenSessions()
    }

    suspend fun export(sessionId: Long, format: ExportFormat, name: String): String =
        TrackExport.track(format, dao.pointsOnce(sessionId).map { it.toFix() }, name)

    suspend fun importTrack(fixes: List<Fix>, importedFrom: String): Long {
        // Start and end times come from the first and last list elements; an empty list makes
        // first() throw NoSuchElementException.
        val sessionId = dao.insertSession(
            SessionEntity(
                startedAt = fixes.first().timeMillis,
                endedAt = fixes.last().timeMillis,
                importedFrom = importedFrom,
            )
        )
        dao.insertPoints(fixes.map { it.toPoint(sessionId) })
        return sessionId
    }

    /** Import legacy .csv files from [directory], renaming each as .imported. */
    suspend fun importLegacyCsv(directory: File, zone: ZoneId): Int {
        var count = 0
        // listFiles yields null when the directory cannot be listed, and orEmpty turns that into
        // no files; sorting by name fixes the import order.
        for (file in directory.listFiles { f -> f.extension == "csv" }.orEmpty().sortedBy { it.name }) {
            val fixes = LogCsv.parseLegacy(file.readText(), zone)
            if (fixes.isNotEmpty()) {
                importTrack(fixes, file.name)
                count++
            }
            // Renames even when no fixes were parsed, so the extension no longer matches "csv" and
            // later runs skip the file.
            file.renameTo(File(directory, file.name + ".imported"))
        }
        // Counts only files that produced fixes, not every file renamed.
        return count
    }
}
