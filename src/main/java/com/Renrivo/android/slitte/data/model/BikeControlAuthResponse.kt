/*
 * Gson-mapped bike control authorization result with read-only properties, plus the callback
 * interface and error kinds used to deliver it.
 */
package com.Renrivo.android.slitte.data.model

import com.Renrivo.android.chayns.calls.action.general.BikeControlCall
import com.google.gson.annotations.SerializedName

class BikeControlAuthResponse {

    /**
     * Setters are private, so values come only from Gson or the three-argument constructor;
     * bikeType stays 0 when it is absent from the JSON.
     */
    @SerializedName("bikeType")
    var bikeType: Int = 0
        private set

    @SerializedName("bikeKey")
    var bikeKey: String? = null
        private set

    @SerializedName("bikeUserKeyId")
    var bikeUserKeyId: Int? = null
        private set

    constructor()

    /**
     * The keyId argument is stored as bikeUserKeyId.
     */
    constructor(bikeType: Int, bikeKey: String?, keyId: Int?) {
        this.bikeType = bikeType
        this.bikeKey = bikeKey
        this.bikeUserKeyId = keyId
    }

    override fun toString(): String {
        return "BikeControlAuthResponse, bikeType: " + this.bikeType + ", bikeKey:" + this.bikeKey + ", bikeUserKeyId:" + this.bikeUserKeyId
    }

    /**
     * Receives either an auth response or a BikeControlCall exception; both parameters are
     * nullable.
     */
    interface Callback {
        fun onResponseReceived(authResponse: BikeControlAuthResponse?)
        fun onError(e: BikeControlCall.BikeControlCallResult.BikeException?)
    }

    enum class ErrorType {
        UNAUTHORIZED,
        CHECK_PERMISSION_FAILED,
        UNKNOWN
    }

}
