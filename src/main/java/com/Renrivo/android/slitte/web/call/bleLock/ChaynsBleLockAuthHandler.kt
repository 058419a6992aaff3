/*
 * Gets an unlock authorization for a BLE lock from a remote backend, and falls back to a locally
 * cached authorization when the remote call fails for any reason except missing authorization.
 * requestUnlockKey first prunes expired cache entries, then calls executeRemoteAuth. That method
 * builds a lock-id or lock-name URL and posts the bundle's JSON body from a new background thread
 * through a fresh Volley queue, waiting on a future for up to 15 seconds. Successful responses are
 * cached when the bundle allows it and then forwarded. HTTP and parsing failures become
 * BleLockException codes, and callbacks arrive on that worker thread unless the multi-device check
 * answers at once.
 */
package com.Renrivo.android.slitte.web.call.bleLock

import android.os.Looper
import com.Renrivo.android.chayns.calls.action.general.BleLockActionCall.BleLockActionResult
import com.Renrivo.android.helpers.NetworkUtils
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.data.model.BleLockActionBundle
import com.Renrivo.android.slitte.data.model.BleLockCachedEntry
import com.Renrivo.android.slitte.data.model.RemoteLockAuthResponse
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
import com.renrivo.labs.deviceControlLibrary.Util.LogUtil
import com.renrivo.utilities.logger.Log
import com.renrivo.utilities.logger.LogData
import java.net.HttpURLConnection
import java.util.HashMap
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import kotlin.text.Charsets
import org.json.JSONException
import org.json.JSONObject

class ChaynsBleLockAuthHandler {

    val TAG: String = ChaynsBleLockAuthHandler::class.java.simpleName

    private val gson = Gson()

    /**
     * Wraps the caller's callback so that a received response is stored in the cache before it is
     * forwarded, and so that errors get one chance to be answered from the cache. Expired entries
     * are dropped before the request starts.
     */
    fun requestUnlockKey(lockAction: BleLockActionBundle, callback: RemoteLockAuthResponse.Callback) {
        ChaynsBleLockCachingFactory.getInstance().removeExpiredEntries()

        executeRemoteAuth(lockAction, object : RemoteLockAuthResponse.Callback {
            override fun onResponseReceived(isMultiSearch: Boolean, response: RemoteLockAuthResponse?) {
                try {
                    // Only non-null responses are cached, and only when the bundle permits it. The
                    // null response of a multi-device search is forwarded without touching the
                    // cache.
                    if (response!=null && lockAction.useCacheEntryIsAllowed() ) {
                        ChaynsBleLockCachingFactory.getInstance().addOrUpdateEntry( BleLockCachedEntry( lockAction, response ) )
                    }
                    callback.onResponseReceived(isMultiSearch, response)
                }
                catch (ex : Exception)
                {
                    // Swallowing here keeps a cache or caller failure from reaching the worker's
                    // catch-all in executeRemoteAuth, which would otherwise report onError after a
                    // response had already been delivered.
                    Log.w(TAG, ex, "onResponseReceived, onError exception")
                }
            }

            override fun onError(e: BleLockActionResult.BleLockException?) {
                try {
                    // an unauthorized user must not fall back to a cached entry
                    if (e?.exceptionType != ProgressErrorType.UNAUTHORIZED.numVal) {
                        if (useCachedEntryIfPossible(lockAction, callback)) {
                            return
                        }
                    }
                    // Reached for UNAUTHORIZED errors, or when no valid cached entry exists.
                    callback.onError(e)
                }
                catch (ex : Exception)
                {
                    Log.w(TAG, ex, "requestUnlockKey, onError exception")
                }
            }
        })
    }

    /**
     * Returns true only after it has already delivered a cached response, so the caller must not
     * also report the error. The entry's reference time is refreshed first, and the multi-search
     * flag comes from the bundle rather than from the entry.
     */
    private fun useCachedEntryIfPossible(
        lockAction: BleLockActionBundle,
        callback: RemoteLockAuthResponse.Callback
    ): Boolean {
        val cachedEntry = ChaynsBleLockCachingFactory.getInstance().getValidCachedEntry(lockAction)
        if (null != cachedEntry) {
            ChaynsBleLockCachingFactory.getInstance().updateReferenceTime(cachedEntry)
            var data = LogData()
            // Logs the lock id, or the lock name when there is no id, or an empty string when
            // neither is set.
            data.add("lockId", lockAction.lockId ?: lockAction.lockName ?: "")
            Log.i(TAG, "ble-lock, using cached entry", data)
            callback.onResponseReceived(lockAction.isMultiDeviceSearch(), cachedEntry.authResponse)
            return true
        }
        return false
    }

    private fun executeRemoteAuth(lockAction: BleLockActionBundle, callback: RemoteLockAuthResponse.Callback) {
        var authUrl = ""
        if (!lockAction.lockId.isNullOrEmpty()) {
            // A lock id takes precedence when both the id and the name are set.
            authUrl = getAuthUrlByLockId(lockAction.lockId!!, lockAction.lockType, lockAction.setUnlockKey, lockAction.qa)
        } else if (!lockAction.lockName.isNullOrEmpty()) {
            authUrl = getAuthUrlByLockName(lockAction.lockName!!, lockAction.lockType, lockAction.setUnlockKey, lockAction.qa)
        } else {
            // With neither id nor name, the multi-device check decides. If it passes, the callback
            // fires synchronously on the caller's thread with isMultiSearch true and a null
            // response, and no request is sent.
            if (ChaynsBleLockFactoryV2.isMultiDeviceSearch(lockAction.lockId, lockAction.lockName)) {
                callback.onResponseReceived(true, null)
                return
            }
        }
        val authUrlFinal = authUrl
        val webApiThread = Thread(object : Runnable {
            override fun run() {
                // Stays -1 in the logs when no HTTP response was received.
                var httpStatusCode = -1
                var requestQueue: RequestQueue? = null
                val startTime = System.currentTimeMillis()
                try {
                    Looper.prepare()
                    // A new queue is created for each call and stopped in the finally block, so no
                    // queue outlives its single request.
                    requestQueue = Volley.newRequestQueue(SlitteApp.appContext)

                    // The future is passed as both the success and the error listener. get()
                    // therefore returns the JSON object, or throws an ExecutionException that
                    // wraps the VolleyError.
                    val future: RequestFuture<JSONObject> = RequestFuture.newFuture()

                    // A missing body becomes an empty JSON object. A malformed body string throws
                    // JSONException, which is reported as INVALID_PARAMETER.
                    val requestBody = if (lockAction.requestBody != null) JSONObject(lockAction.requestBody!!) else JSONObject()

                    val request = object : JsonObjectRequest(Request.Method.POST, authUrlFinal, requestBody, future, future) {

                        override fun getHeaders(): Map<String, String> {
                            val headers = HashMap<String, String>()
                            // Sends the current login's web token as a bearer token with each
                            // request.
                            headers["Authorization"] = "Bearer " + LoginManager.getInstance()!!.webToken
                            return headers
                        }
                    }

                    requestQueue.add(request)

                    // Blocks for at most 15000 ms. A timeout or interruption lands in the generic
                    // catch and is reported as AUTHENTICATE_ERROR.
                    val response = future.get(15000, TimeUnit.MILLISECONDS)
                    // Reparses the org.json result with Gson so it can be mapped onto
                    // RemoteLockAuthResponse. A null mapping is reported as an error instead of
                    // being delivered.
                    val responseJson = BaseUtil.gson.fromJson(response.toString(), JsonElement::class.java)
                    val remoteLockAuthResponse = BaseUtil.gson.fromJson(responseJson, RemoteLockAuthResponse::class.java)
                    if (remoteLockAuthResponse == null) {
                        Log.w(TAG, "no auth response received")
                        callback.onError(BleLockActionResult.BleLockException(ProgressErrorType.AUTHENTICATE_ERROR.numVal, ""))
                        return // no response received
                    }

                    val execTime = System.currentTimeMillis() - startTime
                    val msg = "execTime:  $execTime ms" + ", RemoteLockAuthResponse: " + remoteLockAuthResponse.toString()
                    LogUtil.d(TAG, msg)
                    // Remote responses are always delivered with isMultiSearch false.
                    callback.onResponseReceived(false, remoteLockAuthResponse)
                } catch (e: ExecutionException) {
                    var errorMsg: String? = null
                    val cause = e.cause
                    // Only a VolleyError that carries a network response is classified by status
                    // code. Everything else falls through to the generic AUTHENTICATE_ERROR below.
                    if (cause != null && VolleyError::class.java.isAssignableFrom(cause.javaClass)) {
                        val volleyError = cause as VolleyError?
                        val response = volleyError!!.networkResponse
                        if (response != null) {
                            httpStatusCode = response.statusCode
                            try {
                                // Decodes the server's error body as UTF-8 to use as the message.
                                // An empty body decodes to an empty string, not null, so the
                                // fallback texts below apply only when decoding threw.
                                errorMsg = String(response.data, Charsets.UTF_8)
                            } catch (e1: Exception) {
                                LogUtil.w(TAG, e1, "failed to parse errorMsg")
                            }
                            // 401 and 403 both map to UNAUTHORIZED, which is the one error type
                            // for which requestUnlockKey skips the cache fallback.
                            if (httpStatusCode == HttpURLConnection.HTTP_UNAUTHORIZED || httpStatusCode == HttpURLConnection.HTTP_FORBIDDEN) {
                                LogUtil.w(TAG, "remoteLock, unauthorized (httpStatus: $httpStatusCode)")
                                callback.onError(
                                    BleLockActionResult.BleLockException(
                                        ProgressErrorType.UNAUTHORIZED.numVal,
                                        errorMsg ?: ""
                                    )
                                )
                                return
                            }
                            // Checked before the general 4xx range so that a 409 gets its own
                            // fallback message. Both cases report AUTHENTICATE_ERROR.
                            if (httpStatusCode == HttpURLConnection.HTTP_CONFLICT) {
                                LogUtil.w(TAG, "remoteLock, conflict (httpStatus: $httpStatusCode)")
                                callback.onError(
                                    BleLockActionResult.BleLockException(
                                        ProgressErrorType.AUTHENTICATE_ERROR.numVal,
                                        errorMsg ?: "conflict (409)"
                                    )
                                )
                                return
                            }
                            // Example: a 404 with an undecodable body reports AUTHENTICATE_ERROR
                            // with "client error (httpStatus:404)".
                            if (httpStatusCode >= 400 && httpStatusCode <= 499) {
                                LogUtil.w(TAG, "remoteLock, client error (httpStatus: $httpStatusCode)")
                                callback.onError(
                                    BleLockActionResult.BleLockException(
                                        ProgressErrorType.AUTHENTICATE_ERROR.numVal,
                                        errorMsg ?: "client error (httpStatus:$httpStatusCode)"
                                    )
                                )
                                return
                            }
                            // For 503 the server body is ignored. Other 5xx codes, such as 500,
                            // fall through to the generic error below.
                            if (httpStatusCode == HttpURLConnection.HTTP_UNAVAILABLE) {
                                Log.e(TAG, "remoteLock, server is unavailable (can't exec auth)")
                                callback.onError(
                                    BleLockActionResult.BleLockException(
                                        ProgressErrorType.AUTHENTICATE_ERROR.numVal,
                                        "service unavailable (503)"
                                    )
                                )
                                return
                            }
                        }
                    }
                    // Logs the elapsed time and the status code; the code is -1 when no response
                    // was received.
                    Log.w(
                        TAG,
                        e,
                        "authenticateUser error , executionException",
                        LogUtil.createLogData(
                            "execTime:  " + (System.currentTimeMillis() - startTime) + " ms" + ": " +
                                    ", httpStatusCode: " + httpStatusCode
                        )
                    )
                    callback.onError(
                        BleLockActionResult.BleLockException(
                            ProgressErrorType.AUTHENTICATE_ERROR.numVal, ""
                        )
                    )
                } catch (e: JSONException) {
                    Log.w(
                        TAG,
                        e,
                        "invalid json body required",
                        LogUtil.createLogData("execTime:  " + (System.currentTimeMillis() - startTime) + " ms")
                    )
                    callback.onError(
                        BleLockActionResult.BleLockException(
                            ProgressErrorType.INVALID_PARAMETER.numVal,
                            ""
                        )
                    )
                } catch (e: Exception) {
                    Log.w(
                        TAG,
                        e,
                        "authenticateUser error",
                        LogUtil.createLogData("execTime:  " + (System.currentTimeMillis() - startTime) + " ms" )
                    )
                    callback.onError(
                        BleLockActionResult.BleLockException(
                            ProgressErrorType.AUTHENTICATE_ERROR.numVal,
                            ""
                        )
                    )
                } finally {
                    // Runs on every path, including the early returns after an error has been
                    // reported.
                    requestQueue?.stop()
                }
            }
        })
        webApiThread.start()
    }

    /**
     * Example: lock id "abc", type 1 and setUnlockKey true produce the prefix followed by
     * "/id/abc/open?lockType=1&setUnlockKey=true".
     */
    private fun getAuthUrlByLockId(lockId: String, lockType: Int, setUnlockKey: Boolean, qa: Boolean): String {
        return getRemoteLockBackendUrlPrefix(qa) + "/id/" + lockId + "/open" + getAuthQueryParameter( lockType, setUnlockKey )
    }

    private fun getAuthUrlByLockName(lockName: String, lockType: Int, setUnlockKey: Boolean, qa: Boolean): String {
        return getRemoteLockBackendUrlPrefix(qa) + "/name/" + lockName + "/open" + getAuthQueryParameter( lockType, setUnlockKey )
    }

    /**
     * Traces: type 0 and false gives "" (a lone "?" is dropped); type 0 and true gives
     * "?setUnlockKey=true"; type 2 and false gives "?lockType=2". The value false is never sent.
     */
    private fun getAuthQueryParameter(lockType: Int, setUnlockKey: Boolean): String {
        var queryParameter  = "?"
        if (lockType != LOCK_TYPE__BOTH) {
            queryParameter = queryParameter+"lockType="+lockType
        }
        if (setUnlockKey) {
            // Adds "&" only when a lockType pair is already present after the "?".
            if (queryParameter.length > 1) {
                queryParameter += "&"
            }
            queryParameter = queryParameter+"setUnlockKey="+setUnlockKey
        }
        if ( queryParameter.length <= 1 )
            queryParameter =""

        return queryParameter
    }

    /**
     * The qa flag selects the QA host instead of the production host; the path after the host is
     * the same for both.
     */
    private fun getRemoteLockBackendUrlPrefix(qa: Boolean): String {
        if (qa) {
            return "https://qa.backend.example/RemoteLockBackend/v1.0/lock"
        }
        return "https://api.backend.example/RemoteLockBackend/v1.0/lock"
    }

    companion object {

        /**
         * LOCK_TYPE__BOTH leaves out the lockType parameter, and every other value is sent as
         * given.
         */
        val LOCK_TYPE__BOTH = 0
        val LOCK_TYPE__UAC = 1;
        val LOCK_TYPE__SHARING = 2

        /**
         * Returns null when there is no LoginManager instance.
         */
        fun getTobitUserId(): Int? {
            return LoginManager.getInstance()?.tobitUserID
        }

        fun isOffline(): Boolean {
            return !NetworkUtils.isNetworkAvailable()
        }
    }
}
