/*
 * Authenticates a bike-control request against a sharing backend. It POSTs a JSON body to a
 * validate endpoint and reports either the parsed BikeControlAuthResponse or a BikeException
 * through BikeControlAuthResponse.Callback. executeAuth builds the URL from the qa flag, bike ID
 * and authType, then does the network work on a new thread. That thread reads the web token from
 * LoginManager, sends a Volley request with a bearer header, and blocks on a RequestFuture for up
 * to 15 seconds. HTTP failures are turned into error types and messages by status code, and every
 * log entry on that thread carries the time elapsed since the request started.
 */
package com.Renrivo.android.slitte.web.call.bike

import android.os.Looper
import com.Renrivo.android.chayns.calls.action.general.BikeControlCall
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.data.model.BikeControlAuthResponse
import com.Renrivo.android.slitte.manager.LoginManager
import com.android.volley.Request
import com.android.volley.VolleyError
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.RequestFuture
import com.android.volley.toolbox.Volley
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

class BikeOnlineAuthFactory {

    val TAG = BikeOnlineAuthFactory::class.java.simpleName

    /**
     * The qa flag chooses between this prefix and the live one below, and the two point at
     * different API versions.
     */
    private val AUTH_URL_PREFIX_QA =
        "https://qa.sharing.example/eSharingBackend/v1.0/booking/validate"

    private val AUTH_URL_PREFIX_LIVE =
        "https://api.sharing.example/eSharingBackend/v2.0/booking/validate"

    private fun getSharingBackendUrlPrefix(qa: Boolean) =
        if (qa) AUTH_URL_PREFIX_QA else AUTH_URL_PREFIX_LIVE

    /**
     * For example, with qa false, bikeId "B1" and authType 2, the result is the live prefix
     * followed by "/id/B1?authType=2".
     */
    private fun getAuthUrlByBikeId(bikeId: String?, authType: Int, qa: Boolean): String {
        return getSharingBackendUrlPrefix(qa) + "/id/$bikeId" + getAuthQueryParameter(authType)
    }

    private fun getAuthQueryParameter(authType: Int): String {
        return "?authType=$authType"
    }

    /**
     * Returns at once. Outside multi-search, the outcome reaches the callback on a background
     * thread, so callers must not assume they get it on the main thread.
     */
    fun executeAuth(
        isMultiSearch: Boolean,
        authType: Int,
        bikeId: String?,
        requestBody: JSONObject?,
        qa: Boolean,
        callback: BikeControlAuthResponse.Callback
    ) {

        //multi search is not authenticated here > provide null as response
        if (isMultiSearch) {
            // This is the only path that calls the callback on the caller's own thread, and it
            // does so before any URL is built or any log is written.
            callback.onResponseReceived(null)
            return
        }

        // In QA mode, the logged-in user's names and IDs are logged at warning level, so that use
        // of the QA endpoint shows up in the logs.
        if(qa) {
            val data = LogData()
            data.add("firstName", LoginManager.getInstance()?.firstName)
            data.add("lastName", LoginManager.getInstance()?.lastName)
            data.add("tobitUserID", LoginManager.getInstance()?.tobitUserID)
            data.add("personID",  LoginManager.getInstance()?.personID)
            Log.w(TAG, "BikeControl, QA-URL for authentication is used", data)
        }

        val url = getAuthUrlByBikeId(bikeId, authType, qa)

        // Each call starts its own thread. That thread is never reused, so the Looper setup and
        // the request queue below belong to this call alone.
        Thread(object : Runnable {
            override fun run() {

                // Every log entry below reports its execTime against this timestamp, including
                // entries for failures.
                val requestStartedAt = System.currentTimeMillis()

                try {

                    val token = LoginManager.getInstance()?.webToken

                    // A null or empty token stops the flow before any request queue is created and
                    // reports AUTHENTICATE_ERROR.
                    if (token.isNullOrEmpty()) {
                        callback.onError(
                            BikeControlCall.BikeControlCallResult.BikeException(
                                ProgressErrorType.AUTHENTICATE_ERROR.numVal,
                                "no access token"
                            )
                        )
                        return
                    }

                    // Looper.prepare may be called only once per thread. That holds here because
                    // each executeAuth call runs on a fresh thread.
                    Looper.prepare()
                    // A new Volley queue is created and started for every call, and the finally
                    // block below stops it again.
                    val requestQueue = Volley.newRequestQueue(SlitteApp.getAppContext())

                    // The future serves as both the success and the error listener. get() blocks
                    // until one of them fires, and a Volley error comes back wrapped in an
                    // ExecutionException.
                    val future = RequestFuture.newFuture<JSONObject>()

                    // A null request body is sent as an empty JSON object, so the POST always has
                    // a body.
                    val body = requestBody ?: JSONObject()

                    val postRequest: JsonObjectRequest = object : JsonObjectRequest(
                        Request.Method.POST, url,
                        body,
                        future, future
                    ) {
                        // This override returns only the Authorization header. It uses the token
                        // that was checked just above.
                        override fun getHeaders(): Map<String, String> {
                            val params: MutableMap<String, String> =
                                HashMap<String, String>()
                            params["Authorization"] = "Bearer $token"
                            return params
                        }
                    }
                    requestQueue.add(postRequest)
                    // If no response or error arrives within 15000 ms, get throws a
                    // TimeoutException, which the generic Exception handler reports.
                    val response = try {
                        future.get(15000L, TimeUnit.MILLISECONDS)
                    } finally {
                        // The queue is stopped in finally, so its dispatcher threads end whether
                        // get returns, times out or fails.
                        requestQueue.stop()
                    }

                    // The JSONObject is turned back into text and parsed into a Gson JsonElement,
                    // which Gson then maps onto the model. If either parse step throws, the
                    // generic Exception handler catches it.
                    val webApiResponseJson = BaseUtil.gson.fromJson(response.toString(), JsonElement::class.java)

                    val bikeControlAuthResponse : BikeControlAuthResponse? = BaseUtil.gson.fromJson(webApiResponseJson, BikeControlAuthResponse::class.java )

                    // A null mapping result is reported as an authentication error and is not
                    // passed on as a null response.
                    if (bikeControlAuthResponse == null) {
                        callback.onError(
                            BikeControlCall.BikeControlCallResult.BikeException(
                                ProgressErrorType.AUTHENTICATE_ERROR.numVal,
                                "no auth response received"
                            )
                        )
                        return
                    }

                    val data = LogData()
                    data.add("execTime", (System.currentTimeMillis() - requestStartedAt).toString() + " ms")
                    data.add("BikeControlAuthResponse", bikeControlAuthResponse.toString())
                    data.add("authType", authType)

                    Log.d(
                        TAG, "bikeControl, auth OK",
                        data)

                    // Reached only after parsing succeeded and the success log was written.
                    callback.onResponseReceived(bikeControlAuthResponse)

                } catch (e: ExecutionException) {

                    // Volley places its VolleyError in the cause. Any other cause skips the status
                    // mapping and goes straight to the generic failure report below.
                    val cause = e.cause
                    val data = LogData()
                    data.add("execTime", (System.currentTimeMillis() - requestStartedAt).toString() + " ms")

                    if (cause is VolleyError) {

                        val volleyError = cause as VolleyError

                        // A networkResponse exists only when the server answered. Failures without
                        // a response, such as a missing connection, fall through to the generic
                        // report.
                        if (volleyError.networkResponse != null) {

                            val httpStatusCode = volleyError.networkResponse.statusCode

                            var errorMsg: String? = null

                            data.add("httpStatusCode", httpStatusCode)
                            try {
                                // If decoding the body throws, errorMsg stays null, and each
                                // branch below then uses its own fixed fallback text.
                                errorMsg = String(volleyError.networkResponse.data, Charsets.UTF_8)
                            } catch (e2: Exception) {
                                Log.w(TAG, e2, "failed to parse errorMsg", data)
                            }

                            // Status 401 and 403 are the only codes mapped to UNAUTHORIZED. Every
                            // other mapped code uses AUTHENTICATE_ERROR.
                            if (httpStatusCode == 401 || httpStatusCode == 403) {

                                Log.w(
                                    TAG, "bikeControlFactory, unauthorized",
                                    data
                                )

                                callback.onError(
                                    BikeControlCall.BikeControlCallResult.BikeException(
                                        ProgressErrorType.UNAUTHORIZED.numVal,
                                        if (errorMsg != null) errorMsg else "unauthorized"
                                    )
                                )

                                return
                            } else if (httpStatusCode == 404) {

                                // For 404, the server's body text is used when present, and "not
                                // found (404)" otherwise.
                                Log.w(
                                    TAG, "bikeControlFactory, auth error",
                                    data
                                )

                                callback.onError(
                                    BikeControlCall.BikeControlCallResult.BikeException(
                                        ProgressErrorType.AUTHENTICATE_ERROR.numVal,
                                        if (errorMsg != null) errorMsg else "not found (404)"
                                    )
                                )

                                return
                            } else if (httpStatusCode == 409) {

                                // For 409, the server's body text is used when present, and
                                // "conflict (409)" otherwise.
                                Log.w(
                                    TAG, "bikeControlFactory, auth error",
                                    data
                                )

                                callback.onError(
                                    BikeControlCall.BikeControlCallResult.BikeException(
                                        ProgressErrorType.AUTHENTICATE_ERROR.numVal,
                                        if (errorMsg != null) errorMsg else "conflict (409)"
                                    )
                                )

                                return
                            } else if (httpStatusCode in 400..499) {

                                // This catches the remaining 4xx codes, because 401, 403, 404 and
                                // 409 were matched above. For example, a 422 with an undecodable
                                // body yields "client error (httpStatus:422)".
                                Log.w(
                                    TAG, "bike auth, client error",
                                    data
                                )

                                callback.onError(
                                    BikeControlCall.BikeControlCallResult.BikeException(
                                        ProgressErrorType.AUTHENTICATE_ERROR.numVal,
                                        if (errorMsg != null) errorMsg else "client error (httpStatus:$httpStatusCode)"
                                    )
                                )

                                return
                            } else if (httpStatusCode == 503) {

                                // Unlike the 4xx branches, 503 always reports the fixed text and
                                // ignores any body from the server.
                                Log.w(
                                    TAG, "bike auth, service unavailable",
                                    data
                                )

                                callback.onError(
                                    BikeControlCall.BikeControlCallResult.BikeException(
                                        ProgressErrorType.AUTHENTICATE_ERROR.numVal,
                                        "service unavailable (503)"
                                    )
                                )

                                return
                            }
                        }
                    }

                    // Reached for 5xx codes other than 503, for Volley errors without a server
                    // response, and for causes that are not Volley errors. All of them are
                    // reported with an empty message.
                    Log.w(
                        TAG, e, "authenticateUser error, executionException",
                        data
                    )

                    callback.onError(
                        BikeControlCall.BikeControlCallResult.BikeException(
                            ProgressErrorType.AUTHENTICATE_ERROR.numVal,
                            ""
                        )
                    )

                } catch (je: JSONException) {
                    // Failures here carry no HTTP status in the log, only the elapsed time and the
                    // exception.
                    val data = LogData()
                    data.add("execTime", (System.currentTimeMillis() - requestStartedAt).toString() + " ms")
                    Log.w(
                        TAG, je, "invalid json body received",
                        data)
                    callback.onError(
                        BikeControlCall.BikeControlCallResult.BikeException(
                            ProgressErrorType.AUTHENTICATE_ERROR.numVal,
                            ""
                        )
                    )

                } catch (e: Exception) {

                    // Covers the 15-second timeout, interruption of the waiting thread, and Gson
                    // mapping failures. All of them are reported as AUTHENTICATE_ERROR with an
                    // empty message.
                    val data = LogData()
                    data.add("execTime", (System.currentTimeMillis() - requestStartedAt).toString() + " ms")
                    Log.w(
                        TAG, e, "authenticateUser error",
                        data
                    )

                    callback.onError(
                        BikeControlCall.BikeControlCallResult.BikeException(
                            ProgressErrorType.AUTHENTICATE_ERROR.numVal,
                            ""
                        )
                    )
                }
            }
        }).start()
    }
}
