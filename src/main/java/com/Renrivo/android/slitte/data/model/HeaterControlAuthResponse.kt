/*
 * Gson-mapped heater control authorization result, with a callback for success or failure and an
 * enum of error kinds.
 */
package com.Renrivo.android.slitte.data.model

import com.Renrivo.android.chayns.calls.action.general.HeaterControlCall
import com.google.gson.annotations.SerializedName

class HeaterControlAuthResponse {

    /**
     * Private setters limit writes to Gson and the two-argument constructor; fields absent from
     * the JSON stay null.
     */
    @SerializedName("newPassword")
    var newPassword: String? = null
        private set

    @SerializedName("maxHeatTime")
    var maxHeatTime: Int? = null
        private set

    constructor()

    /**
     * The heatDuration argument is stored in maxHeatTime, and toString labels that value
     * heatDuration.
     */
    constructor(newPassword: String?, heatDuration: Int?) {
        this.newPassword = newPassword
        this.maxHeatTime = heatDuration
    }

    override fun toString(): String {
        return "HeaterControlAuthResponse, newPassword: " + this.newPassword + ", heatDuration:" + this.maxHeatTime
    }

    interface Callback {
        fun onResponseReceived(authResponse: HeaterControlAuthResponse?)
        fun onError(e: HeaterControlCall.HeaterControlResult.HeaterException?)
    }

    enum class ErrorType {
        UNAUTHORIZED,
        CHECK_PERMISSION_FAILED,
        UNKNOWN
    }

}
