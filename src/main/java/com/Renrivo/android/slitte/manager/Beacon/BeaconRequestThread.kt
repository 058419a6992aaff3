/*
 * Posts a beacon JSON body on its own thread through a new Volley queue, waits up to 10 seconds
 * for a JSON array, and parses it with the handler's Gson into BeaconLocationResponse items. run
 * only collects response and success, and its finally block stops the queue and calls deliver on
 * every path. deliver copies request data onto the items and calls onSuccess, or calls onError
 * when success is false.
 */
package com.Renrivo.android.slitte.manager.Beacon

import com.Renrivo.android.helpers.CustomJsonRequest
import com.Renrivo.android.helpers.StaticMethods
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.data.model.BeaconLocationRequest
import com.Renrivo.android.slitte.data.model.BeaconLocationResponse
import com.Renrivo.android.slitte.manager.LoginManager
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.VolleyError
import com.android.volley.toolbox.RequestFuture
import com.android.volley.toolbox.Volley
import com.google.gson.JsonElement
import com.renrivo.labs.deviceControlLibrary.Util.BaseUtil
import com.renrivo.labs.deviceControlLibrary.Util.LogUtil
import com.renrivo.utilities.logger.Log
import com.renrivo.utilities.logger.LogData
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit

/**
 * ld gathers log fields across run and deliver, and requestBody is read again in deliver.
 */
class BeaconRequestThread internal constructor (private val handler: BeaconLocationRequestHandler,
                                                         private val url: String,
                                                         private val jsonBody: JSONObject,
                                                         private val parseResponseRequired: Boolean,
                                                         private val ld: LogData,
                                                         private val requestBody: BeaconLocationRequest,
                                                         private val callback: BeaconLocationRequestHandler.Callback) : Thread() {

    override fun run() {
        var response: Array<BeaconLocationResponse>? = null
        var success = false
        val startTime = System.currentTimeMillis()
        var requestQueue: RequestQueue? = null
        try {
            try {
                // Each run builds its own queue. requestQueue lets finally stop it even if a later
                // step throws.
                val queue = Volley.newRequestQueue(SlitteApp.appContext).also { requestQueue = it }

                // The future acts as both success and error listener, so get() returns the
                // JSONArray or throws ExecutionException wrapping the VolleyError.
                val future = RequestFuture.newFuture<JSONArray>()
                queue.add(object : CustomJsonRequest(Request.Method.POST, url, jsonBody, future, future) {
                    override fun getHeaders(): Map<String, String> {
                        val headers = HashMap<String, String>()
                        headers["Authorization"] = "Bearer " + LoginManager.getInstance()?.webToken
                        return headers
                    }
                })

                // Blocks this thread for up to 10000 ms. A timeout throws TimeoutException, which
                // the generic catch below handles, so success stays false.
                val respJson = future.get(10000, TimeUnit.MILLISECONDS)

                try {
                    val respStr = respJson.toString()
                    // Without parseResponseRequired, receiving any response already counts as
                    // success, even if parsing below fails. With it, only a completed parse sets
                    // success.
                    success = !parseResponseRequired

                    if (!StaticMethods.isNullOrEmpty(respStr)) {
                        // Parsing happens in two steps, first to a JsonElement and then to an
                        // array. A malformed string or non-array JSON throws into the catch below.
                        val respElement = handler.gson.fromJson(respStr, JsonElement::class.java)
                        ld.add("respStr", respStr)
                        response = handler.gson.fromJson(respElement, Array<BeaconLocationResponse>::class.java)

                        // Example: a body of [] parses to an empty array, logs "no beacon response
                        // received" and still reaches success = true.
                        if (response!!.isEmpty()) {
                            Log.v(BeaconLocationRequestHandler.TAG, "no beacon response received", ld)
                        } else {
                            ld.add("execTimeOk", (System.currentTimeMillis() - startTime).toString() + " ms")
                            Log.v(BeaconLocationRequestHandler.TAG, "request finished", ld)
                        }

                        success = true
                    }
                } catch (ex: Exception) {
                    // Parse errors are logged only when parsing was required. Otherwise they pass
                    // silently, and success keeps its earlier true.
                    if (parseResponseRequired) {
                        Log.w(BeaconLocationRequestHandler.TAG, ex, "failed to parse response", ld)
                    }
                }

            } catch (e: ExecutionException) {
                ld.add("execTimeErr", (System.currentTimeMillis() - startTime).toString() + " ms")
                val cause = e.cause
                // Status codes are read only when the VolleyError carries a server response. Other
                // causes are logged as generic errors.
                if (cause is VolleyError && cause.networkResponse != null) {
                    val statusCode = cause.networkResponse.statusCode
                    ld.add("httpStatusCode", statusCode)
                    if (statusCode == 401 || statusCode == 403) {
                        LogUtil.w(BeaconLocationRequestHandler.TAG, "unauthorized", ld)
                    } else if (statusCode == 503) {
                        LogUtil.w(BeaconLocationRequestHandler.TAG, "server is unavailable (can't exec auth)", ld)
                    } else {
                        Log.w(BeaconLocationRequestHandler.TAG, e, "authenticateUser error", ld)
                    }
                } else {
                    Log.w(BeaconLocationRequestHandler.TAG, e, "authenticateUser error", ld)
                }

            } catch (e: Exception) {
                Log.w(BeaconLocationRequestHandler.TAG, e, "authenticateUser error", ld)
            }
        } catch (e: Exception) {
            Log.w(BeaconLocationRequestHandler.TAG, e, "authenticateUser error , unhandled exception", ld)
        } finally {
            requestQueue?.stop()
            deliver(response, success)
        }
    }

    private fun deliver(response: Array<BeaconLocationResponse>?,
                        success: Boolean) {
        // Any failure, including an unparsed body when parsing was required, ends here with
        // onError and no payload.
        if (!success) {
            callback.onError()
            return
        }

        try {
            response?.forEach {
                // Each item gets the request's trigger and an event type derived from the
                // request's own beacons list.
                it.trigger = BeaconLocationRequest.Trigger.getByVal(requestBody.trigger)
                it.setEventTypeByBeaconsFound(requestBody.beacons.toTypedArray())
            }
        } catch (ex: Exception) {
            Log.w(BeaconLocationRequestHandler.TAG, ex, "set response values error", ld)
        }

        Log.v(BeaconLocationRequestHandler.TAG, BaseUtil.gson.toJson(response))
        // response can be null here when parsing was not required and the body was empty or failed
        // to parse.
        callback.onSuccess(response)
    }
}
