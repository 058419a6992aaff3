/*
 * Holds the parameters of one bike control request and, once the location permission result
 * arrives, starts the online auth request. The auth response is handled by
 * BikeControlAuthCallback, with this closure as its parent.
 */
package com.Renrivo.android.slitte.web.call.bike

import com.Renrivo.android.chayns.calls.action.general.BikeControlCall.BikeControlCallResult
import com.Renrivo.android.chayns.calls.data.Callback
import com.Renrivo.android.slitte.utils.callbacks.IValueCallback
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.ProgressErrorType
import com.renrivo.utilities.logger.Log
import org.json.JSONObject

/**Callback for the permission request*/
internal class BikeControlFactoryBikeControlClosure(
    val factory: BikeControlFactory,
    val callback: Callback<BikeControlCallResult>,
    val bikeId: String?,
    val requestBody: Any?,
    val authType: Int,
    val qa: Boolean,
    val multiSearchBikeType: Int?,
    val unlock: Boolean?,
    val lightMode: Int?,
    val powerMode: Int?,
    val alarmEnabled: Boolean?,
    val setSleepMode: Boolean?,
    val getUnlocked: Boolean,
    val getLightMode: Boolean,
    val getPowerMode: Boolean,
    val getMainBatteryInfo: Boolean,
    val getSubBatteryInfo: Boolean,
    val getDistance: Boolean,
    val getFirmwareInfo: Boolean,
    val getAlarmInfo: Boolean,
    val getModuleState: Boolean,
    val disconnect: Boolean
) : IValueCallback<Boolean> {
    override fun callback(hasPermission: Boolean) {
        // A denied permission ends the request with a permission error, and no auth is attempted.
        if (!hasPermission) {
            factory.returnErrorCallback(callback, BikeControlCallResult.BikeException(ProgressErrorType.PERMISSION_NOT_GRANTED.numVal, "location permission not granted"))
            return
        }

        // The multi search decision is made once here and passed to both the auth request and the
        // response callback, so both use the same mode.
        val isMultiSearch = factory.isMultiDeviceSearch(bikeId)
        var jsonBody: JSONObject? = null

        if (requestBody != null) {
            try {
                jsonBody = JSONObject(factory.gson.toJson(requestBody))
            } catch (e: Exception) {
                // A failed conversion is only logged; auth still runs with a null body.
                Log.w(factory.TAG, "bikeControl, failed to parse requestBody to json")
            }
        }

        factory.onlineAuthFactory.executeAuth(
            isMultiSearch,
            authType,
            bikeId,
            jsonBody,
            qa,
            BikeControlAuthCallback(this, isMultiSearch)
        )
    }
}
