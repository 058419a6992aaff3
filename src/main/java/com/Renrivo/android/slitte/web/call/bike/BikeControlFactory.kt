/*
 * Handles a bike control request: it requires a callback, packs every request argument together
 * with this factory into a closure, and hands that closure to a location permission check. Any
 * exception thrown while setting this up is reported back as an ERROR result. The internal helpers
 * build the device booking, turn the request flags into an ordered array of device actions, and
 * map a device's reported data back into a BikeInfo. Only the VanMoof module type gets real
 * commands or parsed data.
 */
package com.Renrivo.android.slitte.web.call.bike

import android.app.Activity

import com.Renrivo.android.chayns.calls.action.general.BikeControlCall
import com.Renrivo.android.chayns.calls.data.Callback
import com.Renrivo.android.slitte.data.model.BikeControlAuthResponse
import com.Renrivo.android.slitte.manager.LoginManager
import com.Renrivo.android.slitte.manager.PermissionManager
import com.Renrivo.android.slitte.web.call.ChaynsBleDevicesFactory
import com.google.gson.Gson
import com.renrivo.labs.deviceControlLibrary.Device
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceAction
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceBooking
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.ProgressErrorType
import com.renrivo.labs.deviceControlLibrary.ModuleType
import com.renrivo.labs.vanmoof.VanMoofResponse.VanMoofData

class BikeControlFactory(val bleDevicesFactory: ChaynsBleDevicesFactory) {
    internal val TAG = BikeControlFactory::class.java.simpleName

    /**
     * A single online auth helper is created with each factory and shared by everything that
     * reaches it through this instance.
     */
    internal val onlineAuthFactory = BikeOnlineAuthFactory()

    internal val gson = Gson()

    fun bikeControl(
        callback: Callback<BikeControlCall.BikeControlCallResult>?,
        activity: Activity,
        authType: Int,
        multiSearchBikeType: Int?,
        bikeId: String?,
        unlock: Boolean?,
        lightMode: Int?,
        powerMode: Int?,
        alarmEnabled: Boolean?,
        setSleepMode: Boolean?,
        getUnlocked: Boolean,
        getLightMode: Boolean,
        getPowerMode: Boolean,
        getMainBatteryInfo: Boolean,
        getSubBatteryInfo: Boolean,
        getDistance: Boolean,
        getFirmwareInfo: Boolean,
        getAlarmInfo: Boolean,
        getModuleState: Boolean,
        disconnect: Boolean,
        qa: Boolean,
        requestBody: Any?
    ) {
        // Without a callback no result can be delivered, so nothing happens and no permission
        // check is started.
        callback ?: return

        try {
            // The argument order here differs from this method's parameter order, because bikeId,
            // requestBody, authType and qa come first. Any change to the closure's constructor
            // must keep these positions matched.
            val permissionCallback = BikeControlFactoryBikeControlClosure(
                this,
                callback,
                bikeId,
                requestBody,
                authType,
                qa,
                multiSearchBikeType,
                unlock,
                lightMode,
                powerMode,
                alarmEnabled,
                setSleepMode,
                getUnlocked,
                getLightMode,
                getPowerMode,
                getMainBatteryInfo,
                getSubBatteryInfo,
                getDistance,
                getFirmwareInfo,
                getAlarmInfo,
                getModuleState,
                disconnect
            )

            // Only exceptions thrown during this call are caught below; failures that happen
            // later, after permission is granted, do not pass through this try.
            PermissionManager.checkPermission(activity, PermissionManager.PERMISSIONS.LOCATION, permissionCallback)
        } catch (e: Exception) {
            val exception =
                BikeControlCall.BikeControlCallResult.BikeException(
                    ProgressErrorType.UNHANDLED_EXCEPTION.numVal,
                    "exception in chaynsCall: ${e.message}"
                )

            // The error result carries an empty bike list and a null bleConnected.
            returnErrorCallback(callback, exception)
        }
    }

    internal fun getBikeModuleBooking(
        bikeId: String?,
        bikeName: String?
    ): DeviceBooking {
        // If no login instance exists, the booking gets a null web token.
        val login = LoginManager.getInstance()

        // Apart from bikeId, bikeName and the token, every argument is a constant, so bookings
        // differ only in those three values.
        return DeviceBooking(
            "1",
            bikeId,
            bikeName,
            login?.webToken,
            1L,
            2L
        )
    }

    internal fun getDeviceActions(
        moduleType: ModuleType?,
        isMultiSearch: Boolean,
        authResponse: BikeControlAuthResponse?,
        unlock: Boolean?,
        lightMode: Int?,
        powerMode: Int?,
        alarmEnabled: Boolean?,
        setSleepMode: Boolean?,
        getUnlocked: Boolean,
        getLightMode: Boolean,
        getPowerMode: Boolean,
        getMainBatteryInfo: Boolean,
        getSubBatteryInfo: Boolean,
        getDistance: Boolean,
        getFirmwareInfo: Boolean,
        getAlarmInfo: Boolean,
        getModuleState: Boolean,
        disconnect: Boolean
    ): Array<DeviceAction> {
        // A multi-search returns one type 0 action and ignores every other flag, including
        // disconnect.
        if (isMultiSearch)
            return arrayOf(DeviceAction(0, null as String?))

        val actions: MutableList<DeviceAction> = mutableListOf()
        // For any other module type, only the disconnect action can be added. For example, a
        // non-VanMoof module with disconnect false yields an empty array.
        if (moduleType == ModuleType.VanMoof) {
            authResponse?.let {
                // Authentication is added first, so in the array it comes before every command
                // that follows.
                actions.add(DeviceAction(300, it.bikeUserKeyId, it.bikeKey))
            }

            // Writes are added before reads. For example, with unlock=true and getUnlocked=true
            // and no auth, the list is [(100,0), (100,-1)], so the read follows the write.
            setSleepMode?.let {
                actions.add(DeviceAction(105, if (it) 1 else 0))
            }

            if (getModuleState)
                actions.add(getReadAction(105))

            // the action value is the locked state, so unlocking writes 0
            unlock?.let {
                actions.add(DeviceAction(100, if (it) 0 else 1))
            }

            lightMode?.let {
                actions.add(DeviceAction(101, it))
            }

            powerMode?.let {
                actions.add(DeviceAction(102, it))
            }

            alarmEnabled?.let {
                actions.add(DeviceAction(104, if (it) 1 else 0))
            }

            if (getUnlocked)
                actions.add(getReadAction(100))

            if (getLightMode)
                actions.add(getReadAction(101))

            if (getPowerMode)
                actions.add(getReadAction(102))

            // Main battery info takes two reads, 200 and 204. Sub battery info likewise takes 201
            // and 205.
            if (getMainBatteryInfo) {
                actions.add(getReadAction(200))
                actions.add(getReadAction(204))
            }

            if (getSubBatteryInfo) {
                actions.add(getReadAction(201))
                actions.add(getReadAction(205))
            }

            if (getDistance)
                actions.add(getReadAction(202))

            if (getFirmwareInfo)
                actions.add(getReadAction(203))

            // Alarm info reads both 103 and 104. Type 104 is also the type used above to write
            // alarmEnabled.
            if (getAlarmInfo) {
                actions.add(getReadAction(103))
                actions.add(getReadAction(104))
            }
        }

        // Disconnect is always placed last, after any auth, write and read actions.
        if (disconnect) {
            actions.add(DeviceAction(2, 1))
        }

        return actions.toTypedArray()
    }

    // a value of -1 requests reading the given action type
    private fun getReadAction(actionType: Int) = DeviceAction(actionType, -1)

    /**
     * A null bikeId and an empty one both count as a search across several devices.
     */
    internal fun isMultiDeviceSearch(bikeId: String?) =
        bikeId.isNullOrEmpty()

    internal fun isSupportedBikeModule(type: ModuleType?) =
        type != null && type == ModuleType.VanMoof

    internal fun parseDeviceData(
        moduleType: ModuleType?,
        device: Device?
    ): BikeControlCall.BikeControlCallResult.BikeInfo? {
        // A missing device gives no BikeInfo at all, not even a name or MAC.
        if (device == null) return null

        val bikeInfo = BikeControlCall.BikeControlCallResult.BikeInfo().apply {
            bikeName = device.name
            bikeId = device.mac
        }

        if (moduleType == ModuleType.VanMoof) {
            // This is an unchecked cast, so data of any other type throws ClassCastException here.
            val bikeData = device.data as VanMoofData

            bikeInfo.bleAuthOk = bikeData.bleAuthOk
            bikeInfo.unlocked = bikeData.unlocked
            // Nullable numeric fields are narrowed with toInt, and a null field stays null in
            // BikeInfo.
            bikeInfo.lightMode = bikeData.lightMode?.toInt()
            bikeInfo.powerMode = bikeData.powerLevel?.toInt()

            bikeInfo.batVal = bikeData.motorBatVal?.toInt()
            bikeInfo.subBatVal = bikeData.moduleBatVal?.toInt()

            bikeInfo.distance = bikeData.distance

            bikeInfo.batState = bikeData.motorBatState?.toInt()
            bikeInfo.subBatState = bikeData.moduleBatState?.toInt()

            bikeInfo.alarmState = bikeData.alarmState?.toInt()
            bikeInfo.alarmMode = bikeData.alarmMode?.toInt()

            bikeInfo.moduleState = bikeData.moduleState

            // A Firmware object is created only when a bike firmware version is present; otherwise
            // firmware keeps its default from BikeInfo().
            bikeData.bikeFirmwareVersion?.let {
                bikeInfo.firmware = BikeControlCall.BikeControlCallResult.BikeInfo.Firmware().apply {
                    bike = it
                }
            }

            return bikeInfo
        }

        // A non-VanMoof device returns null, which discards the name and MAC already set above.
        return null
    }

    internal fun returnErrorCallback(
        callback: Callback<BikeControlCall.BikeControlCallResult>?,
        exception: BikeControlCall.BikeControlCallResult.BikeException,
        bleConnected: Boolean? = null
    ) {
        // A null callback makes this a no-op. The result always has an empty bike list and the
        // ERROR progress type.
        callback?.callback(
            BikeControlCall.BikeControlCallResult(
                mutableListOf(),
                bleConnected,
                BikeControlCall.BikeControlCallResult.ProgressType.ERROR,
                exception
            )
        )
    }
}
