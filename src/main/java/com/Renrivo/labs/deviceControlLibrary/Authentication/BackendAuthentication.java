/*
 * Decides whether a device command may run, either by reusing a booking key kept in shared
 * preferences or by posting the booking to a validation URL. authenticateUser tries its shortcuts
 * in order: it rejects a missing booking, passes commands that need no auth, reuses a usable
 * stored key, and skips the check when no URL is configured. Only when none of these apply does
 * requestAuthentification build the JSON body and send a Volley POST from a new thread, which
 * blocks on a future until a response, an error or the timeout. Outcomes are reported through
 * CheckUserBookingCallback, possibly on that background thread, but a failure while building the
 * body is thrown to the caller instead. After a successful online check, a new key is saved only
 * when the booking differs from the stored key or its end time moved.
 */
package com.renrivo.labs.deviceControlLibrary.Authentication;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.Volley;
import com.google.gson.JsonElement;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceBooking;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceCommand;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.Exception.DeviceException;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.ProgressErrorType;
import com.renrivo.labs.deviceControlLibrary.DeviceControlModule;
import com.renrivo.labs.deviceControlLibrary.Util.BaseUtil;
import com.renrivo.labs.deviceControlLibrary.Util.LogUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class BackendAuthentication {

    private final static String TAG = BaseUtil.createTag(BackendAuthentication.class);
    /**
     * Supplies the context, settings, module type and the rules for which actions need auth.
     */
    private final DeviceControlModule deviceControlModule;


    public BackendAuthentication(DeviceControlModule deviceControlModule) {
        this.deviceControlModule = deviceControlModule;
    }


    /**
     * Reads from shared preferences on every call, so the result is null when nothing is stored or
     * the stored JSON cannot be parsed.
     */
    public DeviceKey getKey() {
        return DeviceKey.getExisting(deviceControlModule.getContext());
    }
    /**
     * Clears the whole preference file that holds the key and throws DeviceException when the
     * commit fails.
     */
    public void deleteKey() throws DeviceException {
        DeviceKey.delete(deviceControlModule.getContext());
    }


    /**
     * Checks if the booking and actionPayload  of the DeviceCommand is valid. Check if an existing key can be used from local storage, or creates a new one
     *
     * @param deviceCommand command to authenticate
     * @param checkUserBookingCallback callback
     */
    public void authenticateUser(DeviceCommand deviceCommand, CheckUserBookingCallback checkUserBookingCallback) throws DeviceException {
        final DeviceBooking booking = deviceCommand.getBooking();
        final String url = deviceControlModule.getSettings().getValidateBookingUrl();
        // Read before the booking check so every path can hand it to the callback; it may be null.
        final DeviceKey key = getKey();

        // A missing booking is reported through the callback as INVALID_PARAMETER rather than
        // thrown.
        if(booking == null) {
            LogUtil.w(TAG, "authenticateUser error no booking");
            checkUserBookingCallback.onError(new DeviceException(ProgressErrorType.INVALID_PARAMETER, "no booking object provided"));
            return;
        }


        // Succeeds with cached set to true and whatever key is stored, even a null one.
        if(deviceControlModule.allActionsAreAllowedWithoutAuth(deviceCommand)){
            LogUtil.d(TAG, "authenticateUser --> no auth required");
            checkUserBookingCallback.onAuthenticated(true, key, false, false);
            return;
        }

        // All four conditions must hold to skip the network. For example, an unforced request
        // whose stored key has the booking's id, an end time still in the future and less than 10
        // s away from the booking's end, and no online-only actions, reuses that key.
        if(
                !deviceCommand.getSettings().isForceAuthentificationRequest() && //if request is NOT forced,
                null != key &&                                          //and key exists,
                useExistingKeyAllowed(key, booking) &&                          //and we should use an existing key if possible
                !deviceControlModule.onlineAuthorizationRequired(deviceCommand)                         //and deviceActionCommand has NOT any onlinePermissionNeeded actions in list

        ){ // --> skip CheckUserBooking request by using existing key
            LogUtil.d(TAG, "authenticateUser --> use locally stored key", key.getLogData());
            checkUserBookingCallback.onAuthenticated(true, key, false, false);
            return;
        }

        // --> existing key can not be used, so authenticate user
        if(url != null && url.length() > 0) {
            requestAuthentification(deviceCommand, key, checkUserBookingCallback);
        } else {
            // no url --> skip online auth
            LogUtil.d(TAG, "authenticateUser --> not executed because no url provided");
            checkUserBookingCallback.onAuthenticated(true, key, false, false);
        }
    }

    /**
     * True only when the key matches the booking id, has not expired and its end time is within 10
     * s of the booking's. Any exception thrown by these checks yields false, which makes the
     * caller fall back to the online request.
     */
    private boolean useExistingKeyAllowed(DeviceKey existingKey, DeviceBooking booking){
        try{
            if (null != existingKey &&
                    existingKey.fits(booking) &&
                    !existingKey.isExpired() &&
                    !existingKey.endTimeHasUpdated(booking)) {
                return true;
            }

        } catch (Exception e){ //if we can't check correctness of key, make request for authorization
            LogUtil.w(TAG, e, "get locally cached key failed, force request authentification...");
        }

        return false;
    }

    private void requestAuthentification(final DeviceCommand deviceCommand, final DeviceKey existingKey, final CheckUserBookingCallback checkUserBookingCallback) throws DeviceException{
        final DeviceBooking booking = deviceCommand.getBooking();
        final JSONObject jsonBody;
        final String validateBookingUrl = deviceControlModule.getSettings().getValidateBookingUrl();

        // The booking is non-null here because authenticateUser returns early when it is missing.
        jsonBody = booking.getJsonBody();

        if(jsonBody == null) {
            LogUtil.w(TAG, "authenticateUser error, no payload", LogUtil.createLogData(booking.toString()));
            checkUserBookingCallback.onError(new DeviceException(ProgressErrorType.AUTHENTICATE_ERROR, "error while getting jsonBody of booking: " + booking.getLogString()));
            return;
        }


        // Adds the module type's numeric value and the command's actions to the booking body. The
        // actions are serialized with Gson and then re-parsed into a JSONArray.
        try {
            jsonBody.put("moduleType", deviceControlModule.getModuleType().getNumVal()); //add moduleType
            jsonBody.put("actions", new JSONArray(BaseUtil.gson.toJson(deviceCommand.getActions()))); //add actions
        } catch (Exception e) {
            // Unlike the other failures, this one reaches authenticateUser's caller as an
            // exception rather than through the callback.
            throw new DeviceException(ProgressErrorType.UNHANDLED_EXCEPTION, "error while create jsonBody", e);
        }

        // -----------------------------
        // validate booking via rest api call
        // -----------------------------
        LogUtil.d(TAG, "request authentication...");

        // Runs on its own thread because future.get blocks. As a result, both callback methods may
        // be invoked from this thread instead of the caller's.
        new Thread() {
            public void run() {
                try {
                    long startTime = System.currentTimeMillis();

                    try {
                        // init volley
                        RequestQueue queue = Volley.newRequestQueue(deviceControlModule.getContext());
                        // The future serves as both success listener and error listener, so a
                        // Volley error surfaces as an ExecutionException from get.
                        RequestFuture<JSONObject> future = RequestFuture.newFuture();

                        // create permission check request
                        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, validateBookingUrl, jsonBody, future, future) {
                            @Override
                            public Map<String, String> getHeaders() {
                                Map<String, String> headers = new HashMap<>();

                                return headers;
                            }
                        };
                        queue.add(jsonObjectRequest);
                        // The timeout comes from the command's settings. When it expires, get
                        // throws TimeoutException, which the generic catch reports as
                        // AUTHENTICATE_ERROR.
                        JSONObject jsonReponse = future.get(deviceCommand.getSettings().getAuthenticateTimeoutMs(), TimeUnit.MILLISECONDS); //blocks until our calling thread gets a response or throws an error

                        JsonElement json = BaseUtil.gson.fromJson(jsonReponse.toString(), JsonElement.class);
                        // Only the success field of the response is mapped.
                        CheckUserBookingResult authenticatedResult = BaseUtil.gson.fromJson(json, CheckUserBookingResult.class);

                        if(authenticatedResult == null) {
                            checkUserBookingCallback.onError(new DeviceException(ProgressErrorType.AUTHENTICATE_ERROR, "authenticatedResult is null"));
                            return;
                        }

                        String logString = "execTime:  " + (System.currentTimeMillis() - startTime) + " ms" +
                                ", forceRequest: " + deviceCommand.getSettings().isForceAuthentificationRequest() +
                                ", request booking: " + booking.toString() +
                                ", CheckUserBookingResult: " + authenticatedResult.getLogString();

                        if(authenticatedResult.isSuccess()) {
                            LogUtil.d(TAG, logString);

                            // The key is built from the request's booking, not from anything in
                            // the response.
                            final DeviceKey scooterKey = new DeviceKey(deviceControlModule.getContext(), booking);

                            // keyAdded is true when nothing is stored or the stored id differs.
                            // keyEndTimeHasUpdated is true when the id matches and the end times
                            // differ by at least 10 s. For example, a stored end of 100000 ms and
                            // a booking end of 115000 ms give updated true, so the key is saved.
                            // When both are false, the key is not saved but is still returned with
                            // cached set to false.
                            final boolean keyAdded             = null == existingKey || !existingKey.fits(booking);
                            final boolean keyEndTimeHasUpdated = null != existingKey && existingKey.fits(booking) && existingKey.endTimeHasUpdated(booking);


                            if(keyAdded || keyEndTimeHasUpdated) {
                                scooterKey.save();
                            }

                            checkUserBookingCallback.onAuthenticated(false, scooterKey, keyAdded, keyEndTimeHasUpdated);

                        } else  {
                            LogUtil.w(TAG, "online auth denied: "+ logString);
                            checkUserBookingCallback.onError(new DeviceException(ProgressErrorType.UNAUTHORIZED, "unauthorized: " + logString));
                        }
                    } catch (ExecutionException e) {
                        // The default of 500 is kept whenever no HTTP response exists, and it
                        // appears only in the log and error text.
                        int statusCode = 500;
                        if(e.getCause() != null && VolleyError.class.isAssignableFrom(e.getCause().getClass())){
                            VolleyError ve = (VolleyError)e.getCause();
                            if(ve.networkResponse != null){
                                statusCode = ve.networkResponse.statusCode;
                                // Only 401, 403 and 503 get their own handling; every other status
                                // falls through to the generic AUTHENTICATE_ERROR below.
                                if(statusCode == 401 || statusCode == 403){
                                    LogUtil.w(TAG, "unauthorized (httpStatus: " + statusCode +  "): " );
                                    checkUserBookingCallback.onError(new DeviceException(ProgressErrorType.UNAUTHORIZED, "unauthorized, (httpStatus: " + statusCode +  ")"));
                                    return;
                                }
                                if(statusCode == 503){
                                    LogUtil.w(TAG, "server is unavailable (can't exec auth)");
                                    checkUserBookingCallback.onError(new DeviceException(ProgressErrorType.AUTHENTICATE_ERROR, "error while authenticating, server is unavailable (httpStatus: " + statusCode +  ")",  e));
                                    return;
                                }
                            }

                        }

                        LogUtil.w(TAG, e, "authenticateUser error , executionException", LogUtil.createLogData("execTime:  " + (System.currentTimeMillis() - startTime) + " ms" +
                                ", booking: " + booking.toString() +
                                ", httpStatusCode: "+  statusCode+
                                ", forceRequest: " + deviceCommand.getSettings().isForceAuthentificationRequest()));

                        checkUserBookingCallback.onError(new DeviceException(ProgressErrorType.AUTHENTICATE_ERROR, "error while authenticating (httpStatus: " + statusCode +  ")",  e));
                    } catch (Exception e) {

                        // Covers timeouts, interruption and JSON or Gson parsing failures, all
                        // reported as AUTHENTICATE_ERROR.
                        LogUtil.w(TAG, e, "authenticateUser error", LogUtil.createLogData("execTime:  " + (System.currentTimeMillis() - startTime) + " ms" +
                                ", booking: " + booking.toString() +
                                ", forceRequest: " + deviceCommand.getSettings().isForceAuthentificationRequest()));

                        checkUserBookingCallback.onError(new DeviceException(ProgressErrorType.AUTHENTICATE_ERROR, "error while authenticating",  e));
                    }

                } catch (Exception e3) {

                    // Catches anything thrown by the inner catch blocks themselves, such as while
                    // building the log strings, so the thread does not die without reporting.
                    LogUtil.e(TAG, e3, "authenticateUser error , unhandled exception");
                    checkUserBookingCallback.onError(new DeviceException(ProgressErrorType.AUTHENTICATE_ERROR, "unhandled error while authenticating",  e3));
                }
            }
        }.start();
    }

}
