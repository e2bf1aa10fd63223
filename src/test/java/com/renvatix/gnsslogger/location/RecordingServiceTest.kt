/*
 * Drives RecordingService under Robolectric with commands and simulated GPS fixes, then checks
 * what the repository stored, the notification title and the recorder's message. Every command is
 * followed by ServiceRunner.deliverNext so the service handles it before the test goes on. Every
 * fix waits until the session's stored point count equals the running total the test expects.
 */
package com.renvatix.gnsslogger.location

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.renvatix.gnsslogger.GnssLoggerApp
import com.renvatix.gnsslogger.ServiceRunner
import com.renvatix.gnsslogger.simulateFix
import com.renvatix.gnsslogger.until
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RecordingServiceTest {
    private val app = ApplicationProvider.getApplicationContext<GnssLoggerApp>()
    private val service = ServiceRunner(app)
    /**
     * Running total of fixes the test expects to be stored; fix() compares it with the session's
     * point count.
     */
    private var stored = 0
    private var latitude = 48.0

    @Before
    fun grant() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    }

    private fun command(command: (Context) -> Unit) {
        command(app)
        service.deliverNext()
    }

    /** A GPS fix of [accuracy] metres; [kept] says whether the recording is to store it. */
    private fun fix(accuracy: Float, kept: Boolean) {
        // Each fix moves 0.0001° north of the previous one.
        latitude += 0.0001
        simulateFix(app, latitude, 11.0, accuracy)
        if (kept) stored++
        val id = app.recorder.recording.value!!.sessionId
        // For a refused fix this condition already holds, so a wrongly stored fix only shows up at
        // the next kept fix or in the final list.
        until { runBlocking { app.repository.pointCount(id).first() } == stored }
    }

    /**
     * Title of the single posted notification; null when none, or more than one, is showing.
     */
    private fun notificationTitle(): String? =
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
            .singleOrNull()?.extras?.getString("android.title")

    @Test
    fun recordsFixesThatSettleAndMeetTheAccuracyInSegmentsAcrossAPause() = runBlocking {
        // The 20 m minimum accuracy is set before starting, so it applies from the first fix.
        app.settings.setMinAccuracy(20f)
        command(RecordingService::start)
        until { app.recorder.recording.value != null }
        val recording = app.recorder.recording.value!!
        assertEquals("Recording a track", notificationTitle())

        fix(15f, kept = false) // not yet settled
        fix(5f, kept = true) // settles
        fix(50f, kept = false) // too inaccurate for the 20 m minimum
        fix(15f, kept = true)
        // Once a fix has settled, the recording no longer reports settling.
        assertEquals(false, app.recorder.recording.value!!.settling)
        command(RecordingService::pause)
        assertEquals("Recording paused", notificationTitle())
        fix(5f, kept = false) // paused
        command(RecordingService::resume)
        fix(15f, kept = false) // settling again
        fix(3f, kept = true) // in the next segment
        command(RecordingService::stop)
        until { app.recorder.recording.value == null }

        val fixes = app.repository.fixes(recording.sessionId).first()
        // Only the three kept fixes remain. The one after resume opens segment 1.
        assertEquals(listOf(5f, 15f, 3f), fixes.map { it.horizontalAccuracy })
        assertEquals(listOf(0, 0, 1), fixes.map { it.segment })
        assertEquals(1, app.repository.session(recording.sessionId).first()!!.screenOnCount)
        assertEquals("Recording saved", app.recorder.message.value)
        // Stopping removes the notification.
        assertNull(notificationTitle())
    }

    @Test
    fun aRecordingWithoutFixesIsNotKept() = runBlocking {
        command(RecordingService::start)
        until { app.recorder.recording.value != null }
        val id = app.recorder.recording.value!!.sessionId
        command(RecordingService::stop)
        until { app.recorder.recording.value == null }
        assertEquals("Nothing was recorded, so nothing was saved.", app.recorder.message.value)
        // A session with no fixes is deleted and leaves only the message behind.
        assertNull(app.repository.session(id).first())
    }
}
