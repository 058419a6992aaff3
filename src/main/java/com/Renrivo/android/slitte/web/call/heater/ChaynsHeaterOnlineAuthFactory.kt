/*
 * Checks with a booking-validation backend whether the current user may control a heater, and
 * reports the result through a callback. executeAuth answers multi-search calls at once with a
 * null response. For other calls it builds the URL on the caller's thread, then starts a new
 * thread that POSTs the call's request body with the user's web token and waits up to 15 seconds
 * for the reply. A parsed HeaterControlAuthResponse goes to onResponseReceived, and every failure
 * goes to onError through callbackError. Callbacks other than the multi-search one run on that
 * worker thread.
 */
package com.Renrivo.android.slitte.web.call.heater

import android.os.Looper
import com.Renrivo.android.chayns.calls.action.general.HeaterControlCall
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.data.model.HeaterControlAuthResponse
import com.Renrivo.android.slitte.manager.LoginManager
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.VolleyError
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.RequestFuture
import com.android.volley.toolbox.Volley
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.ProgressErrorType
import com.renrivo.labs.deviceControlLibrary.Util.BaseUtil
import com.renrivo.utilities.logger.Log
import com.renrivo.utilities.logger.LogData
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import kotlin.text.Charsets
import org.json.JSONException
import org.json.JSONObject

class ChaynsHeaterOnlineAuthFactory {

    internal val TAG = ChaynsHeaterOnlineAuthFactory::class.java.simpleName

    // the heater's booking is validated as the bike's (same /id/<id>?authType= form): the sharing backend's booking validation
    private val AUTH_URL_PREFIX_QA = "https://qa.sharing.example/eSharingBackend/v1.0/booking/validate"
    /**
     * QA and live differ in API version as well as host, and getBackendUrlPrefix picks one per
     * call from call.qa.
     */
    private val AUTH_URL_PREFIX_LIVE = "https://api.sharing.example/eSharingBackend/v2.0/booking/validate"

    private val gson: Gson

    init {
        gson = Gson()
    }

    private fun getBackendUrlPrefix(qa: Boolean): String {
        return if (qa) AUTH_URL_PREFIX_QA else AUTH_URL_PREFIX_LIVE
    }

    private fun getAuthUrlByHeaterId(heaterId: String?, authType: Int, qa: Boolean): String {
        // Example: deviceId "H1", authType 2 and qa false give the live prefix followed by
        // "/id/H1?authType=2".
        return getBackendUrlPrefix(qa) + "/id/" + heaterId + getAuthQueryParameter(authType)
    }

    private fun getAuthQueryParameter(authType: Int): String {
        return "?authType=" + authType
    }

    /**
     * Converts the body with Gson first, then builds an org.json JSONObject for Volley. It returns
     * null when there is no body or the conversion throws, for example when the body serializes to
     * an array or a primitive. The caller then sends an empty object instead.
     */
    internal fun getJsonBody(call: HeaterControlCall) : JSONObject? {
        if(call.requestBody != null) {
            try {
                return JSONObject(gson.toJson(call.requestBody))
            } catch (e: Exception) {
                Log.w(TAG, "bikeControl, failed to parse requestBody to json")
            }
        }
        return null
    }

    fun executeAuth(call: HeaterControlCall, callback: HeaterControlAuthResponse.Callback){
        // No request is made here, and the callback runs on the caller's thread before the method
        // returns.
        if(call.multiSearch) {
            callback.onResponseReceived(null)
            return
        }
        // QA traffic is logged at warn level together with the user's identity fields, so such
        // calls can be spotted in the logs.
        if(call.qa) {
            val logData = LogData()
                    .add("heaterDeviceId", call.deviceId)
                    .add("firstName", LoginManager.instance?.firstName)
                    .add("lastName", LoginManager.instance?.lastName)
                    .add("tobitUserID", LoginManager.instance?.tobitUserID)
                    .add("personID", LoginManager.instance?.personID)
            Log.w(TAG, "HeaterControl, QA-URL for authentication is used", logData)
        }
        val backendUrl = getAuthUrlByHeaterId(call.deviceId, call.authType, call.qa)
        val authRequest = object : Runnable {
            override fun run() {
                // The start time feeds the execTime entry in the success log and in every catch
                // branch.
                val start = System.currentTimeMillis()
                try {
                    if (false) throw JSONException("")
                    val token =  LoginManager.instance?.webToken
                    // The token is read on the worker thread, so the current login state is used.
                    // A missing or empty token ends the call before any request is made.
                    if(token.isNullOrEmpty()) {
                        callback.onError(HeaterControlCall.HeaterControlResult.HeaterException(ProgressErrorType.AUTHENTICATE_ERROR.numVal, "no access token"))
                        return
                    }
                    // Each executeAuth runs on a fresh thread, so prepare is called once per
                    // thread.
                    Looper.prepare()
                    // Each call gets its own queue, which is stopped in the finally block below.
                    // Its threads therefore end whether get returns, times out or throws.
                    val requestQueue: RequestQueue = Volley.newRequestQueue(SlitteApp.appContext)
                    val requestFuture: RequestFuture<JSONObject> = RequestFuture.newFuture()
                    val jsonBody: JSONObject = getJsonBody(call) ?: JSONObject()

                    // The future serves as both listener and error listener. Success completes
                    // get(), and a Volley error makes get() throw an ExecutionException that wraps
                    // the VolleyError.
                    val request = object: JsonObjectRequest(Request.Method.POST, backendUrl, jsonBody, requestFuture, requestFuture) {
                        // The returned map carries only the bearer Authorization header.
                        override fun getHeaders(): MutableMap<String, String> {
                            val params = HashMap<String, String>()
                            params["Authorization"] = "Bearer ".plus(token)
                            return params
                        }
                    }
                    requestQueue.add(request)
                    // If no reply arrives within 15000 ms, get throws a TimeoutException, which is
                    // not an ExecutionException, so the generic Exception branch handles it.
                    val headerAuthJsonObject: JSONObject = try { requestFuture.get(15000L, TimeUnit.MILLISECONDS) } finally { requestQueue.stop() }
                    // The reply is first re-parsed as a Gson JsonElement and only then mapped onto
                    // the response model.
                    val jsonPrettyObj : JsonElement = BaseUtil.gson.fromJson(headerAuthJsonObject.toString(), JsonElement::class.java)
                    val heaterControlAuthResponse: HeaterControlAuthResponse? = BaseUtil.gson.fromJson(jsonPrettyObj, HeaterControlAuthResponse::class.java)
                    if(heaterControlAuthResponse == null) {
                        callbackError(callback, ProgressErrorType.AUTHENTICATE_ERROR, "no auth response received")
                        return
                    }
                    val logData = LogData()
                            .add("execTime", "${System.currentTimeMillis() - start} ms")
                            .add("heaterControlAuthResponse", heaterControlAuthResponse.toString())
                            .add("authType", call.authType)
                    Log.d(TAG, "heaterControl, auth OK", logData)
                    callback.onResponseReceived(heaterControlAuthResponse)

                    return
                } catch (e: ExecutionException) {
                    // HTTP status codes can only be read when the wrapped cause is a VolleyError
                    // that carries a network response.
                    val cause = e.cause
                    val logData = LogData()
                            .add("execTime", "${System.currentTimeMillis() - start} ms")
                    if (cause != null &&
                            VolleyError::class.java.isAssignableFrom(cause.javaClass)) {
                        val volleyError = cause as VolleyError
                        if (volleyError.networkResponse != null) {
                            val httpStatus = volleyError.networkResponse.statusCode
                            logData.add("httpStatusCode", httpStatus)

                            var errorMsg: String? = null // Do not set it to an empty string when it fails
                            try {
                                errorMsg = String(volleyError.networkResponse.data, Charsets.UTF_8)
                            } catch(e: Exception) {
                                Log.w(TAG, e,"failed to parse errorMsg", logData)
                            }

                            // Specific codes are tested before the 400..499 range, so 401/403 map
                            // to UNAUTHORIZED, and 404, 409 and other 4xx codes map to
                            // AUTHENTICATE_ERROR. In each case the response body is the message
                            // when it could be decoded, and a fixed text otherwise. Example: 418
                            // with an undecodable body gives "client error (httpStatus:418)".
                            if (httpStatus == 401 ||
                                    httpStatus == 403) {
                                Log.w(TAG, "heaterControlFactory, unauthorized", logData)
                                callbackError(callback, ProgressErrorType.UNAUTHORIZED, errorMsg ?: "unauthorized")
                                return
                            } else if (httpStatus == 404) {
                                Log.w(TAG, "heaterControlFactory, auth error", logData)
                                callbackError(callback, ProgressErrorType.AUTHENTICATE_ERROR, errorMsg ?: "not found (404)")
                                return
                            } else if (httpStatus == 409) {
                                Log.w(TAG, "heaterControlFactory, auth error", logData)
                                callbackError(callback, ProgressErrorType.AUTHENTICATE_ERROR, errorMsg ?: "conflict (409)")
                                return
                            } else if (httpStatus in 400..499) {
                                Log.w(TAG, "heater auth, client error", logData)
                                callbackError(callback, ProgressErrorType.AUTHENTICATE_ERROR, errorMsg ?: "client error (httpStatus:"+httpStatus+")")
                                return
                            } else if (httpStatus == 503) {
                                Log.w(TAG, "heater auth, service unavailable", logData)
                                callbackError(callback, ProgressErrorType.AUTHENTICATE_ERROR, "service unavailable (503)")
                                return
                            }
                        }
                    }
                    // Reached for 5xx codes other than 503, for Volley errors without a network
                    // response, and for causes that are not VolleyErrors. The message is then
                    // empty.
                    Log.w(TAG, e, "authenticateUser error, executionException", logData)
                    callbackError(callback, ProgressErrorType.AUTHENTICATE_ERROR)
                } catch (e: JSONException) {
                    val logData = LogData()
                            .add("execTime", "${System.currentTimeMillis() - start} ms")
                    Log.w(TAG, e, "invalid json body received", logData)
                    callbackError(callback, ProgressErrorType.AUTHENTICATE_ERROR)
                } catch (e: Exception) {
                    val logData = LogData()
                            .add("execTime", "${System.currentTimeMillis() - start} ms")
                    Log.w(TAG, e, "authenticateUser error", logData)
                    callbackError(callback, ProgressErrorType.AUTHENTICATE_ERROR)
                }
            }
        }
        // executeAuth returns right after starting the thread, so callers must wait for the
        // callback.
        Thread(authRequest).start()
    }

    /**
     * Wraps the error type's numeric value and message. The message defaults to an empty string
     * when none is given.
     */
    internal fun callbackError(callback: HeaterControlAuthResponse.Callback, exType: ProgressErrorType, exMessage: String = "") {
        callback.onError(HeaterControlCall.HeaterControlResult.HeaterException(exType.numVal, exMessage))
    }
}
