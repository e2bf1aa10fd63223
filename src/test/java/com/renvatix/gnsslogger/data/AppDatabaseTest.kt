/*
 * Runs one cascade check against two databases, one built with a null name and one over a file
 * stamped at schema version 1. Deleting a session must also delete its points. Deleting a route
 * must delete its stops and leave waypoints that belong to no route.
 */
package com.renvatix.gnsslogger.data

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import androidx.test.core.app.ApplicationProvider
import com.renvatix.gnsslogger.domain.Fix
import com.renvatix.gnsslogger.domain.Waypoint
import com.renvatix.gnsslogger.domain.WaypointSource
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppDatabaseTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun freshDatabaseCascadesDeletes() = runBlocking { checkCascades(AppDatabase.build(context, null)) }

    @Test
    fun versionOneMigratesToTheCurrentSchema() = runBlocking {
        val file = context.getDatabasePath("old.db").apply { parentFile!!.mkdirs() }
        // This yields an empty SQLite file whose version is 1, so build must migrate it; use
        // closes it before build opens it.
        SQLiteDatabase.openOrCreateDatabase(file, null).use { it.version = 1 }
        checkCascades(AppDatabase.build(context, "old.db"))
    }

    private suspend fun checkCascades(db: AppDatabase) {
        val logs = LogRepository(db.logDao())
        val kept = logs.importTrack(listOf(Fix(1_000, 1.0, 2.0)), "kept.gpx")
        // Two points, the second in segment 1, so deleting this session has to remove both.
        val gone = logs.importTrack(listOf(Fix(1_000, 1.0, 2.0), Fix(2_000, 1.1, 2.1, segment = 1)), "gone.gpx")
        logs.deleteSessions(listOf(gone))
        assertEquals(listOf(kept), logs.sessions.first().map { it.id })
        assertEquals(0, db.logDao().pointCountOnce(gone))
        assertEquals(1, db.logDao().pointCountOnce(kept))

        val places = WaypointRepository(db.waypointDao())
        val stop = Waypoint(name = "a", latitude = 1.0, longitude = 2.0, source = WaypointSource.MAP, createdAtMillis = 5)
        // Stops a and b form route "r"; the "loose" waypoint is added without a route.
        places.add(listOf(stop, stop.copy(name = "b")), routeName = "r")
        places.add(listOf(stop.copy(name = "loose")))
        val route = places.places.first().routes.single()
        assertEquals(listOf("a", "b"), route.stops.map { it.name })
        places.deleteRoute(route.id)
        assertEquals(emptyList<WaypointEntity>(), db.waypointDao().stops(route.id))
        // Only the routeless waypoint survives deleteRoute.
        assertEquals(listOf("loose"), places.places.first().all.map { it.name })
        db.close()
    }
}
