package com.renvatix.gnsslogger

import android.app.Application
import android.os.PowerManager
import com.renvatix.gnsslogger.data.AppDatabase
import com.renvatix.gnsslogger.data.LogRepository
import com.renvatix.gnsslogger.data.Settings
import com.renvatix.gnsslogger.data.WaypointRepository
import com.renvatix.gnsslogger.location.LocationSource
import com.renvatix.gnsslogger.location.Navigator
import com.renvatix.gnsslogger.location.PressureSource
import com.renvatix.gnsslogger.location.Recorder
import java.io.File
import java.time.ZoneId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.osmdroid.config.Configuration

class GnssLoggerApp : Application() {

    /**
     * Lives for the whole process - not for any one screen or service.
     */
    val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /** The live recording state, shared application-wide. */
    val recorder = Recorder()

    fun isBatteryOptimised(): Boolean {
        val power = getSystemService(PowerManager::class.java)
        // True when the app is still subject to battery optimisation, i.e. not on the
        // exemption list.
        return power?.isIgnoringBatteryOptimizations(packageName) != true
    }

    /**
     * Lazy, so the database is not opened until first used, such as on the IO coroutine in
     * onCreate.
     */
    private val database by lazy { AppDatabase.build(this) }
    val repository by lazy { LogRepository(database.logDao()) }
    val waypoints by lazy { WaypointRepository(database.waypointDao()) }
    val settings by lazy { Settings(getSharedPreferences("settings", MODE_PRIVATE)) }
    val pressureSource by lazy { PressureSource(this) }
    val locationSource by lazy { LocationSource(this, appScope, settings.fixIntervalMillis) }
    val navigator = Navigator()

    override fun onCreate() {
        super.onCreate()
        // Installed first so crashes during the rest of startup are also captured.
        CrashLog.install(this)
        // osmdroid needs its configuration and a user agent before any map is created.
        val osmdroid = getSharedPreferences("osmdroid", MODE_PRIVATE)
        Configuration.getInstance().load(this, osmdroid)
        Configuration.getInstance().userAgentValue = packageName
        // Runs off the main thread; open sessions are closed before the legacy import adds more.
        appScope.launch(Dispatchers.IO) {
            // Close sessions left open by a previous process.
            repository.closeOpenSessions()
            // Falls back to internal storage when external storage is unavailable and this returns
            // null.
            val dir = getExternalFilesDir(null) ?: filesDir
            // Import legacy CSV logs into the database.
            repository.importLegacyCsv(File(dir, "GNSS_Logs"), ZoneId.systemDefault())
        }
    }
}
