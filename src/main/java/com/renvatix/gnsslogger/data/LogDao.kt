/*
 * Room data-access interface for recording sessions and their location points. It starts and ends
 * sessions and appends points singly or in batches. It reads them back either as Flows that
 * re-emit when the tables change or as one-shot suspend calls. The id returned by insertSession is
 * the key that point rows carry as sessionId and that endSession takes.
 */
package com.renvatix.gnsslogger.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface LogDao {
    @Insert
    suspend fun insertSession(session: SessionEntity): Long

    @Query("UPDATE sessions SET endedAt = :endedAt, batteryEnd = :batteryEnd, screenOnCount = :screenOnCount, screenOnMillis = :screenOnMillis WHERE id = :id")
    suspend fun endSession(id: Long, endedAt: Long, batteryEnd: Int?, screenOnCount: Int?, screenOnMillis: Long?)

    @Insert
    suspend fun insertPoint(point: PointEntity): Long

    @Insert
    suspend fun insertPoints(points: List<PointEntity>)

    /**
     * Each correlated subquery runs per session, so a session with no points gets pointCount 0 and
     * null first and last times.
     */
    @Query(
        "SELECT s.*, " +
            "(SELECT COUNT(*) FROM points p WHERE p.sessionId = s.id) AS pointCount, " +
            "(SELECT MIN(p.timeMillis) FROM points p WHERE p.sessionId = s.id) AS firstPointTime, " +
            "(SELECT MAX(p.timeMillis) FROM points p WHERE p.sessionId = s.id) AS lastPointTime " +
            "FROM sessions s ORDER BY s.startedAt DESC",
    )
    fun sessions(): Flow<List<SessionSummary>>

    @Query("SELECT * FROM sessions WHERE id = :id")
    fun session(id: Long): Flow<SessionEntity?>

    @Query("SELECT * FROM points WHERE sessionId = :sessionId ORDER BY timeMillis")
    fun points(sessionId: Long): Flow<List<PointEntity>>

    @Query("SELECT * FROM points WHERE sessionId = :sessionId ORDER BY timeMillis")
    suspend fun pointsOnce(sessionId: Long): List<PointEntity>

    @Query("SELECT COUNT(*) FROM points WHERE sessionId = :sessionId")
    fun pointCount(sessionId: Long): Flow<Int>

    @Query("SELECT COUNT(*) FROM points WHERE sessionId = :sessionId")
    suspend fun pointCountOnce(sessionId: Long): Int

    @Query("DELETE FROM sessions WHERE id IN (:ids)")
    suspend fun deleteSessions(ids: List<Long>)

    /**
     * Sessions still open are closed with zero length, with endedAt equal to startedAt, and rows
     * already ended are untouched.
     */
    @Query("UPDATE sessions SET endedAt = startedAt WHERE endedAt IS NULL")
    suspend fun closeOpenSessions()
}
