/*
 * Turns the result of an online auth request into a device command and streams the command's
 * progress back to the web call. On a response it takes a bike type from the auth response, or
 * from the closure for a multi search, and maps that type to a module. It then builds the action
 * list from the closure's request flags and executes the command on the device control instance.
 * Each mapped progress update is turned into bike infos and sent through the closure's callback.
 * Finished actions may be cached to stand in for device data in the final report of a
 * disconnecting single-device command. Failures end in the factory's error callback, except a null
 * auth error or a missing device control instance, which end silently.
 */
package com.Renrivo.android.slitte.web.call.bike

import com.Renrivo.android.chayns.calls.action.general.BikeControlCall.BikeControlCallResult
import com.Renrivo.android.chayns.calls.action.general.BikeControlCall.BikeControlCallResult.BikeException
import com.Renrivo.android.chayns.calls.action.general.BikeControlCall.BikeControlCallResult.BikeInfo
import com.Renrivo.android.slitte.data.model.BikeControlAuthResponse
import com.renrivo.labs.deviceControlLibrary.Device
import com.renrivo.labs.deviceControlLibrary.DeviceBle.DeviceCommandCallback
import com.renrivo.labs.deviceControlLibrary.DeviceBle.DeviceConnectionState
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceCommand
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceCommandSettings
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.ProgressErrorType
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.ProgressType
import com.renrivo.labs.deviceControlLibrary.DeviceProgress
import com.renrivo.labs.deviceControlLibrary.ModuleType
import com.renrivo.utilities.logger.Log

/**Callback for the auth request*/
class BikeControlAuthCallback internal constructor(private val parent: BikeControlFactoryBikeControlClosure, private val isMultiSearch: Boolean) : BikeControlAuthResponse.Callback {
    /**
     * A null exception returns through the elvis operator before returnErrorCallback is reached,
     * so the caller is not notified in that case.
     */
    override fun onError(e: BikeException?) {
        parent.factory.returnErrorCallback(parent.callback, e ?: return)
    }

    override fun onResponseReceived(authResponse: BikeControlAuthResponse?) {
        try {
            // For a multi search the auth response is not consulted for the type; the closure's
            // multiSearchBikeType is used instead, and either source may be null.
            val bikeType = if (!isMultiSearch) authResponse?.bikeType else parent.multiSearchBikeType

            // Only bike type 1 yields a module; any other value, or null, leaves moduleType null
            // and triggers the invalid device type error below. Example: type 1 gives VanMoof,
            // type 3 gives null.
            val moduleType = bikeType?.takeIf { it == 1 }?.let {
                ModuleType.VanMoof
            }

            // A mapped module is still rejected, with the same invalid device type error, when the
            // factory does not report it as supported.
            if (moduleType == null || !parent.factory.isSupportedBikeModule(moduleType)) {
                parent.factory.returnErrorCallback(parent.callback, BikeException(ProgressErrorType.INVALID_PARAMETER.numVal, "invalid device type."))
                return
            }
            // Without a device control instance the method returns without invoking any callback.
            val deviceControlAppInstance = parent.factory.bleDevicesFactory.deviceControlAppInstance ?: return
            // Overwrites the booking validation URL setting on the module returned by getModule
            // before the command is created.
            deviceControlAppInstance.getModule(moduleType).settings.validateBookingUrl = ""

            val booking = parent.factory.getBikeModuleBooking(parent.bikeId, null)

            // Every request flag from the closure is passed along with the auth response; the
            // factory decides which actions result from them.
            val actions = parent.factory.getDeviceActions(
                moduleType,
                isMultiSearch,
                authResponse,
                parent.unlock,
                parent.lightMode,
                parent.powerMode,
                parent.alarmEnabled,
                parent.setSleepMode,
                parent.getUnlocked,
                parent.getLightMode,
                parent.getPowerMode,
                parent.getMainBatteryInfo,
                parent.getSubBatteryInfo,
                parent.getDistance,
                parent.getFirmwareInfo,
                parent.getAlarmInfo,
                parent.getModuleState,
                parent.disconnect
            )
            // An empty list means the factory produced no action for the requested flags, which is
            // reported as an invalid parameter.
            if (actions.isEmpty()) {
                parent.factory.returnErrorCallback(parent.callback, BikeException(ProgressErrorType.INVALID_PARAMETER.numVal, "no valid action."))
                return
            }
            val defaultCommandSettings: DeviceCommandSettings = deviceControlAppInstance.getModule(moduleType).defaultCommandSettings
            // The command combines the module, the booking, the module's default command settings
            // and the action list.
            val deviceCommand: DeviceCommand = DeviceCommand(moduleType, booking, defaultCommandSettings, actions)

            //Start command execution
            var cachedBikeInfos: BikeInfo? = null
            // cachedBikeInfos is captured by this anonymous callback and lives for the whole
            // command, so each progress update sees what earlier ON_ACTION_FINISHED updates
            // stored.
            deviceControlAppInstance.executeCommand(deviceCommand, object : DeviceCommandCallback {
                override fun onProgressChanged(progress: DeviceProgress?) {
                    //Check, if progress is null. Not sure, if this is possible atm.
                    progress ?: return
                    try {
                        Log.d(parent.factory.TAG, "executeCommand (module: ${moduleType}), progressType: ${progress.progressType}")

                        //Map the library progress type to the call's progress type; other progress types are not reported.
                        val progressType: BikeControlCallResult.ProgressType
                        when (progress.progressType) {
                            ProgressType.ON_CONNECTED,
                            ProgressType.ON_CONNECTION_READY -> progressType = BikeControlCallResult.ProgressType.CONNECTED

                            ProgressType.ON_CONNECTING -> progressType = BikeControlCallResult.ProgressType.CONNECTING

                            ProgressType.ON_SCAN_STARTED -> progressType = BikeControlCallResult.ProgressType.SEARCHING

                            ProgressType.ON_COMMAND_FINISHED -> progressType = BikeControlCallResult.ProgressType.COMMAND_EXECUTED

                            ProgressType.ON_DEVICE_FOUND,
                            ProgressType.ON_DEVICE_UPDATED -> progressType = BikeControlCallResult.ProgressType.FOUND

                            // Finished actions are never reported to the caller; when
                            // disconnecting a single device, each qualifying action overwrites the
                            // cache, so only the last one's parsed data remains.
                            ProgressType.ON_ACTION_FINISHED -> {
                                //Cache the device info of every finished action except the one of type 2
                                if (parent.disconnect && !isMultiSearch && progress.currentAction != null && progress.currentAction.type != 2) {
                                    // A missing device leaves the previous cache value untouched.
                                    progress.device?.let {
                                        cachedBikeInfos = parent.factory.parseDeviceData(progress.moduleType, it)
                                    }
                                }
                                return
                            }

                            ProgressType.ON_COMMAND_ERROR -> progressType = BikeControlCallResult.ProgressType.ERROR

                            else -> return
                        }

                        //For a multi search every scanned device is reported, otherwise only the device of the progress.
                        val devices: List<Device?>
                        if (isMultiSearch) {
                            devices = progress.scanResult
                        } else {
                            // progress.device may be null, giving a one-element list holding null
                            // that the loop skips, so bikeInfos stays empty.
                            devices = listOf(progress.device)
                        }
                        val bikeInfos: MutableList<BikeInfo> = mutableListOf()

                        //When disconnecting a single device, the command executed update reports the info cached before the disconnect.
                        val useDeviceInfoCache: Boolean = progressType == BikeControlCallResult.ProgressType.COMMAND_EXECUTED && parent.disconnect && !isMultiSearch && devices.size == 1 && cachedBikeInfos != null
                        for (device in devices) {
                            device ?: continue
                            // With the cache in use the single device is replaced by the cached
                            // info; otherwise each device is parsed, and a null parse result is
                            // dropped. Example: a disconnect command whose last cached action
                            // parsed info X reports X on COMMAND_EXECUTED instead of the device's
                            // current data.
                            val bikeInfo = if (useDeviceInfoCache == true) cachedBikeInfos else parent.factory.parseDeviceData(progress.moduleType, device)
                            bikeInfo?.let { bikeInfos.add(it) }
                        }

                        //Check if we are successfully connected
                        val isConnected = progress.device?.connectionState != null && (progress.device?.connectionState == DeviceConnectionState.CONNECTED || progress.device?.connectionState == DeviceConnectionState.CONNECTION_READY)

                        // Error details are attached only for ERROR updates. The exception's type
                        // number becomes the code, and its message, or failing that the type name,
                        // becomes the text. An ERROR update without a deviceException is reported
                        // with null error info.
                        val errorInfo = if (progressType == BikeControlCallResult.ProgressType.ERROR) {
                            val exception = progress.deviceException
                            exception?.let {
                                BikeException(
                                    it.exceptionType.numVal,
                                    it.message ?: it.exceptionType.toString()
                                )
                            }
                        } else {
                            null
                        }

                        // Every mapped update, including ERROR, goes through the normal callback
                        // rather than returnErrorCallback. isConnected is true only for the
                        // CONNECTED or CONNECTION_READY state of progress.device, even in a multi
                        // search.
                        parent.callback.callback(
                            BikeControlCallResult(
                                bikeInfos,
                                isConnected,
                                progressType,
                                errorInfo
                            )
                        )
                    } catch (e: Exception) {
                        // An exception while handling an update is reported as an unhandled
                        // exception error instead of propagating into the library's callback.
                        parent.factory.returnErrorCallback(parent.callback, BikeException(ProgressErrorType.UNHANDLED_EXCEPTION.numVal, "exception in chaynsCall progress update: ${e.message}"))
                    }
                }
            })
        } catch (e: Exception) {
           // Catches failures while building or starting the command and reports them with the
           // same unhandled exception code and message as the progress handler.
           parent.factory.returnErrorCallback(parent.callback, BikeException(ProgressErrorType.UNHANDLED_EXCEPTION.numVal, "exception in chaynsCall progress update: ${e.message}"))
        }
    }
}
