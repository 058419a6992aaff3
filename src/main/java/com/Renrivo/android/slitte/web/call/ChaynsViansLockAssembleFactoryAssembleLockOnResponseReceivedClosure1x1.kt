/*
 * Relays device command progress from the device control library to the chayns caller while a lock
 * is assembled with freshly issued keys. onProgressChanged maps each supported library progress
 * type to an AssembleViansLockResult progress type and ignores the rest. Each mapped update goes
 * to the outer closure's callback with the new unlock and auth keys attached. When a device is
 * found but is not in pairing mode, it throws a DeviceException instead of reporting.
 */
package com.Renrivo.android.slitte.web.call

import com.Renrivo.android.chayns.calls.action.general.AssembleViansLockCall.AssembleViansLockResult
import com.Renrivo.android.chayns.calls.action.general.AssembleViansLockCall.AssembleViansLockResult.BleLockException
import com.renrivo.labs.deviceControlLibrary.DeviceBle.DeviceCommandCallback
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.Exception.DeviceException
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.ProgressErrorType
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.ProgressType
import com.renrivo.labs.deviceControlLibrary.DeviceProgress
import com.renrivo.labs.vianslock.ViansLockState.ViansLockData
import com.renrivo.utilities.logger.Log

/**
 * Holds the outer assembleLock closure, used for its factory and callback, plus the key pair
 * issued for this lock; every update reuses the same pair.
 */
internal class ChaynsViansLockAssembleFactoryAssembleLockOnResponseReceivedClosure1x1(
        private val outer: ChaynsViansLockAssembleFactoryAssembleLockClosure,
        private val newUnlockKey: String,
        private val newAuthKey: String
) : DeviceCommandCallback {

    override fun onProgressChanged(progress: DeviceProgress?) {
        if (progress == null) {
            return
        }

        Log.v(outer.factory.TAG, "executeCommand, progressType: " + progress.progressType)

        // A null progress or a null progress type produces no callback.
        val progressType = progress.progressType ?: return

        val type: AssembleViansLockResult.ProgressType
        // Both connected and connection-ready map to CONNECTED. Any type not listed returns
        // without a report.
        when (progressType) {
            ProgressType.ON_CONNECTED, ProgressType.ON_CONNECTION_READY -> type = AssembleViansLockResult.ProgressType.CONNECTED
            ProgressType.ON_SCAN_STARTED -> type = AssembleViansLockResult.ProgressType.SEARCHING
            ProgressType.ON_COMMAND_FINISHED -> type = AssembleViansLockResult.ProgressType.COMMAND_EXECUTED
            ProgressType.ON_DEVICE_FOUND -> type = AssembleViansLockResult.ProgressType.FOUND
            ProgressType.ON_CONNECTING -> type = AssembleViansLockResult.ProgressType.CONNECTING
            ProgressType.ON_COMMAND_ERROR -> type = AssembleViansLockResult.ProgressType.ERROR
            else -> return
        }

        // Missing device data or a null pairingMode counts as not pairing, so only an explicit
        // true lets the FOUND update through. The cast throws ClassCastException if the data is
        // not ViansLockData. The DeviceException leaves this method, so no FOUND result is sent.
        if (progressType == ProgressType.ON_DEVICE_FOUND) {
            var pairingMode = false
            if (progress.device?.getData() != null) {
                val data = progress.device.getData() as ViansLockData
                if (data.pairingMode != null) {
                    pairingMode = data.pairingMode!!
                }
            }

            if (!pairingMode) {
                throw DeviceException(ProgressErrorType.PAIRING_BUTTON_NOT_PRESSED, "the pairing button was not pressed")
            }
        }

        var exception: BleLockException? = null
        // Only ERROR updates carry an exception, and only when the library supplied one. Its
        // message falls back to the error type's name.
        if (type == AssembleViansLockResult.ProgressType.ERROR) {
            val deviceException = progress.deviceException
            if (deviceException != null) {
                exception = BleLockException(
                        deviceException.exceptionType.numVal,
                        if (deviceException.message != null) deviceException.message else deviceException.exceptionType.toString())
            }
        }

        // A new result is built for each update, so the caller receives the keys with every
        // progress step, not only the last.
        val result = AssembleViansLockResult()
        result.unlockKey = newUnlockKey
        result.authKey = newAuthKey
        result.progressType = type.value
        result.lockException = exception
        outer.callback.callback(result)
    }
}
