/*
 * Simulates a second process start on this test's application. It first leaves a session open and
 * writes three legacy CSV files to GNSS_Logs, then calls onCreate again. It polls until no .csv
 * remains and then checks the closed session and the imported sessions and fixes. Last it checks
 * the osmdroid user agent and that the installed uncaught-exception handler writes a crash report.
 */
package com.renvatix.gnsslogger

import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.config.Configuration
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartupTest {
    private val app = ApplicationProvider.getApplicationContext<GnssLoggerApp>()

    @Test
    fun startClosesOpenSessionsImportsLegacyLogsAndCapturesCrashes() = runBlocking {
        // This session is never ended; it is later expected to carry endedAt 1000, its own start
        // time.
        val open = app.repository.startSession(1_000L, batteryPercent = 90)
        val dir = File(app.getExternalFilesDir(null) ?: app.filesDir, "GNSS_Logs").apply { mkdirs() }
        val header = "No,Time,Latitude,Longitude,Altitude,Speed,Bearing,MSL,VAcc\n"
        // The second row has only seven columns and bearing 0.0; the checks below expect a null
        // bearing for it, and a time 5 s after the first row.
        File(dir, "a_good.csv").writeText(
            header + "1,2024-05-01 10:00:00,48.1,11.5,500.0,1.5,90.0,452.0,3.0\n" +
                "2,2024-05-01 10:00:05,48.1001,11.5001,501.0,1.4,0.0\n",
        )
        // The first row's time cannot be read; pointCount 1 later shows that only that row is
        // dropped.
        File(dir, "b_bad_row.csv").writeText(header + "1,not a time,48.1,11.5,1,1,1\n2,2024-05-01 11:00:00,48.2,11.6,1,1,1\n")
        // Header only: the file is still renamed to .imported, but no session is made from it.
        File(dir, "c_no_fixes.csv").writeText(header)
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        // The handler is saved here and restored at the end, so the one onCreate installs does not
        // stay the default for other tests.
        Thread.setDefaultUncaughtExceptionHandler { _, _ -> }

        // A new start of the process: onCreate again, now that there is something to do.
        app.onCreate()
        // The import runs off this thread: poll up to 10 s until every .csv is renamed, then wait
        // 200 ms more before reading the repository.
        val deadline = System.currentTimeMillis() + 10_000
        while (dir.listFiles()!!.any { it.extension == "csv" } && System.currentTimeMillis() < deadline) Thread.sleep(20)
        Thread.sleep(200)

        assertEquals(listOf("a_good.csv.imported", "b_bad_row.csv.imported", "c_no_fixes.csv.imported"), dir.list()!!.sorted())
        val sessions = app.repository.sessions.first()
        // Only the session started above lacks importedFrom.
        assertEquals(listOf(open), sessions.filter { it.importedFrom == null }.map { it.id })
        assertEquals(1_000L, sessions.single { it.id == open }.endedAt)
        val imported = sessions.filter { it.importedFrom != null }.associateBy { it.importedFrom }
        assertEquals(setOf("a_good.csv", "b_bad_row.csv"), imported.keys)
        assertEquals(1, imported.getValue("b_bad_row.csv").pointCount)
        val fixes = app.repository.fixes(imported.getValue("a_good.csv").id).first()
        assertEquals(listOf(90f, null), fixes.map { it.bearing })
        assertEquals(452.0, fixes[0].mslAltitude!!, 0.0)
        // 10:00:00 to 10:00:05 gives 5000 ms.
        assertEquals(5_000L, fixes[1].timeMillis - fixes[0].timeMillis)

        assertEquals(app.packageName, Configuration.getInstance().userAgentValue)
        // Calling the default handler directly has to leave a report that CrashLog.pending can
        // read back.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("boom"))
        val report = CrashLog.pending(app)!!.readText()
        assertTrue(report, report.startsWith("GNSS Logger crash report") && "IllegalStateException: boom" in report)
        Thread.setDefaultUncaughtExceptionHandler(handler)
    }
}
