/*
 * Keeps one SensorManager and the default gravity and accelerometer sensors in file-level state,
 * and makes an activity follow the system auto-rotate setting. initGravitySensor must run before
 * registerGravitySensor, which registers the listener only on the sensors that were found and
 * prints any exception. unregisterGravitySensor detaches the listener from every sensor.
 * registerRotationSensor returns the observer it installs, and that same object must be passed to
 * unregisterRotationObserver.
 */
@file:JvmName("SensorUtilsKt")
package com.Renrivo.android.helpers

import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.database.ContentObserver
import android.hardware.Sensor
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Handler
import android.provider.Settings

import com.Renrivo.android.slitte.SlitteApp

private var sensorManager: SensorManager? = null
var gravitySensor: Sensor? = null
private var accelerometer: Sensor? = null

fun initGravitySensor(activity: Activity) {
    // Each field is fetched once, so later calls with another activity reuse the first manager; a
    // sensor the device lacks stays null and is looked up again on the next call.
    if (sensorManager == null) {
        sensorManager = activity.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    }
    if (gravitySensor == null) {
        gravitySensor = sensorManager?.getDefaultSensor(Sensor.TYPE_GRAVITY)
    }
    if (accelerometer == null) {
        accelerometer = sensorManager?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
    }
}

fun registerGravitySensor(sensorEventListener: SensorEventListener) {
    try {
        if (gravitySensor != null) {
            sensorManager?.registerListener(sensorEventListener, gravitySensor, SensorManager.SENSOR_DELAY_NORMAL)
        }
        if (accelerometer != null) {
            sensorManager?.registerListener(sensorEventListener, accelerometer, SensorManager.SENSOR_DELAY_NORMAL)
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }
}

fun unregisterGravitySensor(sensorEventListener: SensorEventListener) {
    try {
        sensorManager?.unregisterListener(sensorEventListener)
    } catch (e: Exception) {
        e.printStackTrace()
    }
}

fun registerRotationSensor(activity: Activity): ContentObserver {
    // Handler() binds to the calling thread's Looper, so this must be called on a thread that has
    // one, such as the main thread, and onChange then runs there.
    val contentObserver: ContentObserver = object : ContentObserver(Handler()) {
        override fun onChange(selfChange: Boolean) {
            // Only later changes of the setting trigger this, so the orientation at registration
            // time is left unchanged.
            if (SlitteApp.isDeviceRotationEnabled(activity)) {
                activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
            } else {
                activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LOCKED;
            }
        }
    }

    activity.contentResolver.registerContentObserver(
        Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION), true,
        contentObserver)

    return contentObserver
}

fun unregisterRotationObserver(activity: Activity, contentObserver: ContentObserver) {
    activity.contentResolver.unregisterContentObserver(contentObserver)
}
