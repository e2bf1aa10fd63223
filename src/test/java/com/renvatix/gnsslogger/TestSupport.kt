package com.renvatix.gnsslogger

import android.app.Application
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import com.renvatix.gnsslogger.location.RecordingService
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** Runs the main looper until [condition] holds, for work that other threads finish. */
fun until(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 5_000
    while (!condition() && System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
    shadowOf(Looper.getMainLooper()).idle()
}

/**
 * FileProvider keeps the roots it read, and AndroidViewModelFactory the application it was first
 * given, for the rest of the process; but each Robolectric test has its own application and data
 * directory. Forget both before a test opens screens or shares files.
 */
fun resetProcessCaches() {
    val roots = FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
    (roots.get(null) as HashMap<*, *>).clear()
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
}

/** Hands each service intent that the app started on to the recording service, as the system would. */
class ServiceRunner(private val app: Application) {
    private var service: ServiceController<RecordingService>? = null

    fun deliverNext() {
        val intent = checkNotNull(shadowOf(app).nextStartedService)
        val controller = service ?: Robolectric.buildService(RecordingService::class.java, intent).create()
        service = controller
        controller.withIntent(intent).startCommand(0, 1)
        shadowOf(Looper.getMainLooper()).idle()
    }
}

/** A GPS fix simulated on the LocationManager, a second after the one before. */
fun simulateFix(app: Application, latitude: Double, longitude: Double, accuracy: Float) {
    // The location request asks for a fix a second at most.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    val location = Location(LocationManager.GPS_PROVIDER).apply {
        this.latitude = latitude
        this.longitude = longitude
        this.accuracy = accuracy
        time = System.currentTimeMillis()
        elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
    }
    shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(location)
    shadowOf(Looper.getMainLooper()).idle()
}

/** Waits until a node shows [text]. */
fun ComposeTestRule.shows(text: String, substring: Boolean = false) {
    waitUntil(5_000) { onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }
}

/** Clicks the node that shows [text], first scrolling it into view where it lies in a scrolling list. */
fun ComposeTestRule.click(text: String) {
    shows(text)
    onNodeWithText(text).apply { runCatching { performScrollTo() } }.performClick()
}
