/*
 * Carries a ccAction JSON payload and passes it to the running SlitteActivity as a serialized
 * string extra in an Intent sent through sendQRScannerResult.
 */
package com.Renrivo.android.slitte.data.model.BeaconAction

import android.content.Intent
import android.os.Bundle
import com.Renrivo.android.slitte.SlitteActivity
import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName
import com.renrivo.labs.deviceControlLibrary.Util.BaseUtil

class CCAction : BeaconAction(){

    @SerializedName("ccAction")
    var ccAction: JsonElement? = null
        private set

    fun executeCC(){

        val slitteActivity = SlitteActivity.instance
        val bundle = Bundle()
        // A null ccAction returns before any Intent is built, and a null activity instance makes
        // the final send a no-op.
        bundle.putString(INTENT_CC_ACTION_RESULT, BaseUtil.gson.toJson(
            ccAction ?: return
        ))
        val result = Intent()
        result.putExtras(bundle)
        slitteActivity?.sendQRScannerResult(result, null)
    }


    class CCActionResultWrapper(
            val ccAction: JsonElement?
    )

    companion object {
        const val INTENT_CC_ACTION_RESULT = "INTENT_CC_ACTION_RESULT"
    }
}
