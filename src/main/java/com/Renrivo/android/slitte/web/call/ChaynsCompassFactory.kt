/*
 * Turns accelerometer and magnetic-field readings into a compass heading in degrees plus a
 * direction for the web view. Each sensor event is copied into its own reading array; while a
 * request is active, `updateOrientationAngles` builds a rotation matrix, takes the azimuth and
 * maps it to degrees and a direction. With a zero interval each result goes straight to the
 * callback; with a positive interval only the newest result is stored, and `batchCallback`
 * delivers it every `delay` milliseconds through `handler`. `getCompassData` starts a request, and
 * lifecycle pause and resume stop and restart the sensors for a `SlitteActivity`.
 */
package com.Renrivo.android.slitte.web.call

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Handler
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.Renrivo.android.chayns.calls.action.general.GetCompassDataCall
import com.Renrivo.android.chayns.calls.data.Callback
import com.Renrivo.android.chayns.calls.factories.CompassFactory
import com.Renrivo.android.slitte.SlitteActivity
import com.Renrivo.android.slitte.web.IChaynsWebView
import com.renrivo.utilities.logger.Log

class ChaynsCompassFactory(val webview: IChaynsWebView): CompassFactory, LifecycleObserver, SensorEventListener {

    private val handler: Handler = Handler()

    private val accelerometerReading = FloatArray(3)
    private val magnetometerReading = FloatArray(3)
    private val rotationMatrix = FloatArray(9)
    private val orientationAngles = FloatArray(3)
    private val sensorManager: SensorManager

    /**
     * Non-null only while a request is active; `registerSensors`, `unregisterSensors` and
     * `onSensorChanged` all use it as that flag.
     */
    private var callback: ((GetCompassDataCall.CompassData) -> Unit)? = null
    private var lastCompassData: GetCompassDataCall.CompassData? = null

    private lateinit var batchCallback: Runnable

    /**
     * Milliseconds between deliveries; 0 means each computed reading is delivered as soon as it
     * exists.
     */
    private var delay = 0L

    init {
        val activity = webview.activity
        sensorManager = activity.getSystemService(Context.SENSOR_SERVICE) as SensorManager

        // Only a `SlitteActivity` gets the lifecycle observer, so with any other activity the
        // sensors are not paused and resumed with it.
        when (activity) {
            is SlitteActivity -> {
                activity.lifecycle.addObserver(this)
            }
        }

        // Delivers the latest reading periodically while an update interval is set.
        batchCallback = Runnable {
            lastCompassData?.let { data -> callback?.invoke(data) }
            if (delay > 0) {
                handler.postDelayed(batchCallback, delay)
            }

        }
    }

    override fun getCompassData(
        onGoing: Boolean,
        updateInterval: Int,
        callback: Callback<GetCompassDataCall.CompassData>?
    ) {
        Log.d(TAG, "GetCompassData")

        // For a one-shot request, the first delivery unregisters the sensors before clearing
        // `callback`, because `unregisterSensors` only unregisters the listener while `callback`
        // is non-null. Resetting `delay` to 0 also stops `batchCallback` from posting itself
        // again.
        this.callback = {
            callback?.callback(it)

            if (!onGoing) {
                unregisterSensors()
                this.callback = null
                this.delay = 0L
            }
        }

        delay = updateInterval.toLong()
        // Cleared so the batch runnable cannot deliver a reading left over from an earlier
        // request.
        lastCompassData = null

        registerSensors()

        if (delay > 0) {
            // Replaces the delayed post made by `registerSensors`, so only one runnable chain
            // exists. The first run finds no reading yet and just schedules the next run.
            handler.removeCallbacks(batchCallback)
            handler.post(batchCallback)
        }
    }

    private fun updateOrientationAngles() {
        // Update rotation matrix, which is needed to update orientation angles.
        if (!SensorManager.getRotationMatrix(
            rotationMatrix,
            null,
            accelerometerReading,
            magnetometerReading
        )) {
            // The accelerometer array starts as zeros, so no matrix can be built until it has
            // reported; nothing is delivered then.
            return
        }

        SensorManager.getOrientation(rotationMatrix, orientationAngles)

        // Index 0 is the azimuth in radians, between -π and π.
        val degree = getCompassDegrees(orientationAngles[0].toDouble())

        val data = GetCompassDataCall.CompassData(degree, getCompassDirection(degree).id, getCompassDirection(degree).description)

        if (delay == 0L) {
            callback?.invoke(data)
        } else {
            lastCompassData = data
        }
    }

    private fun getCompassDegrees(angrad: Double): Double {
        // Example: -π/2 gives -90 + 360 = 270 and π/2 gives 90; exactly 0 becomes 360, which still
        // maps to NORTH.
        return if (angrad > 0) Math.toDegrees(angrad) else Math.toDegrees(angrad) + 360
    }

    private fun getCompassDirection(value: Double): GetCompassDataCall.Direction {
        // The first matching branch wins, so 22.5 gives NORTH and 67.5 gives NORTH_EAST; 300 gives
        // NORTH_WEST.
        return when {
            value >= 0 && value <= 22.5 || value >= 337.5 && value <= 360 -> GetCompassDataCall.Direction.NORTH
            value >= 22.5 && value <= 67.5 -> GetCompassDataCall.Direction.NORTH_EAST
            value >= 67.5 && value <= 112.5 -> GetCompassDataCall.Direction.EAST
            value >= 112.5 && value <= 157.5 -> GetCompassDataCall.Direction.SOUTH_EAST
            value >= 157.5 && value <= 202.5 -> GetCompassDataCall.Direction.SOUTH
            value >= 202.5 && value <= 247.5 -> GetCompassDataCall.Direction.SOUTH_WEST
            value >= 247.5 && value <= 292.5 -> GetCompassDataCall.Direction.WEST
            value >= 292.5 && value <= 337.5 -> GetCompassDataCall.Direction.NORTH_WEST
            else -> GetCompassDataCall.Direction.UNSPECIFIED
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun registerSensors() {
        if (callback != null) {
            Log.d(TAG, "registerSensors")

            // A device without this sensor yields null and the registration is skipped, so no
            // heading is ever produced.
            sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)?.also { accelerometer ->
                sensorManager.registerListener(this, accelerometer,
                    SensorManager.SENSOR_DELAY_NORMAL, SensorManager.SENSOR_DELAY_UI
                )
            }
            sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)?.also { magneticField ->
                sensorManager.registerListener(this, magneticField,
                    SensorManager.SENSOR_DELAY_NORMAL, SensorManager.SENSOR_DELAY_UI
                )
            }

            // On resume, batching restarts one full interval later.
            if (delay > 0) {
                handler.removeCallbacks(batchCallback)
                handler.postDelayed(batchCallback, delay)
            }
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    fun unregisterSensors() {
        // Removed unconditionally, so pausing always stops batched delivery.
        handler.removeCallbacks(batchCallback)
        if (callback != null) {
            Log.d(TAG, "unregisterSensors")

            sensorManager.unregisterListener(this)
        }
    }

    override fun onSensorChanged(event: SensorEvent) {
        if (event.sensor.type == Sensor.TYPE_ACCELEROMETER) {
            System.arraycopy(event.values, 0, accelerometerReading,
                0, accelerometerReading.size)
        }
        else if (event.sensor.type == Sensor.TYPE_MAGNETIC_FIELD) {
            System.arraycopy(event.values, 0, magnetometerReading,
                0, magnetometerReading.size)
        }

        // Readings are still stored without a request, but angles are only computed while one is
        // active.
        if (callback != null) {
            updateOrientationAngles()
        }
    }
    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {
    }

    companion object {
        private val TAG = ChaynsCompassFactory::class.java.name
    }
}
