/*
 * Serializes a BeaconLocationRequest to JSON with Gson and starts a BeaconRequestThread that posts
 * it to a fixed endpoint and reports back through Callback. The public method supplies the
 * endpoint, and the private one builds the body. Serialization failures are reported to the
 * callback on the calling thread.
 */
package com.Renrivo.android.slitte.manager.Beacon

import com.Renrivo.android.slitte.data.model.BeaconLocationRequest
import com.Renrivo.android.slitte.data.model.BeaconLocationResponse
import com.google.gson.Gson
import com.renrivo.utilities.logger.Log
import com.renrivo.utilities.logger.LogData
import org.json.JSONException
import org.json.JSONObject

class BeaconLocationRequestHandler {
    /**
     * Internal so that BeaconRequestThread can reuse it to parse responses.
     */
    internal val gson = Gson()

    fun sendDetectedBeacons(
        requestBody: BeaconLocationRequest,
        parseResponseRequired: Boolean,
        callback: Callback
    ) {
        sendDetectedBeacons(requestBody, url = requestBeaconActionUrl, parseResponseRequired, callback)
    }

    private fun sendDetectedBeacons(
        requestBody: BeaconLocationRequest,
        url: String,
        parseResponseRequired: Boolean,
        callback: Callback
    ) {
        val ld = LogData()
        try {
            val jsonBodyStr = gson.toJson(requestBody)
            // Converting the Gson string into a JSONObject is the step that can throw
            // JSONException. That failure ends in onError, and no thread is started.
            val jsonBody = JSONObject(jsonBodyStr)
            ld.add("jsonBodyStr", jsonBodyStr)

            BeaconRequestThread(this, url, jsonBody, parseResponseRequired, ld, requestBody, callback).start()

        } catch (e: JSONException) {
            Log.w(TAG, e, "sendDetectedBeacons, parse json failed", ld)
            callback.onError()
        } catch (e: Exception) {
            Log.w(TAG, "request authentication...", ld)
            callback.onError()
        }
    }

    /**
     * The request thread calls exactly one of these once the request has run. onError can also
     * arrive synchronously from sendDetectedBeacons.
     */
    interface Callback {
        fun onSuccess(response: Array<BeaconLocationResponse>?)
        fun onError()
    }

    companion object {
        internal val TAG = BeaconLocationRequestHandler::class.java.simpleName
        private val requestBeaconActionUrl = "https://webapi.vendor.example/BeaconAdministration/v1/beaconaction"
    }
}
