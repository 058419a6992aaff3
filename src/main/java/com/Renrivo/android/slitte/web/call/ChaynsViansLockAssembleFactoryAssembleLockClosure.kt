/*
 * Handles the backend's reply to a lock creation: it gives the new keys to the caller, then has
 * the device control app write them to the lock. onError passes backend failures to the caller
 * through the factory. onResponseReceived reads the unlock and auth keys, builds a DeviceCommand
 * from the factory's booking and command settings, reports LOCK_CREATED with both keys, and only
 * then runs the command with a follow-up closure. Any exception along that path becomes an
 * UNHANDLED_EXCEPTION error.
 */
package com.Renrivo.android.slitte.web.call

import com.Renrivo.android.chayns.calls.action.general.AssembleViansLockCall
import com.Renrivo.android.chayns.calls.data.Callback
import com.Renrivo.android.slitte.data.model.RemoteLockCreateResponse
import com.renrivo.labs.deviceControlLibrary.DeviceAppSettings
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceAction
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceCommand
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.ProgressErrorType
import com.renrivo.labs.deviceControlLibrary.DeviceControlModule
import com.renrivo.labs.deviceControlLibrary.ModuleType

/**
 * lockId and lockName are used only to build the booking, while factory and callback have internal
 * visibility and the instance itself is passed to the follow-up closure.
 */
class ChaynsViansLockAssembleFactoryAssembleLockClosure(internal val factory: ChaynsViansLockAssembleFactory,
                           internal val callback: Callback<AssembleViansLockCall.AssembleViansLockResult>,
                           private val lockId: String,
                           private val lockName: String) : RemoteLockCreateResponse.CreateLockCallback {
    override fun onError(lockException: AssembleViansLockCall.AssembleViansLockResult.BleLockException) {
        factory.returnErrorCallback(callback, lockException)
    }

    override fun onResponseReceived(response: RemoteLockCreateResponse) {
        try {
            val unlockKey: String = response.unlockKey
            val authKey: String = response.authKey
            val deviceName = "123456"
            val moduleType = ModuleType.ViansLock
            // With no device control app, no command can run, so the caller gets an
            // UNHANDLED_EXCEPTION error and the method returns before anything is reported as
            // created.
            val deviceControlApp = factory.chaynsBleDevicesFactory.deviceControlAppInstance ?: run {
                factory.returnErrorCallback(callback, ProgressErrorType.UNHANDLED_EXCEPTION, "device control app not available in chaynsCall")
                return
            }
            val module: DeviceControlModule = deviceControlApp.getModule(moduleType)
            val settings: DeviceAppSettings = module.settings
            settings.validateBookingUrl = ""
            val booking = factory.getBleLockModuleBooking(lockId, lockName)
            // Each action pairs a numeric code with a value, and the second and third carry the
            // keys from the response.
            val actions = arrayOf(DeviceAction(300, deviceName), DeviceAction(302, unlockKey), DeviceAction(303, authKey), DeviceAction(304, 1))
            val settings1 = factory.moduleCommandSettings
            val command = DeviceCommand(moduleType, booking, settings1, actions)
            val result = AssembleViansLockCall.AssembleViansLockResult()
            result.unlockKey = unlockKey
            result.authKey = authKey
            result.progressType = AssembleViansLockCall.AssembleViansLockResult.ProgressType.LOCK_CREATED.value
            // The caller hears LOCK_CREATED before the command starts, so it already holds both
            // keys if the hardware step fails later.
            callback.callback(result)
            deviceControlApp.executeCommand(command, ChaynsViansLockAssembleFactoryAssembleLockOnResponseReceivedClosure1x1(this, unlockKey, authKey))
        } catch (e: Exception) {
            // This also catches an exception thrown after LOCK_CREATED was reported, so the caller
            // can then get both a success and an error.
            factory.returnErrorCallback(callback, ProgressErrorType.UNHANDLED_EXCEPTION, "exception in chaynsCall: " + e.message)
        }
    }

}
