/*
 * Sends authenticated requests to two web endpoints from a lazily created singleton: one reads a
 * vehicle's status and maps the JSON reply onto an IWeechClient, the other posts a command that
 * opens a door. Both public request methods check their inputs and the login web token on the
 * caller's thread, then start a new worker thread. That thread adds a Volley JsonObjectRequest to
 * one shared RequestQueue and blocks on a RequestFuture with a timeout. Outcomes reach the caller
 * through callbacks, with HTTP 401/403, 503 and all other failures mapped to separate codes. The
 * door request can be retried after a delay through a Handler, and a new attempt cancels pending
 * retries.
 */
package com.Renrivo.android.helpers;

import android.os.Handler;

import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.data.model.IWeechClient;
import com.Renrivo.android.slitte.manager.LoginManager;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.Volley;
import com.facebook.internal.Utility;
import com.google.gson.JsonElement;
import com.renrivo.labs.deviceControlLibrary.Util.BaseUtil;
import com.renrivo.utilities.logger.Log;
import com.renrivo.utilities.logger.LogData;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Holds the single shared request queue and the Handler that schedules door retries; the
 * constructor is private, so instances come only from getInstance.
 */
public class IWeechRequestHelper {

    /**
     * callbacks
     **/
    public interface IWeechStatusCallback {

        /**
         * Called on the worker thread with the parsed status when the request and the mapping both
         * succeed.
         */
        public void onSuccess(IWeechClient iWeechClient);

        /**
         * Local input and token checks call this on the caller's thread; failures of the request
         * itself call it on the worker thread.
         */
        public void onFailed(IWeechRequestHelper.IWeechStatusErrorCode iWeechErrorCode);
    }

    /**
     * NO_VEHICLE_ID and NO_TOBIT_AT come from checks made before any request. UNAUTHORIZED comes
     * from HTTP 401 or 403, and SERVICE_UNAVAILABLE from 503. PARSE_DATA_FAILED means a reply
     * arrived but could not be mapped. ONLINE_AUTH_FAILED covers every other error, timeouts
     * included.
     */
    public enum IWeechStatusErrorCode {
        NO_VEHICLE_ID,
        NO_TOBIT_AT,
        UNAUTHORIZED,
        SERVICE_UNAVAILABLE,
        ONLINE_AUTH_FAILED,
        PARSE_DATA_FAILED;
    }

    /**
     * onSuccess carries no data because the door reply body is never read.
     */
    public interface OpenDoorCallback {

        public void onSuccess();

        public void onFailed(IWeechRequestHelper.OpenDoorErrorCode openDoorErrorCode);
    }

    /**
     * NO_TOBIT_AT is found before any request and is never retried. UNAUTHORIZED and
     * SERVICE_UNAVAILABLE map HTTP 401/403 and 503. REQUEST_FAILED covers every other error,
     * timeouts included.
     */
    public enum OpenDoorErrorCode {
        NO_TOBIT_AT,
        UNAUTHORIZED,
        SERVICE_UNAVAILABLE,
        REQUEST_FAILED;
    }

    /**
     * tags
     **/
    private static final String TAG = IWeechRequestHelper.class.getSimpleName();

    /**
     * Url constants
     **/
    private static final String getIWeechStatusUrl = "https://vehicle.example/vehicle/api/7/id";

    /**
     * Fixed endpoint for the door action; it is posted to without a request body.
     */
    private static final String openGarageDoorUrl = "https://esharing.example/eSharingBackend/v2.0/520242/vehicleAction/ead9c188-4fa1-452b-aac3-d4a779b57137/door";

    /* ########################################################## */
    /* ############## singleton ################################# */
    /* ########################################################## */

    private static final Object syncInstance = new Object();
    /**
     * Created on first use inside getInstance while syncInstance is held.
     */
    private static IWeechRequestHelper instance = null;

    /**
     * Bound to the looper of the thread that first builds the singleton, so delayed door retries
     * run on that thread; that thread must have a Looper or the Handler constructor throws.
     */
    private final Handler openDoorHandler = new Handler();

    /**
     * Built on first use by getRequestQueue and shared by both kinds of request.
     */
    private RequestQueue sharedRequestQueue = null;

    private IWeechRequestHelper() {
    }

    /**
     * Synchronized on the helper, so two worker threads that start together still create just one
     * queue; it needs the application context, which each worker checks before calling.
     */
    private synchronized RequestQueue getRequestQueue() {
        if (sharedRequestQueue == null) {
            sharedRequestQueue = Volley.newRequestQueue(SlitteApp.Companion.getAppContext());
        }
        return sharedRequestQueue;
    }

    /**
     * Serialized on syncInstance, so concurrent first calls still yield one instance.
     */
    public static IWeechRequestHelper getInstance() {
        synchronized (syncInstance) {
            if (instance == null) {
                instance = new IWeechRequestHelper();
            }
            return instance;
        }
    }

    /**
     * With a null callback there is nowhere to report a result, so the call only logs a warning
     * and returns.
     */
    public void requestIWeechStatus(final String vehicleId, final IWeechStatusCallback callback) {
        if (callback == null) {
            Log.w(TAG, "callback is null");
            return;
        }

        // A null or empty id fails at once with NO_VEHICLE_ID, and no thread is started.
        if (Utility.isNullOrEmpty(vehicleId)) {
            Log.w(TAG, "requestIWeechStatus failed, no tobitAt");
            callback.onFailed(IWeechStatusErrorCode.NO_VEHICLE_ID);
            return;
        }

        // The token is read once here and captured by the header override below, so a token change
        // after this call does not affect this request.
        final String tobitAt = LoginManager.Companion.getInstance().getWebToken();
        if (Utility.isNullOrEmpty(tobitAt)) {
            Log.w(TAG, "requestIWeechStatus failed, no tobitAt");
            callback.onFailed(IWeechStatusErrorCode.NO_TOBIT_AT);
            return;
        }

        // Waiting on the future blocks, so the request runs on its own thread instead of the
        // caller's. The outermost catch reports anything that escapes the inner handlers as
        // ONLINE_AUTH_FAILED.
        new Thread() {
            @Override
            public void run() {
                try {
                    final long startTimeMS = System.currentTimeMillis();

                    try {
                        if (SlitteApp.Companion.getAppContext() == null) {
                            Log.e(TAG, "requestIWeechStatus - Missing AppContext");
                            return;
                        }

                        RequestQueue requestQueue = getRequestQueue();

                        // The vehicle id becomes one more path segment; for example, id 42 gives
                        // the base URL followed by /42.
                        String url = getIWeechStatusUrl + "/" + vehicleId;

                        // The future acts as both the success listener and the error listener. A
                        // Volley error therefore surfaces from get as an ExecutionException, with
                        // the VolleyError as its cause.
                        RequestFuture<JSONObject> reqFuture = RequestFuture.newFuture();
                        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url, null, reqFuture, reqFuture) {

                            @Override
                            public Map<String, String> getHeaders() {
                                Map<String, String> headers = new HashMap<String, String>();
                                // Sends the captured token as a bearer Authorization header.
                                headers.put("Authorization", "Bearer " + tobitAt);
                                return headers;
                            }

                        };
                        requestQueue.add(jsonObjectRequest);

                        // Waits at most 10 seconds. A timeout throws TimeoutException, which
                        // bypasses the ExecutionException branch and ends as ONLINE_AUTH_FAILED.
                        JSONObject result = reqFuture.get(10000, TimeUnit.MILLISECONDS);
                        try {

                            // The JSONObject is turned into a string, reparsed into a Gson tree,
                            // and then mapped onto IWeechClient with the shared Gson from
                            // BaseUtil; any exception during mapping or logging is reported as
                            // PARSE_DATA_FAILED.
                            JsonElement jsonElement = BaseUtil.gson.fromJson(result.toString(), JsonElement.class);

                            final IWeechClient iWeechClient = BaseUtil.gson.fromJson(jsonElement, IWeechClient.class);

                            LogData logData = new LogData();
                            logData.add("iweechClient", iWeechClient);
                            Log.i(TAG, "requestIWeechStatus OK", logData);

                            callback.onSuccess(iWeechClient);
                        } catch (Exception e) {
                            callback.onFailed(IWeechStatusErrorCode.PARSE_DATA_FAILED);
                        }
                        return;
                    } catch (ExecutionException executionException) {
                        Throwable cause = executionException.getCause();
                        // -1 marks a failure that has no HTTP response, such as a connection
                        // error, and selects the shorter log line below.
                        int httpStatus = -1;
                        if (cause != null &&
                                VolleyError.class.isAssignableFrom(cause.getClass())) {
                            VolleyError volleyError = (VolleyError) cause;
                            // Only failures that carry an HTTP response are sorted by status; the
                            // rest fall through to ONLINE_AUTH_FAILED.
                            if (volleyError.networkResponse != null) {
                                httpStatus = volleyError.networkResponse.statusCode;
                                //----------------------------------------------------------------------------------------------------------------
                                // wrong authentication data
                                //----------------------------------------------------------------------------------------------------------------
                                if (httpStatus == HttpURLConnection.HTTP_UNAUTHORIZED
                                        || httpStatus == HttpURLConnection.HTTP_FORBIDDEN) {
                                    Log.w(TAG, "requestIWeechStatus failed, unauthorized (httpStatus: " + httpStatus + ")");
                                    callback.onFailed(IWeechStatusErrorCode.UNAUTHORIZED);
                                    return;
                                }
                                //----------------------------------------------------------------------------------------------------------------
                                // if the server is unavailable
                                //----------------------------------------------------------------------------------------------------------------
                                if (httpStatus == HttpURLConnection.HTTP_UNAVAILABLE) {
                                    Log.w(TAG, "requestIWeechStatus failed, server is unavailable (httpStatus: " + httpStatus + ")");
                                    callback.onFailed(IWeechStatusErrorCode.SERVICE_UNAVAILABLE);
                                    return;
                                }
                            }
                        }

                        if (httpStatus >= 0) {
                            Log.w(TAG, executionException, "requestIWeechStatus, " +
                                    "authenticateUser error" +
                                    ", httpStatus: " + httpStatus +
                                    ", execTime:  " + (System.currentTimeMillis() - startTimeMS) + " ms");
                        } else {
                            Log.w(TAG, executionException, "requestIWeechStatus, " +
                                    "authenticateUser error" +
                                    ", execTime:  " + (System.currentTimeMillis() - startTimeMS) + " ms");
                        }

                        //----------------------------------------------------------------------------------------------------------------
                        //default error - authentication failed
                        //----------------------------------------------------------------------------------------------------------------
                        callback.onFailed(IWeechStatusErrorCode.ONLINE_AUTH_FAILED);
                    } catch (Exception e) {
                        // Catches failures that are not Volley errors, such as the 10-second
                        // timeout or an interrupted wait.
                        Log.w(TAG, e, "requestIWeechStatus, " +
                                "authenticateUser error" +
                                ", execTime:  " + (System.currentTimeMillis() - startTimeMS) + " ms");
                        callback.onFailed(IWeechStatusErrorCode.ONLINE_AUTH_FAILED);
                    }
                } catch (Exception e) {
                    Log.w(TAG, e, "requestIWeechStatus, " +
                            "authenticateUser error , unhandled exception");
                    callback.onFailed(IWeechStatusErrorCode.ONLINE_AUTH_FAILED);
                }
            }
        }.start();
    }

    /**
     * Wraps the single-attempt openBikeGarageDoor and retries it on failure. tryCount is the total
     * number of attempts, so 3 means one try plus up to two retries spaced 3 seconds apart. A
     * value of 1 or less means no retry.
     */
    public void openBikeGarageDoor(final int tryCount, final OpenDoorCallback callback) {
        try {
            openBikeGarageDoor(new OpenDoorCallback() {
                @Override
                public void onSuccess() {
                    if (callback != null) {
                        callback.onSuccess();
                    }
                }

                @Override
                public void onFailed(OpenDoorErrorCode openDoorErrorCode) {
                    // A missing token is reported at once. Every other code, UNAUTHORIZED
                    // included, is retried while attempts remain.
                    boolean retry = tryCount > 1;
                    if (openDoorErrorCode == OpenDoorErrorCode.NO_TOBIT_AT) {
                        retry = false;
                    }
                    if (retry) {
                        // Clears any pending retry, so the handler holds at most one delayed
                        // attempt at a time.
                        cancelRemainingOpenDoorRequests();
                        // After 3000 ms the next attempt runs on the handler's thread with one
                        // fewer try. Intermediate failures are not passed on, and only the last
                        // one reaches the caller's callback.
                        openDoorHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                openBikeGarageDoor(tryCount - 1, callback);
                            }
                        }, 3000);
                        return;
                    }
                    if (callback != null) {
                        callback.onFailed(openDoorErrorCode);
                    }
                }
            });
        } catch (Exception e) {
            Log.w(TAG, e, "garage door, unhandled exception");
        }
    }

    /**
     * Drops every pending Runnable and message on the door handler, which stops a scheduled retry
     * chain. An attempt whose thread is already running still completes and calls back.
     */
    public void cancelRemainingOpenDoorRequests() {
        openDoorHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Makes one attempt with no retry of its own; the callback may be null, and then the outcome
     * is only logged.
     */
    public void openBikeGarageDoor(final OpenDoorCallback callback) {
        try {
            // A new attempt first cancels any retry still waiting, so a direct call replaces an
            // earlier retry chain.
            cancelRemainingOpenDoorRequests();
            final String tobitAt = LoginManager.Companion.getInstance().getWebToken();
            if (Utility.isNullOrEmpty(tobitAt)) {
                Log.w(TAG, "openBikeGarageDoor failed, no tobitAt");
                if (callback != null) {
                    callback.onFailed(OpenDoorErrorCode.NO_TOBIT_AT);
                }
                return;
            }

            // Runs the blocking request off the caller's thread, in the same way as
            // requestIWeechStatus.
            new Thread() {
                @Override
                public void run() {
                    try {
                        final long startTimeMS = System.currentTimeMillis();
                        try {

                            if (SlitteApp.Companion.getAppContext() == null) {
                                Log.e(TAG, "openBikeGarageDoor - Missing AppContext");
                                return;
                            }

                            RequestQueue requestQueue = getRequestQueue();

                            RequestFuture<JSONObject> reqFuture = RequestFuture.newFuture();

                            // POST with no JSON body; the header override adds the bearer token
                            // read above.
                            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, openGarageDoorUrl, null, reqFuture, reqFuture) {

                                @Override
                                public Map<String, String> getHeaders() {
                                    Map<String, String> headers = new HashMap<String, String>();
                                    headers.put("Authorization", "Bearer " + tobitAt);
                                    return headers;
                                }

                            };
                            requestQueue.add(jsonObjectRequest);

                            // Waits at most 5 seconds and ignores the reply body, so any
                            // successful response counts as the door being opened.
                            reqFuture.get(5000, TimeUnit.MILLISECONDS);
                            Log.i(TAG, "eBike door opened by ble service");
                            if (callback != null) {
                                callback.onSuccess();
                            }
                            return;

                        } catch (ExecutionException executionException) {
                            Throwable cause = executionException.getCause();
                            int httpStatus = -1;
                            if (cause != null &&
                                    VolleyError.class.isAssignableFrom(cause.getClass())) {
                                VolleyError volleyError = (VolleyError) cause;
                                if (volleyError.networkResponse != null) {
                                    httpStatus = volleyError.networkResponse.statusCode;
                                    //----------------------------------------------------------------------------------------------------------------
                                    // wrong authentication data
                                    //----------------------------------------------------------------------------------------------------------------
                                    if (httpStatus == HttpURLConnection.HTTP_UNAUTHORIZED
                                            || httpStatus == HttpURLConnection.HTTP_FORBIDDEN) {
                                        Log.w(TAG, "open garage door failed, unauthorized (httpStatus: " + httpStatus + ")");
                                        if (callback != null) {
                                            callback.onFailed(OpenDoorErrorCode.UNAUTHORIZED);
                                        }
                                        return;
                                    }
                                    //----------------------------------------------------------------------------------------------------------------
                                    // if the server is unavailable
                                    //----------------------------------------------------------------------------------------------------------------
                                    if (httpStatus == HttpURLConnection.HTTP_UNAVAILABLE) {
                                        Log.w(TAG, "open garage door failed, server is unavailable (httpStatus: " + httpStatus + ")");
                                        if (callback != null) {
                                            callback.onFailed(OpenDoorErrorCode.SERVICE_UNAVAILABLE);
                                        }
                                        return;
                                    }
                                }
                            }

                            if (httpStatus >= 0) {
                                Log.w(TAG, executionException, "garage door, " +
                                        "authenticateUser error" +
                                        ", httpStatus: " + httpStatus +
                                        ", execTime:  " + (System.currentTimeMillis() - startTimeMS) + " ms");
                            } else {
                                Log.w(TAG, executionException, "garage door, " +
                                        "authenticateUser error" +
                                        ", execTime:  " + (System.currentTimeMillis() - startTimeMS) + " ms");
                            }
                            // Any other HTTP status, or a Volley error with no response, ends as
                            // REQUEST_FAILED.
                            if (callback != null) {
                                callback.onFailed(OpenDoorErrorCode.REQUEST_FAILED);
                            }
                        } catch (Exception exception) {
                            // Timeouts and interrupted waits end up here and are reported as
                            // REQUEST_FAILED.
                            Log.w(TAG, exception, "garage door, request failed, execTime:  " + (System.currentTimeMillis() - startTimeMS) + " ms");
                            if (callback != null) {
                                callback.onFailed(OpenDoorErrorCode.REQUEST_FAILED);
                            }
                        }
                    } catch (Exception e) {
                        Log.w(TAG, e, "garage door, unhandled exception");
                        if (callback != null) {
                            callback.onFailed(OpenDoorErrorCode.REQUEST_FAILED);
                        }
                    }
                }
            }.start();

        } catch (Exception e) {
            // Errors raised before the thread starts, such as while reading the token, are only
            // logged here.
            Log.w(TAG, e, "garage door, unhandled exception (outer)");
        }
    }

}
