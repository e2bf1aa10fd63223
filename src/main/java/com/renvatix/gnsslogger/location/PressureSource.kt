package com.renvatix.gnsslogger.location

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

/** The device's barometer, when it has one. */
class PressureSource(context: Context) {
    private val sensorManager = context.getSystemService(SensorManager::class.java)
    private val sensor = sensorManager?.getDefaultSensor(Sensor.TYPE_PRESSURE)

    /** Whether the device has a barometer. */
    val available: Boolean get() = sensor != null

    /**
     * Pressure readings in hPa, each with the wall time it was taken at, while collected.
     * Completes at once without a barometer.
     */
    val readings: Flow<Pair<Long, Float>> = callbackFlow {
        if (sensorManager == null || sensor == null) {
            close()
            return@callbackFlow
        }
        val listener = object : SensorEventListener {
            override fun onSensorChanged(event: SensorEvent) {
                trySend(System.currentTimeMillis() to event.values[0])
            }

            override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
        }
        sensorManager.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_NORMAL)
        awaitClose { sensorManager.unregisterListener(listener) }
    }
}
