/*
 * Runs a heater control call from the web layer against the device control library and streams the
 * outcome back as HeaterControlResult objects. Control passes through three nested callbacks: the
 * location permission check, then onlineAuthFactory.executeAuth, then dcApp.executeCommand, whose
 * progress events are mapped to result progress types and sent to the caller. getDeviceActions
 * turns the call's flags and the auth response into an ordered action list, and parseDeviceData
 * maps a library Device into HeaterData. For a single-device command that ends with a disconnect,
 * heater data cached when each action finishes replaces the live device data in the final result.
 */
package com.Renrivo.android.slitte.web.call.heater

import android.app.Activity
import com.Renrivo.android.chayns.calls.action.general.HeaterControlCall
import com.Renrivo.android.chayns.calls.data.Callback
import com.Renrivo.android.slitte.data.model.HeaterControlAuthResponse
import com.Renrivo.android.slitte.manager.LoginManager
import com.Renrivo.android.slitte.manager.PermissionManager
import com.Renrivo.android.slitte.utils.callbacks.IValueCallback
import com.Renrivo.android.slitte.web.call.ChaynsBleDevicesFactory
import com.renrivo.labs.deviceControlLibrary.Device
import com.renrivo.labs.deviceControlLibrary.DeviceBle.DeviceCommandCallback
import com.renrivo.labs.deviceControlLibrary.DeviceBle.DeviceConnectionState
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceAction
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceBooking
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceCommand
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.ProgressErrorType
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.ProgressType
import com.renrivo.labs.deviceControlLibrary.DeviceProgress
import com.renrivo.labs.deviceControlLibrary.ModuleType
import com.renrivo.labs.extremelineheater.ElHeaterCmd.Enum.ElHeaterActionType
import com.renrivo.labs.extremelineheater.ElHeaterState.ElHeaterData
import com.renrivo.utilities.logger.Log

class ChaynsHeaterControlFactory  {

    private val TAG = ChaynsHeaterControlFactory::class.java.simpleName

    /**
     * The stored factory is asked for the device control app on every heaterControl run, so the
     * app is never held by this class between calls.
     */
    constructor(bleDevicesFactory:ChaynsBleDevicesFactory)  {
        this.bleDevicesFactory = bleDevicesFactory
    }

    val bleDevicesFactory: ChaynsBleDevicesFactory
    /**
     * One auth factory per instance; its response supplies the new password and the max heat time
     * used by getDeviceActions.
     */
    private val onlineAuthFactory = ChaynsHeaterOnlineAuthFactory()


    /**
     * The callback can fire many times per call: once for each progress event that maps to a
     * result type, plus error results. Nothing is finished when this method returns, because the
     * work continues inside the permission, auth and command callbacks.
     */
    fun heaterControl(activity: Activity, call: HeaterControlCall, callback: Callback<HeaterControlCall.HeaterControlResult>) {
        /* executes HeaterControl calls:
        - check location permission and run the online auth
        - Get and process data from lib
         */

        try {
            // The outer try only catches exceptions raised while this method runs. The auth
            // handler and the progress handler each have their own try block, so failures inside
            // them still reach the caller as ERROR results.
            PermissionManager.checkPermission(activity, PermissionManager.PERMISSIONS.LOCATION, object : IValueCallback<Boolean> {
                override fun callback(granted: Boolean) {

                    // A denied permission ends the call with PERMISSION_NOT_GRANTED. Neither auth
                    // nor a device command is started.
                    if (!granted) {
                        returnErrorCallback(
                            callback,
                            HeaterControlCall.HeaterControlResult.HeaterException(
                                ProgressErrorType.PERMISSION_NOT_GRANTED.numVal,
                                "location permission not granted"
                            )
                        )
                        return
                    }

                    // check online password
                    onlineAuthFactory.executeAuth(call, object: HeaterControlAuthResponse.Callback {
                        // authResponse may be null. getDeviceActions then falls back to
                        // call.setMaxHeatTime for the heat time, and a password action gets a null
                        // value.
                        override fun onResponseReceived(authResponse: HeaterControlAuthResponse?) {
                            try {

                                val module = ModuleType.ExtremeLineHeater

                                val dcApp = bleDevicesFactory.getDeviceControlAppInstance()
                                // With no device control app there is nothing to run the command,
                                // so the caller gets an UNHANDLED_EXCEPTION error result.
                                if (dcApp == null) {
                                    returnErrorCallback(
                                        callback,
                                        ProgressErrorType.UNHANDLED_EXCEPTION.numVal,
                                        "device control app not available"
                                    )
                                    return
                                }


                                val settings = dcApp.getModule(module).getSettings()
                                settings.setValidateBookingUrl("")

                                // The booking carries the call's deviceId and the current user's
                                // web token; see getDummyBooking.
                                val dummyBooking = getDummyBooking(call.deviceId)

                                val actions = getDeviceActions(call, authResponse)
                                // The list can only be empty when multiSearch is off, no write or
                                // read flag is set, no max heat time comes from either source, and
                                // disconnect is false. Such a call is rejected with
                                // INVALID_PARAMETER before any BLE work starts.
                                if (actions.size == 0) {
                                    returnErrorCallback(
                                        callback,
                                        HeaterControlCall.HeaterControlResult.HeaterException(
                                            ProgressErrorType.INVALID_PARAMETER.numVal,
                                            "no valid action."
                                        )
                                    )
                                    return
                                }

                                // build device command
                                val cmd = DeviceCommand(
                                    module,
                                    dummyBooking,
                                    dcApp.getModule(module).getDefaultCommandSettings(),
                                    actions
                                )
                                // A one-slot array serves as a mutable holder that the anonymous
                                // callback can update. It keeps the device snapshot from the
                                // latest finished non-disconnect action.
                                val cachedHeaterInfos = arrayOf<HeaterControlCall.HeaterData?>(null)
                                dcApp.executeCommand(cmd, object : DeviceCommandCallback {
                                    override fun onProgressChanged(progress: DeviceProgress?) {
                                        // Null progress events are dropped without calling back.
                                        if (progress == null)
                                            return
                                        try {
                                            Log.d(
                                                TAG,
                                                "executeCommand (module: ${module.toString()}), progressType: ${progress?.progressType}"
                                            )

                                            // Only the listed library events produce a result.
                                            // ON_DEVICE_UPDATED reports as FOUND and
                                            // ON_CONNECTION_READY as CONNECTED, so the caller may
                                            // see the same type twice. Any other event returns
                                            // early and sends nothing.
                                            val progressType =
                                                when (progress?.progressType) {
                                                    ProgressType.ON_SCAN_STARTED -> HeaterControlCall.HeaterControlResult.ProgressType.SEARCHING
                                                    ProgressType.ON_DEVICE_FOUND -> HeaterControlCall.HeaterControlResult.ProgressType.FOUND
                                                    ProgressType.ON_DEVICE_UPDATED -> HeaterControlCall.HeaterControlResult.ProgressType.FOUND
                                                    ProgressType.ON_CONNECTING -> HeaterControlCall.HeaterControlResult.ProgressType.CONNECTING
                                                    ProgressType.ON_CONNECTED -> HeaterControlCall.HeaterControlResult.ProgressType.CONNECTED
                                                    ProgressType.ON_CONNECTION_READY -> HeaterControlCall.HeaterControlResult.ProgressType.CONNECTED
                                                    ProgressType.ON_COMMAND_FINISHED -> HeaterControlCall.HeaterControlResult.ProgressType.COMMAND_EXECUTED
                                                    ProgressType.ON_COMMAND_ERROR -> HeaterControlCall.HeaterControlResult.ProgressType.ERROR
                                                    // ON_ACTION_FINISHED never sends a result. Each
                                                    // qualifying finish overwrites the cache. For
                                                    // example, with actions [write HEAT_LEVEL, read
                                                    // HEAT_LEVEL, disconnect], the slot ends up holding
                                                    // the device as parsed after the read.
                                                    ProgressType.ON_ACTION_FINISHED -> {
                                                        // cache the heater data before the disconnect action (type 2) runs
                                                        if (call.disconnect && !call.multiSearch && progress.currentAction != null && progress.currentAction?.type != 2) {
                                                            progress?.device?.let {
                                                                cachedHeaterInfos[0] = parseDeviceData(it)
                                                            }
                                                        }
                                                        return
                                                    }
                                                    else -> return
                                                }

                                            // In a single-device run the list is
                                            // [progress.device], which may be [null]. The loop
                                            // below skips null entries, so the result then has an
                                            // empty heater list.
                                            val devices = // if multi search is activated, return list from result, else return the one device from progress
                                                if (call.multiSearch) progress.scanResult
                                                else arrayListOf(progress.device)

                                            // Besides the heater list, the result reports
                                            // bleActive. It is true only when the progress device
                                            // is CONNECTED or CONNECTION_READY, and false when
                                            // there is no device or connection state.
                                            val heaterInfos = arrayListOf<HeaterControlCall.HeaterData>()
                                            // The cache is used only for the COMMAND_FINISHED
                                            // event of a single-device disconnect command. For
                                            // example, with disconnect=true and multiSearch=false,
                                            // a CONNECTED event parses the live device, but
                                            // COMMAND_FINISHED returns the snapshot taken before
                                            // the disconnect action.
                                            val useCachedInfo = progress?.progressType == ProgressType.ON_COMMAND_FINISHED &&
                                                    call.disconnect && !call.multiSearch && devices.size == 1 && cachedHeaterInfos[0] != null
                                            for (d in devices) {
                                                // A device that is null, or whose data is null,
                                                // yields null from parseDeviceData and is left out
                                                // of the list. So a FOUND event can carry an empty
                                                // list.
                                                val heaterData = d?.let {
                                                    if (useCachedInfo) cachedHeaterInfos[0]
                                                    else parseDeviceData(d)
                                                }
                                                heaterData?.let {
                                                    heaterInfos.add(heaterData)
                                                }
                                            }


                                            // error handling
                                            var ex: HeaterControlCall.HeaterControlResult.HeaterException? = null
                                            // An exception is attached only to ERROR results that
                                            // carry a deviceException. The message falls back to
                                            // the exception type's name. ERROR without a
                                            // deviceException goes out with exception null.
                                            if (progressType == HeaterControlCall.HeaterControlResult.ProgressType.ERROR) {

                                                // device error
                                                progress.deviceException?.let {
                                                    // The device's own numeric exception type is passed
                                                    // through unchanged, not mapped to a
                                                    // ProgressErrorType.
                                                    ex = HeaterControlCall.HeaterControlResult.HeaterException(
                                                        exceptionType = it.exceptionType.numVal,
                                                        message = it.message ?: it.exceptionType.toString()
                                                    )
                                                }
                                            }

                                            // return
                                            callback.callback(
                                                HeaterControlCall.HeaterControlResult(
                                                    foundHeaters = heaterInfos,
                                                    bleActive = progress.device?.connectionState != null && (progress.device?.connectionState == DeviceConnectionState.CONNECTED || progress.device?.connectionState == DeviceConnectionState.CONNECTION_READY),
                                                    progressType = progressType,
                                                    exception = ex
                                                )
                                            )

                                        } catch (e: Exception) {
                                            // A failure while handling one event sends a separate
                                            // ERROR result. The callback object stays registered,
                                            // so later events from the library are still
                                            // processed.
                                            returnErrorCallback(
                                                callback,
                                                ProgressErrorType.UNHANDLED_EXCEPTION.numVal,
                                                "exception in chaynsCall progress update: ${e.message}"
                                            )
                                        }
                                    }
                                })
                            } catch (e: Exception) {
                                // This catches failures while setting up the command, such as
                                // getModule, building the actions or constructing DeviceCommand,
                                // before any progress arrives.
                                returnErrorCallback(
                                    callback,
                                    ProgressErrorType.UNHANDLED_EXCEPTION.numVal,
                                    "exception in chaynsCall progress update: ${e.message}"
                                )
                            }
                        }

                        // A null exception makes onError return before calling back. In that case
                        // the caller receives no result at all.
                        override fun onError(exception: HeaterControlCall.HeaterControlResult.HeaterException?) {
                            returnErrorCallback(callback, exception ?: return)
                        }
                    })

                }
            })
        } catch (e: Exception) {
            returnErrorCallback(
                callback,
                ProgressErrorType.UNHANDLED_EXCEPTION.numVal,
                "exception in chaynsCall: ${e.message}"
            )
        }
    }

    /**
     * Apart from elHeaterId, only the web token varies; the other booking fields are fixed
     * literals. If LoginManager.getInstance() returns null, the token is null.
     */
    private fun getDummyBooking(elHeaterId: String?): DeviceBooking {
        // build dummy booking request
        val user = LoginManager.getInstance()
        val dummyBooking = DeviceBooking(
            "1",
            elHeaterId,
            null,
            user?.webToken,
            1L,
            2L
        )
        return dummyBooking
    }

    /**
     * Convenience overload: it wraps the error code and message in a HeaterException and delegates
     * to the overload below.
     */
    private fun returnErrorCallback(
        cb: Callback<HeaterControlCall.HeaterControlResult>?,
        exType: Int,
        exMessage: String? = null,
        bleConnected: Boolean? = null
    ) {
        returnErrorCallback(cb, HeaterControlCall.HeaterControlResult.HeaterException(exType, exMessage), bleConnected)
    }

    /**
     * A null callback makes this a no-op. No caller in this class passes bleConnected, so error
     * results from here always have bleActive null and foundHeaters null.
     */
    private fun returnErrorCallback(
        cb: Callback<HeaterControlCall.HeaterControlResult>?,
        exception: HeaterControlCall.HeaterControlResult.HeaterException,
        bleConnected: Boolean? = null
    ) {
        if (cb == null)
            return

        cb.callback(
            HeaterControlCall.HeaterControlResult(
                foundHeaters = null,
                bleActive = bleConnected,
                progressType = HeaterControlCall.HeaterControlResult.ProgressType.ERROR,
                exception = exception
            )
        )
    }

    /**
     * Null stays null. A value like 21.5 becomes "21.5", the string form the library receives for
     * temperatures.
     */
    private fun toLibString(value: Double?) = value?.toString()?.replace(",", ".")

    /**
     * Write actions come first in a fixed order, then read actions, then an optional disconnect as
     * the last entry. Every action is built from the call's fields, except the password and heat
     * time, which may come from the auth response.
     */
    private fun getDeviceActions(call: HeaterControlCall, authResponse: HeaterControlAuthResponse?): Array<DeviceAction> {

        // Multi-search returns only a scan action, type 0 with a null value, and ignores every
        // other flag, disconnect included. For that reason the disconnect cache in heaterControl
        // never applies to multi-search.
        if (call.multiSearch) {
            // scan action
            return arrayOf(
                DeviceAction(
                    0,
                    null as String?
                )
            )
        }

        val deviceActions = arrayListOf<DeviceAction>()

        // The new password comes only from the auth response. If the auth response gives none, the
        // action is still added, with a null value.
        if (call.setPassword) {
            val newPass = authResponse?.newPassword
            val action = DeviceAction(ElHeaterActionType.CHANGE_PASSWORD, newPass)
            deviceActions.add(action)
        }
        // The flag is sent as 1 or 0, with the temperature as a string. A null temperature is
        // passed through as null.
        if (call.setAntiFreezeActivated != null) {
            val action = DeviceAction(
                ElHeaterActionType.ANTI_FREEZE,
                if (call.setAntiFreezeActivated == true) 1 else 0,
                toLibString(call.setAntiFreezeTemperature)
            )
            deviceActions.add(action)
        }
        if (call.setMaxRoomTemperature != null) {
            val action = DeviceAction(ElHeaterActionType.MAX_ROOM_TEMP, toLibString(call.setMaxRoomTemperature))
            deviceActions.add(action)
        }
        // The only supported change here is deactivation, always with value 1; the sensor cannot
        // be activated from this path.
        if (call.deactivateTemperatureSensor) {
            // deactivate temperature sensor
            val action = DeviceAction(ElHeaterActionType.DEACTIVATE_TEMP_SENSOR, 1)
            deviceActions.add(action)
        }
        if (call.setTimeModeActivated != null) {
            val action = DeviceAction(ElHeaterActionType.TIME_MODE_ACTIVATION, if (call.setTimeModeActivated == true) 1 else 0)
            deviceActions.add(action)
        }
        if (call.setHeatLevel != null) {
            val action = DeviceAction(ElHeaterActionType.HEAT_LEVEL, call.setHeatLevel)
            deviceActions.add(action)
        }


        // The auth response wins over the call. For example, auth 60 with call 30 gives 60; auth
        // null with call 30 gives 30; both null adds no action.
        val maxHeatTime = authResponse?.maxHeatTime ?: call.setMaxHeatTime
        if (maxHeatTime != null) {
            val action = DeviceAction(ElHeaterActionType.MAX_HEAT_TIME, maxHeatTime)
            deviceActions.add(action)
        }

        // read actions
        if (call.getHeatLevel)
            // Reads are appended after all writes, so each read comes after the writes in the
            // action list.
            addReadAction(deviceActions, ElHeaterActionType.HEAT_LEVEL)
        if (call.getMaxHeatTime)
            addReadAction(deviceActions, ElHeaterActionType.MAX_HEAT_TIME)
        if (call.getSerialNumber)
            addReadAction(deviceActions, ElHeaterActionType.GET_SERIAL_NUMBER)
        if (call.getFirmwareVersion)
            addReadAction(deviceActions, ElHeaterActionType.GET_FIRMWARE_VERSION)
        if (call.getTempSensorData)
            addReadAction(deviceActions, ElHeaterActionType.GET_TEMP_SENSOR_DATA)
        if (call.getAntiFreezeInfo)
            addReadAction(deviceActions, ElHeaterActionType.ANTI_FREEZE)
        if (call.getMaxRoomTemperature)
            addReadAction(deviceActions, ElHeaterActionType.MAX_ROOM_TEMP)



        // The disconnect action has type 2, the same type the ON_ACTION_FINISHED branch skips when
        // caching. Keeping it last lets the cache hold the state read before the connection
        // closes.
        if (call.disconnect) {
            // disconnect
            val disconnectAction = DeviceAction(
                2,
                1
            )
            deviceActions.add(disconnectAction)
        }


        return deviceActions.toTypedArray()
    }

    /**
     * Returns null for a null device or a device without data, so callers drop such devices. A
     * data object that is not ElHeaterData makes the cast throw; the callers' try blocks turn that
     * into an UNHANDLED_EXCEPTION result.
     */
    private fun parseDeviceData(device: Device?): HeaterControlCall.HeaterData? {
        device ?: return null

        val data = HeaterControlCall.HeaterData()
        data.deviceName = device.name
        // The MAC address serves as the device id reported back to the caller.
        data.deviceId = device.mac
        device.data?.let {
            val heaterData = it as ElHeaterData
            data.heatLevel = heaterData.heatLevel
            data.heatMode = heaterData.heatMode
            data.maxHeatTime = heaterData.maxHeatTime
            data.maxRoomTemp = heaterData.maxRoomTemp
            data.serialNumber = heaterData.serialNumber
            data.firmwareVersion = heaterData.firmwareVersion
            data.antiFreezeActivated = heaterData.antiFreezeActivated
            data.antiFreezeTemp = heaterData.antiFreezeTemp


            // The library's sensor values are copied field by field into a new TempSensorData, so
            // the result holds no reference to the library's sensor object.
            val tempSensor = HeaterControlCall.TempSensorData()
            tempSensor.activated = heaterData.tempSensor.activated
            tempSensor.batVal = heaterData.tempSensor.batVal
            tempSensor.connected = heaterData.tempSensor.connected
            tempSensor.currentTemp = heaterData.tempSensor.currentTemp
            tempSensor.currentHumidity = heaterData.tempSensor.currentHumidity
            tempSensor.macAddress = heaterData.tempSensor.macAddress
            data.tempSensor = tempSensor

            return data
        }
        return null
    }





    // read action: the value -1 requests the current value
    private fun addReadAction(list: ArrayList<DeviceAction>, action: Int) {
        // Each read action carries only the action type and this marker, with no second parameter.
        list.add(DeviceAction(action, -1))
    }
}
