/*
 * Polls a device by reading an ordered list of GATT characteristics in rounds. Each successful
 * read goes to the device module's onCharacteristicChanged. start() arms the first round. Within a
 * round the fallbacks are read one after another, and the next read starts when the read callback
 * arrives or when a per-read timeout fires. After the last read, the next round is scheduled.
 * syncTimer guards all mutable state. readGeneration decides whether the callback or the timeout
 * advances each read.
 */
package com.renrivo.labs.deviceControlLibrary

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.BleDevice
import com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.interfaces.CharacteristicActionCallback
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.NotificationFallback
import com.renrivo.labs.deviceControlLibrary.Util.LogUtil
import java.util.Timer
import java.util.TimerTask

/**
 * Timer which executes a fallback action at a given time.
 * This will simulate getting of new characteristics via notifications.
 */
class NotificationSimulator(
    private val deviceModule: DeviceControlModule,
    private val bleDevice: BleDevice,
    private val firstExecutionDelayMs: Int,
    private val defaultExecutionDelayMs: Int,
    private val maxExecutionCount: Int,
    private val fallbacks: ArrayList<NotificationFallback>
) {
    private var started = false
    /**
     * Counts the rounds scheduled since start(); startTimer stops the simulator once this exceeds
     * maxExecutionCount.
     */
    private var currentExecutionCount = 0
    private var currentFallbackPos = 0
    /**
     * Created lazily and dropped in stop(), so a later start() gets a fresh Timer.
     */
    private var timer: Timer? = null
    private val TAG: String = NotificationSimulator::class.java.simpleName
    /**
     * Guards every state change. JVM monitors are reentrant, so nested locking (stop() from
     * start(), isStarted() from startTimer) cannot deadlock.
     */
    private val syncTimer = Any()
    /**
     * Holds the timeout task of the current read. Canceling discards the whole Timer, and the next
     * read creates a new one.
     */
    private var fallbackNoResponseTimer: Timer? = null
    private val readTimeoutMs = 3000
    /**
     * Tag of the read in flight. Each read takes a new value. The callback or the timeout,
     * whichever first finds the tag still current, bumps it, so only one of them advances the
     * sequence.
     */
    private var readGeneration = 0

    fun start() {
        // With no fallbacks there is nothing to read, so the simulator never enters the started
        // state.
        if (fallbacks.size <= 0) return

        synchronized(syncTimer) {
            try {
                if (started) {
                    LogUtil.w(TAG, "NotificationSimulator - already started")
                    return
                }

                started = true
                currentExecutionCount = 0
                startTimer(firstExecutionDelayMs)
            } catch (e: Exception) {
                LogUtil.d(TAG, "NotificationSimulator - failed to start timer, stop() it")
                stop()
            }
        }
    }

    /**
     * Schedules one round after delayMs and counts it against maxExecutionCount; does nothing once
     * stopped.
     */
    private fun startTimer(delayMs: Int) {
        synchronized(syncTimer) {
            if (isStarted()) {
                // The pre-increment allows exactly maxExecutionCount rounds. With a limit of 3,
                // calls 1 to 3 schedule rounds and call 4 stops the simulator. A limit of 0 stops
                // it before any read.
                if (++currentExecutionCount > maxExecutionCount) {
                    LogUtil.v(
                        TAG,
                        "NotificationSimulator - FINISHED, delayMs: $delayMs, currentExecutionCount: $currentExecutionCount, maxExecutionCount: $maxExecutionCount"
                    )
                    stop()
                    return
                }

                LogUtil.v(
                    TAG,
                    "NotificationSimulator - startTimer, delayMs: $delayMs, currentExecutionCount: $currentExecutionCount, maxExecutionCount: $maxExecutionCount"
                )

                if (timer == null) timer = Timer()
                timer?.schedule(
                    object : TimerTask() {
                        override fun run() {
                            try {
                                // Each round restarts from the first fallback.
                                currentFallbackPos = 0
                                executeCurrentFallback()
                            } catch (e: Exception) {
                                LogUtil.w(TAG, e, "NotificationSimulator - read action failed")
                            }
                        }
                    },
                    delayMs.toLong()
                )
            } else {
                LogUtil.v(TAG, "NotificationSimulator - startTimer denied, already stopped")
            }
        }
    }

    /**
     * Reads the fallback at currentFallbackPos and arms a timeout, so the sequence moves on
     * whether or not the read answers.
     */
    private fun executeCurrentFallback() {
        synchronized(syncTimer) {
            if (isStarted()) {
                if (currentFallbackPos >= fallbacks.size) {
                    LogUtil.w(
                        TAG,
                        "NotificationSimulator - currentFallbackPos >= fallbacks.size, $currentFallbackPos >= ${fallbacks.size}"
                    )
                    stop()
                    return
                }

                val fallback = fallbacks[currentFallbackPos]
                // This read's tag, captured by both the callback and the timeout task below.
                val generation = ++readGeneration

                LogUtil.v(
                    TAG,
                    "NotificationSimulator - executeCurrentFallback(), currentFallbackPos: $currentFallbackPos" +
                            ", characteristic: ${fallback.characteristicUuid.uuid.toString()}"
                )

                try {
                    deviceModule.bleHandler.readAction(
                        bleDevice,
                        fallback.serviceUuid,
                        fallback.characteristicUuid,
                        readTimeoutMs,
                        object : CharacteristicActionCallback {
                            override fun onCharacteristicAction(
                                action: Int,
                                gatt: BluetoothGatt?,
                                characteristic: BluetoothGattCharacteristic?,
                                status: Int
                            ) {
                                try {
                                    synchronized(syncTimer) {
                                        // A stale callback is ignored: the timeout has already
                                        // advanced past this read, or a newer read has been
                                        // issued.
                                        if (generation != readGeneration) return
                                        // Invalidates the tag, so the timeout for this read does
                                        // nothing if it still fires.
                                        readGeneration++
                                        cancelFallbackNoResponseTimer()
                                        if (isStarted()) {
                                            // A failed read forwards nothing, but the sequence
                                            // still advances below.
                                            if (BleHandler.isSuccessStatus(status)) {
                                                deviceModule.onCharacteristicChanged(
                                                    bleDevice,
                                                    characteristic!!,
                                                    characteristic.value
                                                )
                                            }
                                            switchToNextFallbackPos()
                                        }
                                    }
                                } catch (e: Exception) {
                                    LogUtil.w(
                                        TAG,
                                        e,
                                        "NotificationSimulator - error in executeCurrentFallback"
                                    )
                                }
                            }
                        })
                } catch (e: Exception) {
                    LogUtil.w(TAG, e, "NotificationSimulator - failed to executeCurrentFallback")
                }

                // Armed only after readAction returns. If the callback has already run, the tag no
                // longer matches and this task exits without advancing.
                try {
                    if (fallbackNoResponseTimer == null) fallbackNoResponseTimer = Timer()
                    fallbackNoResponseTimer?.schedule(
                        object : TimerTask() {
                            override fun run() {
                                try {
                                    synchronized(syncTimer) {
                                        // Null means the callback or stop() canceled the timeout;
                                        // a changed tag means the callback came first.
                                        if (fallbackNoResponseTimer == null || generation != readGeneration) {
                                            LogUtil.v(
                                                TAG,
                                                "NotificationSimulator - fallbackNoResponseTimer, already canceled"
                                            )
                                            return
                                        }
                                        LogUtil.v(
                                            TAG,
                                            "NotificationSimulator - fallbackNoResponseTimer, switchToNextFallbackPos()"
                                        )
                                        // Claims the read, so a late callback for it is ignored.
                                        // The read then counts as done with no value forwarded.
                                        readGeneration++
                                        switchToNextFallbackPos()
                                    }
                                } catch (e: Exception) {
                                    LogUtil.w(
                                        TAG,
                                        e,
                                        "NotificationSimulator - fallbackNoResponseTimer error"
                                    )
                                }
                            }
                        },
                        readTimeoutMs.toLong()
                    )
                } catch (e: Exception) {
                    LogUtil.w(TAG, e, "NotificationSimulator - failed to start fallbackNoResponseTimer")
                }
            } else {
                LogUtil.v(
                    TAG,
                    "NotificationSimulator - executeCurrentFallback denied, not started anymore"
                )
            }
        }
    }

    /**
     * Runs only from callers already holding syncTimer. Example: with three fallbacks, positions
     * 0, 1 and 2 are read back to back, and then the next round is scheduled after
     * defaultExecutionDelayMs.
     */
    private fun switchToNextFallbackPos() {
        if (!isStarted()) {
            LogUtil.v(
                TAG,
                "NotificationSimulator - switchToNextFallbackPos, not started anymore"
            )
            return
        }

        if (currentFallbackPos < fallbacks.size - 1) {
            currentFallbackPos++
            executeCurrentFallback()
        } else {
            // Scheduling this next round also counts toward maxExecutionCount.
            startTimer(defaultExecutionDelayMs)
        }
    }

    fun isStarted(): Boolean {
        synchronized(syncTimer) {
            return started
        }
    }

    /**
     * Cancels any pending round and the read timeout. A read already in flight may still call
     * back, but its callback forwards nothing once started is false.
     */
    fun stop() {
        synchronized(syncTimer) {
            try {
                if (started) {
                    LogUtil.v(TAG, "NotificationSimulator - stop timer")
                    currentExecutionCount = 0
                    timer?.cancel()
                    timer = null
                    started = false
                }
            } catch (e: Exception) {
                LogUtil.w(TAG, e, "NotificationSimulator - stop timer failed")
            }

            // This sits outside the started check, so every call clears the timeout.
            cancelFallbackNoResponseTimer()
        }
    }

    /**
     * Called from the read callback and from stop(); does nothing when no timeout is armed.
     */
    private fun cancelFallbackNoResponseTimer() {
        synchronized(syncTimer) {
            try {
                if (fallbackNoResponseTimer != null) {
                    LogUtil.v(TAG, "NotificationSimulator - cancelFallbackNoResponseTimer")
                    fallbackNoResponseTimer?.cancel()
                    fallbackNoResponseTimer = null
                }
            } catch (e: Exception) {
                LogUtil.w(TAG, e, "NotificationSimulator - stop timer failed")
            }
        }
    }
}
