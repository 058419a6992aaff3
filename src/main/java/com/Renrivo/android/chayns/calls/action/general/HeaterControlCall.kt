/*
 * Passes this call object itself, with a Callback, to callInterface.heaterControl, which reads the
 * request settings through the public getters. Every HeaterControlResult is handed to
 * injectJavascript with the callback name. The result wraps a list of HeaterData, a BLE flag, a
 * numeric progress stage and an optional HeaterException. Each HeaterData may hold a nested
 * TempSensorData.
 */
package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.calls.BaseCallsInterface
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired
import com.Renrivo.android.chayns.calls.data.Callback

import java.util.ArrayList

class HeaterControlCall : BaseChaynsCall() {
    /**
     * The getters are public and the setters private, so heaterControl can read these values from
     * the object passed as this, but outside code cannot assign them through Kotlin.
     */
    var authType: Int = 0
        private set
    var deviceId: String? = null
        private set
    var multiSearch: Boolean = false
        private set
    var requestBody: Any? = null
        private set
    var qa: Boolean = false
        private set
    var disconnect: Boolean = false
        private set

    /**
     * Read flags default to false.
     */
    var getHeatLevel: Boolean = false
        private set
    var getMaxHeatTime: Boolean = false
        private set
    var getMaxRoomTemperature: Boolean = false
        private set
    var getAntiFreezeInfo: Boolean = false
        private set
    var getTempSensorData: Boolean = false
        private set
    var getFirmwareVersion: Boolean = false
        private set
    var getSerialNumber: Boolean = false
        private set

    /**
     * Nullable set values keep null distinct from 0 or false; setPassword and
     * deactivateTemperatureSensor are plain booleans that default to false.
     */
    var setHeatLevel: Int? = null
        private set
    var setMaxHeatTime: Int? = null
        private set
    var setMaxRoomTemperature: Double? = null
        private set
    var setAntiFreezeTemperature: Double? = null
        private set
    var setAntiFreezeActivated: Boolean? = null
        private set
    var setTimeModeActivated: Boolean? = null
        private set
    var setPassword: Boolean = false
        private set
    var deactivateTemperatureSensor: Boolean = false
        private set

    //region JSONRequired
    @JSONRequired
    var callback: String? = null
        private set
    //endregion

    override fun call(_requestHandler: BaseCallsInterface) {
        // Because the whole object is passed rather than separate arguments, adding a field leaves
        // this line unchanged and only the code reading the fields must change.
        _requestHandler.callInterface.heaterControl(
                this,
                object : Callback<HeaterControlResult> {
                    override fun callback(result: HeaterControlResult?) {
                        // The result, which may be null, goes straight to injectJavascript.
                        injectJavascript(_requestHandler, callback, result)
                    }
                })
    }

    /**
     * The constructor renames its inputs: foundHeaters becomes data, bleActive becomes
     * bleConnected and exception becomes heaterException. Consumers see the property names.
     */
    class HeaterControlResult(
            foundHeaters: ArrayList<HeaterData>?,
            bleActive: Boolean?,
            progressType: ProgressType,
            exception: HeaterException?
    ) {
        val data: ArrayList<HeaterData>? = foundHeaters
        val bleConnected: Boolean? = bleActive
        val heaterException: HeaterException? = exception
        /**
         * The property shadows the constructor parameter and keeps only its number, for example
         * COMMAND_EXECUTED becomes 5.
         */
        val progressType: Int = progressType.value

        /**
         * The numbering is identical to BikeControlCallResult.ProgressType, values 0 through 5.
         */
        enum class ProgressType(val value: Int) {
            ERROR(0),
            SEARCHING(1),
            FOUND(2),
            CONNECTING(3),
            CONNECTED(4),
            COMMAND_EXECUTED(5)
        }

        /**
         * type copies exceptionType; message may be null.
         */
        class HeaterException(exceptionType: Int, val message: String?) {
            val type: Int = exceptionType
        }
    }

    /**
     * All fields start as null, so values that were not read stay null; tempSensor nests the
     * sensor readings.
     */
    class HeaterData {

        var deviceId: String? = null
        var deviceName: String? = null
        var serialNumber: String? = null
        var firmwareVersion: String? = null
        var heatLevel: Int? = null
        var maxHeatTime: Int? = null
        var heatMode: Int? = null

        var maxRoomTemp: Double? = null
        var antiFreezeTemp: Double? = null
        var antiFreezeActivated: Boolean? = null

        var tempSensor: TempSensorData? = null
    }

    /**
     * All sensor fields are nullable and start as null.
     */
    class TempSensorData {
        var macAddress: String? = null

        var batVal: Int? = null
        var currentTemp: Double? = null
        var currentHumidity: Double? = null
        var activated: Boolean? = null
        var connected: Boolean? = null
    }
}
