/*
 * Assembles a lock for a chayns call. assembleLock checks the lock id and name, then passes a
 * closure to createOrGetLock, which runs it on a new thread so that blocking backend work stays
 * off the caller's thread. createLock builds the JSON body for the backend's create endpoint.
 * doRemoteLockBackendRequest sends that body through a short-lived Volley queue, waits for the
 * reply, then parses and validates it and reports through CreateLockCallback. Failures at each
 * stage become BleLockException values with a ProgressErrorType code, and the returnErrorCallback
 * overloads wrap such codes in an ERROR result for the chayns callback.
 */
package com.Renrivo.android.slitte.web.call

import com.Renrivo.android.chayns.calls.action.general.AssembleViansLockCall.AssembleViansLockResult
import com.Renrivo.android.chayns.calls.action.general.AssembleViansLockCall.AssembleViansLockResult.BleLockException
import com.Renrivo.android.chayns.calls.action.general.BleLockActionCall.BleLockActionResult
import com.Renrivo.android.chayns.calls.data.Callback
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.data.model.RemoteLockCreateResponse
import com.Renrivo.android.slitte.data.model.RemoteLockCreateResponse.CreateLockCallback
import com.Renrivo.android.slitte.manager.LoginManager
import com.Renrivo.android.slitte.web.call.bleLock.ChaynsBleLockFactoryV2
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.VolleyError
import com.android.volley.toolbox.RequestFuture
import com.android.volley.toolbox.Volley
import com.facebook.internal.Utility
import com.google.gson.JsonElement
import com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.enums.BleMatchMode
import com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.enums.BleScanMode
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceBooking
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceCommandSettings
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.ProgressErrorType
import com.renrivo.labs.deviceControlLibrary.Util.BaseUtil
import com.renrivo.utilities.logger.Log
import com.renrivo.utilities.logger.LogData

import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit

import org.json.JSONException
import org.json.JSONObject

/**
 * Keeps no per-request state in its fields, so one instance can serve several assembleLock calls;
 * each request gets its own thread, closures and request queue.
 */
class ChaynsViansLockAssembleFactory(internal val chaynsBleDevicesFactory: ChaynsBleDevicesFactory) {
    /**
     * Internal so that the closure classes can log under the same tag, as the progress callback
     * does through outer.factory.TAG.
     */
    internal val TAG = ChaynsViansLockAssembleFactory::class.java.simpleName
    /**
     * Resolved once when the factory is built; doRemoteLockBackendRequest appends the endpoint to
     * it, so createLock posts to this prefix followed by /create.
     */
    private val authUrl: String = ChaynsBleLockFactoryV2.getRemoteLockBackendUrlPrefix(false)
    /**
     * Built once per factory with fixed values and exposed internally, rather than created for
     * each command.
     */
    internal val moduleCommandSettings: DeviceCommandSettings = DeviceCommandSettings(
            15000,
            15000,
            15000,
            10000,
            5,
            BleScanMode.LOW_LATENCY,
            BleMatchMode.AGGRESSIVE,
            5,
            false
    )

    /**
     * Returns before any network work finishes, because the backend step runs on a separate
     * thread, so the callback fires later on that thread. The catch only sees exceptions thrown
     * while validating and starting the thread, not anything that fails once the thread is
     * running.
     */
    fun assembleLock(callback: Callback<AssembleViansLockResult>, callingCode: String, lockId: String, lockName: String) {
        try {
            // An empty id or name is rejected with INVALID_PARAMETER, and nothing is sent to the
            // backend.
            if (Utility.isNullOrEmpty(lockId) || Utility.isNullOrEmpty(lockName)) {
                returnErrorCallback(callback, ProgressErrorType.INVALID_PARAMETER, "lockId or lockName is not set.")
                return
            }
            // The closure gets this factory and the original callback, so later steps can report
            // to the chayns caller.
            createOrGetLock(callingCode, lockId, lockName, ChaynsViansLockAssembleFactoryAssembleLockClosure(this, callback, lockId, lockName))
        } catch (exParam: Exception) {
            returnErrorCallback(callback, ProgressErrorType.UNHANDLED_EXCEPTION, "exception in chaynsCall: " + exParam.message)
        }

    }

    /**
     * The overloads narrow step by step: a BleLockException becomes its type and message, a
     * ProgressErrorType becomes its numeric value, and the private Int version builds the result.
     */
    internal fun returnErrorCallback(callback: Callback<AssembleViansLockResult>, exception: BleLockException) {
        returnErrorCallback(callback, exception.exceptionType, exception.message)
    }

    internal fun returnErrorCallback(callback: Callback<AssembleViansLockResult>, exType: ProgressErrorType, exMessage: String) {
        returnErrorCallback(callback, exType.getNumVal(), exMessage)
    }

    /**
     * Builds a fresh result whose progressType is the ERROR value and whose lockException carries
     * the code and message. It logs both as a warning and calls callback on the current thread. No
     * keys are set on an error result.
     */
    private fun returnErrorCallback(
            callback: Callback<AssembleViansLockResult>,
            exType: Int,
            exMessage: String
    ) {
        val result = AssembleViansLockResult()
        result.progressType = BleLockActionResult.ProgressType.ERROR.getValue()
        result.lockException = BleLockException(
                exType,
                exMessage
        )

        val logData = LogData()
        logData.add("exType", exType)
        logData.add("exMessage", exMessage)
        Log.w(TAG, "returnErrorCallback", logData)
        callback.callback(result)
    }

    /**
     * Combines fixed values with the current web token. The !! throws if
     * LoginManager.getInstance() yields null, so a login manager must exist before this is called.
     */
    internal fun getBleLockModuleBooking(lockId: String, lockName: String): DeviceBooking {
        val loginManager = LoginManager.getInstance()
        return DeviceBooking("1", lockId, lockName, loginManager!!.webToken, 1, 2)
    }

    // Looks up or creates the lock on a background thread
    private fun createOrGetLock(
            callingCode: String,
            lockId: String,
            lockName: String,
            callback: CreateLockCallback
    ) {
        // start() returns at once and the thread is never joined, so callbacks are the only way
        // results come back.
        Thread(ChaynsViansLockAssembleFactoryCreateOrGetLockClosure(this, lockId, callback, callingCode, lockName)).start()
    }

    internal fun createLock(
            callingCode: String,
            lockId: String,
            lockName: String,
            callback: CreateLockCallback
    ) {
        // lockName fills both LockName and ShowName, while DeviceType and PasswordSet are the same
        // for every lock created here.
        val jsonBody = JSONObject()
        jsonBody.put("LockId", lockId)
        jsonBody.put("LockName", lockName)
        jsonBody.put("ShowName", lockName)
        jsonBody.put("CallingCode", callingCode)
        jsonBody.put("DeviceType", 4)
        jsonBody.put("PasswordSet", true)
        // doRemoteLockBackendRequest blocks for up to 15 seconds, so calling this on the main
        // thread would stall it.
        doRemoteLockBackendRequest(Request.Method.POST, "/create", jsonBody, callback)
    }

    internal fun doRemoteLockBackendRequest(
            method: Int,
            endpoint: String,
            jsonBody: JSONObject?,
            callback: CreateLockCallback
    ) {

        // Taken before the queue is created, so the logged execTime includes queue setup as well
        // as the wait.
        val execStart = System.currentTimeMillis()
        val logData = LogData()
        var requestQueue: RequestQueue? = null

        try {
            // A new queue is made for each request and stopped in finally on every path, including
            // the early returns below.
            requestQueue = Volley.newRequestQueue(SlitteApp.getAppContext())
            val future = RequestFuture.newFuture<JSONObject>()
            val jsonRequest = ChaynsViansLockAssembleFactoryDoRemoteLockBackendRequestJsonRequestClosure(
                    this,
                    method,
                    endpoint,
                    jsonBody,
                    future,
                    method,
                    authUrl + endpoint,
                    jsonBody,
                    future,
                    future
            )

            requestQueue.add(jsonRequest)

            // Blocks the current thread for at most 15000 ms. A timeout throws TimeoutException,
            // which the generic catch maps to AUTHENTICATE_ERROR with an empty message. A failed
            // request arrives as an ExecutionException instead.
            val responseJson = future.get(15000L, TimeUnit.MILLISECONDS)
            // Parses in two steps, from the JSONObject text to a Gson JsonElement and then to
            // RemoteLockCreateResponse. A null result is reported as AUTHENTICATE_ERROR with an
            // empty message.
            val remoteLockCreate = BaseUtil.gson.fromJson(BaseUtil.gson.fromJson(responseJson.toString(), JsonElement::class.java), RemoteLockCreateResponse::class.java)

            if (remoteLockCreate == null) {
                Log.w(TAG, "no auth response received")
                callback.onError(BleLockException(ProgressErrorType.AUTHENTICATE_ERROR.getNumVal(), ""))
                return
            }

            logData.add("RemoteLockAuthResponse", remoteLockCreate.toString())
            logData.add("execTime", System.currentTimeMillis() - execStart)
            Log.d(TAG, "create lock OK", logData)

            // The response is logged as OK before this check runs, so an OK log entry can still be
            // followed by an INVALID_PARAMETER error for malformed keys.
            if (!checkValidLockData(remoteLockCreate)) {
                callback.onError(BleLockException(ProgressErrorType.INVALID_PARAMETER.getNumVal(), "Ungültige Daten beim erstellen des Schlosses erhalten."))
                return
            }

            callback.onResponseReceived(remoteLockCreate)
        } catch (exEx: ExecutionException) {
            // The real request failure is the cause. Only a VolleyError that has a networkResponse
            // is mapped by status code; every other case falls through to the generic
            // AUTHENTICATE_ERROR below.
            val cause = exEx.cause
            logData.add("execTime", System.currentTimeMillis() - execStart)

            if (cause != null && VolleyError::class.java.isAssignableFrom(cause.javaClass)) {
                val error = cause as VolleyError
                if (error.networkResponse != null) {
                    val httpStatus = error.networkResponse.statusCode
                    logData.add("httpStatus", httpStatus)
                    var errorMsg: String?
                    try {
                        // An empty body gives an empty string, not null, so the ?: fallbacks below
                        // only apply when decoding throws.
                        errorMsg = String(error.networkResponse.data, Charsets.UTF_8)
                    } catch (exParam: Exception) {
                        errorMsg = null
                        Log.w(TAG, exParam, "failed to parse errorMsg")
                    }

                    logData.add("errorMsg", errorMsg)
                    // Branch order matters, because 409 must be tested before the 400..499 range
                    // or it would get the general client error text. For example, a 404 whose body
                    // fails to decode reports AUTHENTICATE_ERROR with "client error
                    // (httpStatus:404)". Any status not listed, such as 500, leaves the when and
                    // reaches the generic error below.
                    when {
                        // Only 401 and 403 map to UNAUTHORIZED; every other mapped status is
                        // reported as AUTHENTICATE_ERROR.
                        httpStatus == 401 || httpStatus == 403 -> {
                            Log.w(TAG, "remoteLock, unauthorized", logData)
                            callback.onError(BleLockException(ProgressErrorType.UNAUTHORIZED.getNumVal(), errorMsg ?: ""))
                            return
                        }
                        httpStatus == 409 -> {
                            Log.w(TAG, "remoteLock, conflict (httpStatus: $httpStatus)", logData)
                            callback.onError(BleLockException(ProgressErrorType.AUTHENTICATE_ERROR.getNumVal(), errorMsg ?: "conflict (409)"))
                            return
                        }
                        httpStatus in 400..499 -> {
                            Log.w(TAG, "remoteLock, client error (httpStatus: $httpStatus)", logData)
                            callback.onError(BleLockException(ProgressErrorType.AUTHENTICATE_ERROR.getNumVal(), errorMsg
                                    ?: "client error (httpStatus:$httpStatus)"))
                            return
                        }
                        // The response body is ignored here, and the fixed message is always sent.
                        httpStatus == 503 -> {
                            Log.e(TAG, "remoteLock, server is unavailable (can't exec auth)", logData)
                            callback.onError(BleLockException(ProgressErrorType.AUTHENTICATE_ERROR.getNumVal(), "service unavailable (503)"))
                            return
                        }
                    }
                }
            }
            Log.w(TAG, exEx, "authenticateUser error , executionException", logData)
            callback.onError(BleLockException(ProgressErrorType.AUTHENTICATE_ERROR.getNumVal(), ""))
        } catch (ex: JSONException) {
            Log.w(TAG, ex, "invalid json body required", logData)
            callback.onError(BleLockException(ProgressErrorType.INVALID_PARAMETER.getNumVal(), ""))
        } catch (ex: Exception) {
            Log.w(TAG, ex, "authenticateUser error", logData)
            callback.onError(BleLockException(ProgressErrorType.AUTHENTICATE_ERROR.getNumVal(), ""))
        } finally {
            // Stops the per-request queue so its threads do not outlive the call. A null queue
            // means that creating it failed.
            requestQueue?.stop()
        }
    }

    // Requires all keys set, a 6 character unlock key and a 24 character auth key
    private fun checkValidLockData(remoteLockCreate: RemoteLockCreateResponse?): Boolean {
        // The null and empty checks come first and || short-circuits, so the !! on unlockKey and
        // authKey is only reached when both are non-null. For example, a response with a 24
        // character authKey but a 5 character unlockKey returns false.
        if (remoteLockCreate == null
                || Utility.isNullOrEmpty(remoteLockCreate.authKey)
                || Utility.isNullOrEmpty(remoteLockCreate.unlockKey)
                || Utility.isNullOrEmpty(remoteLockCreate.lockId)
                || remoteLockCreate.unlockKey!!.length != 6
                || remoteLockCreate.authKey!!.length != 24
        ) {
            val logData = LogData()
            // Only the key lengths are logged, never the key values. When the response itself is
            // null, the null is logged.
            if (remoteLockCreate != null) {
                logData.add("authKeyLength", remoteLockCreate.authKey?.length)
                logData.add("unlockKeyLength", remoteLockCreate.unlockKey?.length)
                logData.add("lockId", remoteLockCreate.lockId)
            } else {
                logData.add("response", remoteLockCreate)
            }
            Log.w(TAG, "invalid create response received from backend", logData)

            return false
        }

        return true
    }
}
