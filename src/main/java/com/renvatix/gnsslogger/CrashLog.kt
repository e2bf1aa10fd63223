package com.renvatix.gnsslogger

import android.content.Context
import android.os.Build
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.time.Instant

/**
 * A minimal last-crash capture: records what killed the process so the crash can be shared.
 * Best-effort: capture and storage never throw, and the previous handler is always chained
 * so the platform's normal crash handling still runs.
 */
object CrashLog {
    private const val DIRECTORY = "crashes"
    private const val FILE_NAME = "last_crash.txt"

    /** Chain a capturing handler in front of whatever default handler is installed. */
    fun install(context: Context) {
        // Only the application context is kept, because the handler outlives whatever component
        // called install.
        val appContext = context.applicationContext
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            try {
                val file = file(appContext)
                file.parentFile?.mkdirs()
                // writeText replaces any earlier report, so only the most recent crash is kept.
                file.writeText(
                    report(error, System.currentTimeMillis(), environment(appContext)),
                )
            } catch (e: Exception) {
            }
            // Runs after the report is written, so the platform's normal crash handling and
            // process exit still happen.
            previous?.uncaughtException(thread, error)
        }
    }

    /** The pending crash report, or null when there is none. */
    fun pending(context: Context): File? = file(context).takeIf { it.exists() }

    /** Throw the pending report away. */
    fun discard(context: Context) {
        file(context).delete()
    }

    /**
     * Move the pending report to the export cache and return the shareable file, or null
     * when there is none. Deletes the pending copy, so a file is pulled once.
     */
    fun moveToExports(context: Context): File? {
        val source = pending(context) ?: return null
        val cacheDir = File(context.cacheDir, "exports").apply { mkdirs() }
        val target = File(cacheDir, "gnss_logger_crash_report.txt")
        // Copy before delete: if the copy throws, the pending report stays where it was.
        source.copyTo(target, overwrite = true)
        source.delete()
        return target
    }

    /** The full report: time, environment and the stack trace. */
    fun report(error: Throwable, timeMillis: Long, environment: String): String {
        val trace = StringWriter().also { error.printStackTrace(PrintWriter(it)) }
        return buildString {
            append("GNSS Logger crash report\n")
            // Instant prints ISO-8601 in UTC, e.g. 0 ms gives 1970-01-01T00:00:00Z.
            append("Time (UTC): ").append(Instant.ofEpochMilli(timeMillis)).append('\n')
            append(environment).append('\n')
            append('\n')
            append(trace)
        }
    }

    private fun environment(context: Context): String {
        // Stays "unknown" only when the lookup throws; a null versionName prints as "null".
        var version: String? = "unknown"
        try {
            version = context.packageManager.getPackageInfo(context.packageName, 0).versionName
        } catch (e: Exception) {
        }
        return "App version: $version\n" +
            "Android: ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})\n" +
            "Device: ${Build.MANUFACTURER} ${Build.MODEL}"
    }

    private fun file(context: Context) = File(File(context.filesDir, DIRECTORY), FILE_NAME)
}
