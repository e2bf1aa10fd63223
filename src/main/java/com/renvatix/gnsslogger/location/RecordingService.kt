/*
 * Records a track as a foreground service driven by four intent actions sent through the companion
 * functions. start shows the notification, begins counting screen use, opens a repository session
 * in the coroutine kept in starting, and feeds barometer readings into a PressureWindow; the fix
 * collector and each pause, resume and stop wait for that session first. The live Recording in
 * app.recorder is what the screens show, and onFix reads it to drop, settle and store each fix
 * under the current segment. Every coroutine runs in one main-thread scope, which onDestroy
 * cancels.
 */
package com.renvatix.gnsslogger.location

import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.os.BatteryManager
import android.os.IBinder
import android.os.PowerManager
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.renvatix.gnsslogger.GnssLoggerApp
import com.renvatix.gnsslogger.R
import com.renvatix.gnsslogger.domain.Fix
import com.renvatix.gnsslogger.domain.PressureWindow
import com.renvatix.gnsslogger.domain.ScreenUse
import com.renvatix.gnsslogger.domain.hasSettled
import com.renvatix.gnsslogger.domain.meetsAccuracy
import com.renvatix.gnsslogger.ui.MainActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * The foreground service that records a track: it opens a session, stores each fix that passes
 * the accuracy filter once the fix has settled, and closes the session on stop.
 */
class RecordingService : Service() {

    private val app get() = application as GnssLoggerApp

    /** Runs on the main thread, so the commands and fixes are handled one at a time. */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /** Opens the session; later commands wait for it. */
    private var starting: Job? = null
    /**
     * Stamped on each stored fix; starts at 0 and goes up by one with each resume.
     */
    private var segment = 0

    /** Wall time of the start or the last resume, from which settling is measured. */
    private var settlingSince = 0L
    /**
     * Fed by the barometer collector and asked for the pressure at each stored fix's time.
     */
    private val pressure = PressureWindow()
    /**
     * Null until start registers the screen receiver; onDestroy also uses it to tell whether that
     * receiver needs unregistering.
     */
    private var screenUse: ScreenUse? = null

    private val screenReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val now = System.currentTimeMillis()
            when (intent.action) {
                Intent.ACTION_SCREEN_ON -> screenUse?.screenOn(now)
                Intent.ACTION_SCREEN_OFF -> screenUse?.screenOff(now)
            }
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START -> start()
            ACTION_PAUSE -> pause()
            ACTION_RESUME -> resume()
            ACTION_STOP -> stop()
        }
        // If the system kills the service it is not recreated on its own, so a recording cut off
        // that way is not resumed.
        return START_NOT_STICKY
    }

    private fun start() {
        // A repeated start on an instance that has already begun a session is ignored.
        if (starting != null) return
        val now = System.currentTimeMillis()
        try {
            // Must come first: a service started with startForegroundService has to enter the
            // foreground promptly, and without location access startForeground for a location
            // service throws SecurityException.
            showNotification(paused = false)
        } catch (e: SecurityException) {
            // A location service cannot run in the foreground without location access.
            app.recorder.message.value = getString(R.string.message_no_location_access)
            // starting stays null here, so later commands wait on nothing and find no recording.
            stopSelf()
            return
        }
        screenUse = ScreenUse(getSystemService(PowerManager::class.java)?.isInteractive == true, now)
        // Screen on and off broadcasts reach only receivers registered at run time like this one.
        ContextCompat.registerReceiver(
            this,
            screenReceiver,
            IntentFilter().apply {
                addAction(Intent.ACTION_SCREEN_ON)
                addAction(Intent.ACTION_SCREEN_OFF)
            },
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )
        settlingSince = now
        // The session id exists only once this completes, which is why the other work joins it
        // before touching the recording.
        val session = scope.launch {
            val sessionId = app.repository.startSession(now, batteryPercent())
            app.recorder.recording.value = Recording(sessionId, now)
        }
        starting = session
        if (app.pressureSource.available) {
            // Collects until onDestroy cancels the scope; without a barometer nothing is
            // collected.
            scope.launch { app.pressureSource.readings.collect { (at, hpa) -> pressure.add(at, hpa) } }
        }
        scope.launch {
            // Without this wait, fixes arriving before the Recording exists would all be dropped
            // by onFix.
            session.join()
            app.locationSource.fixes.collect { onFix(it) }
        }
    }

    private suspend fun onFix(fix: Fix) {
        val recording = app.recorder.recording.value ?: return
        // The shared fixes replay the last one, which may have come before the start.
        if (recording.paused || fix.receivedAtMillis < settlingSince) return
        if (recording.settling) {
            // hasSettled gets the time since the start or resume: with settlingSince at 10 000 and
            // a fix at 14 000 it is asked about 4 000 ms. The first settled fix ends settling and
            // still faces the accuracy filter.
            if (!fix.hasSettled(fix.receivedAtMillis - settlingSince)) return
            app.recorder.recording.value = recording.copy(settling = false)
        }
        if (!fix.meetsAccuracy(app.settings.minAccuracyMeters.value)) return
        val pressureHpa = if (app.pressureSource.available) pressure.average(fix.receivedAtMillis) else null
        // The service sets segment and pressure, overriding whatever the fix carried.
        app.repository.addFix(recording.sessionId, fix.copy(segment = segment, pressureHpa = pressureHpa))
    }

    private fun pause() {
        scope.launch {
            starting?.join()
            // With no recording, as after a failed start, the command does nothing.
            val recording = app.recorder.recording.value ?: return@launch
            app.recorder.recording.value = recording.copy(paused = true)
            showNotification(paused = true)
        }
    }

    private fun resume() {
        scope.launch {
            starting?.join()
            val recording = app.recorder.recording.value ?: return@launch
            // Fixes after a pause open the next segment, and settle again.
            segment++
            settlingSince = System.currentTimeMillis()
            // onFix waits for a settled fix again before storing anything.
            app.recorder.recording.value = recording.copy(paused = false, settling = true)
            showNotification(paused = false)
        }
    }

    private fun stop() {
        scope.launch {
            starting?.join()
            val recording = app.recorder.recording.value
            if (recording != null) {
                val now = System.currentTimeMillis()
                // Returns a count, and zero picks the nothing-recorded message; the screen-on
                // count and time on come from screenUse.
                val count = app.repository.finishSession(
                    recording.sessionId, now, batteryPercent(),
                    screenUse?.count, screenUse?.onMillis(now),
                )
                app.recorder.message.value =
                    getString(if (count == 0) R.string.message_nothing_recorded else R.string.message_saved)
                app.recorder.recording.value = null
            }
            // Runs even without a recording, so a stop always removes the notification and ends
            // the service.
            ServiceCompat.stopForeground(this@RecordingService, ServiceCompat.STOP_FOREGROUND_REMOVE)
            stopSelf()
        }
    }

    override fun onDestroy() {
        // Cancelling ends the fix and pressure collectors; the pressure flow's awaitClose then
        // unregisters its sensor listener.
        scope.cancel()
        // Unregistering a receiver that was never registered would throw IllegalArgumentException.
        if (screenUse != null) unregisterReceiver(screenReceiver)
        super.onDestroy()
    }

    /** The battery level in percent, or null when it cannot be read. */
    private fun batteryPercent(): Int? =
        getSystemService(BatteryManager::class.java)
            ?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
            ?.takeIf { it in 0..100 }

    private fun showNotification(paused: Boolean) {
        ServiceCompat.startForeground(
            this,
            NOTIFICATION_ID,
            notification(paused),
            ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION,
        )
    }

    private fun notification(paused: Boolean): Notification {
        // Creating a channel that already exists leaves it as it is, so this can run on every
        // notification update.
        NotificationManagerCompat.from(this).createNotificationChannel(
            NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_LOW)
                .setName(getString(R.string.notification_channel))
                .build(),
        )
        val open = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE,
        )
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_location_on)
            .setContentTitle(getString(if (paused) R.string.notification_paused_title else R.string.notification_title))
            .setContentText(getString(if (paused) R.string.notification_paused_text else R.string.notification_text))
            .setContentIntent(open)
            .setOngoing(true)
            .build()
    }

    companion object {
        private const val CHANNEL_ID = "recording"
        /**
         * One id for every notification, so each update replaces the one shown.
         */
        private const val NOTIFICATION_ID = 1
        private const val ACTION_START = "com.renvatix.gnsslogger.action.START"
        private const val ACTION_PAUSE = "com.renvatix.gnsslogger.action.PAUSE"
        private const val ACTION_RESUME = "com.renvatix.gnsslogger.action.RESUME"
        private const val ACTION_STOP = "com.renvatix.gnsslogger.action.STOP"

        private fun intent(context: Context, action: String) =
            Intent(context, RecordingService::class.java).setAction(action)

        fun start(context: Context) {
            // Only start uses startForegroundService, which obliges the service to call
            // startForeground, as start() does first.
            ContextCompat.startForegroundService(context, intent(context, ACTION_START))
        }

        fun pause(context: Context) {
            context.startService(intent(context, ACTION_PAUSE))
        }

        fun resume(context: Context) {
            context.startService(intent(context, ACTION_RESUME))
        }

        fun stop(context: Context) {
            context.startService(intent(context, ACTION_STOP))
        }
    }
}
