/*
 * Forwards a bike-control request to callInterface.bikeControl as one long argument list: an
 * anonymous Callback, then every field of this class in a fixed order. Each BikeControlCallResult
 * that comes back goes to injectJavascript together with the callback name. The fields fall into
 * three groups: nullable command values, boolean read flags, and disconnect and qa. The result
 * carries a list of BikeInfo, a BLE flag, the progress stage as an Int and an optional
 * BikeException.
 */
package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.calls.BaseCallsInterface
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired
import com.Renrivo.android.chayns.calls.data.Callback

import java.util.ArrayList

class BikeControlCall() : BaseChaynsCall() {
    /**
     * Nothing in this class assigns these private fields, so each one reaches bikeControl with its
     * shown default unless it is set from outside the class.
     */
    private var authType: Int = 0
    private var multiSearchBikeType: Int? = null
    private var bikeId: String? = null

    /**
     * Command values are nullable, so null stays distinct from false or 0 and is passed to
     * bikeControl unchanged.
     */
    private var unlock: Boolean? = null
    private var lightMode: Int? = null
    private var powerMode: Int? = null
    private var alarmEnabled: Boolean? = null
    private var setSleepMode: Boolean? = null

    /**
     * Read flags are non-null and default to false.
     */
    private var getUnlocked: Boolean = false
    private var getLightMode: Boolean = false
    private var getPowerMode: Boolean = false
    private var getMainBatteryInfo: Boolean = false
    private var getSubBatteryInfo: Boolean = false
    private var getDistance: Boolean = false
    private var getFirmwareInfo: Boolean = false
    private var getAlarmInfo: Boolean = false
    private var getModuleState: Boolean = false

    private var disconnect: Boolean = false

    private var qa: Boolean = false
    private var requestBody: Any? = null
    //region JSONRequired
    @JSONRequired
    private var callback: String? = null
    //endregion

    override fun call(_requestHandler: BaseCallsInterface) {
        // The argument order must match bikeControl's parameters exactly; the nine Boolean read
        // flags and the Int? lightMode and powerMode share types, so a swap would still compile
        // but send the wrong value.
        _requestHandler.callInterface.bikeControl(
                object : Callback<BikeControlCallResult> {
                    override fun callback(result: BikeControlCallResult?) {
                        // The result, which may be null, is passed to injectJavascript as it
                        // arrives, with no processing here.
                        injectJavascript(_requestHandler, callback, result)
                    }
                },
                authType,
                multiSearchBikeType,
                bikeId,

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

                disconnect,

                qa,
                requestBody
        )
    }

    /**
     * progressTypeEnum is a plain constructor parameter rather than a property, so only its
     * numeric form is kept in the object.
     */
    class BikeControlCallResult(
            val bikeInfos: List<BikeInfo>,
            val bleConnected: Boolean?,
            progressTypeEnum: ProgressType,
            val exception: BikeException?
    ) {

        /**
         * Stores the enum's explicit number, for example CONNECTING becomes 3.
         */
        val progressType: Int = progressTypeEnum.value

        /**
         * Numbers are assigned explicitly, so reordering the constants would not change the values
         * that are sent.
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
         * message defaults to null when only a type code is given.
         */
        class BikeException(val type: Int, val message: String? = null)

        /**
         * Every field is nullable and starts as null, so any reading that is never filled in stays
         * null.
         */
        class BikeInfo {

            var bikeName: String? = null
            var bikeId: String? = null
            var bleAuthOk: Boolean? = null

            var unlocked: Boolean? = null
            var lightMode: Int? = null
            var powerMode: Int? = null
            var batState: Int? = null
            var batVal: Int? = null
            var subBatState: Int? = null
            var subBatVal: Int? = null

            var distance: Int? = null
            var firmware: Firmware? = null
            var alarmState: Int? = null
            var alarmMode: Int? = null
            var moduleState: Int? = null

            class Firmware {
                var bike: String? = null
            }
        }
    }
}
