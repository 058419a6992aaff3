/*
 * Drives beacon setup in one of two ways. The first is a Bluetooth scan that, once a beacon is
 * found, runs a password sequence on it. The second registers the beacon with a server by HTTP
 * POST, then writes the returned major and minor IDs and the proximity UUID to it. Every step
 * reports through one caller-supplied Callback as a series of AssembleRedBearBeaconResult objects
 * carrying a progress type, device data and, on failure, a BeaconException. All Bluetooth work
 * goes through executeBleActions, which wraps actions in a DeviceCommand for the IBeacon module
 * and maps library progress events to result progress types. The server call runs on its own
 * thread, so the Bluetooth writes that follow it are started from that thread.
 */
package com.Renrivo.android.slitte.web.call;

import android.os.Looper;

import com.Renrivo.android.chayns.calls.action.general.AssembleRedBearBeaconCall.AssembleRedBearBeaconResult;
import com.Renrivo.android.chayns.calls.data.Callback;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.data.model.RedBearBeaconCreateResponse;
import com.Renrivo.android.slitte.manager.LoginManager;
import com.Renrivo.android.slitte.web.call.bleLock.ChaynsBleLockFactoryV2;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.Volley;
import com.facebook.internal.Utility;
import com.google.gson.JsonElement;
import com.renrivo.android.utilities.ble.UUIDs;
import com.renrivo.labs.deviceControlLibrary.Device;
import com.renrivo.labs.deviceControlLibrary.DeviceBle.DeviceConnectionState;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceAction;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceBooking;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceCommand;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.Exception.DeviceException;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.ProgressErrorType;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.ProgressType;
import com.renrivo.labs.deviceControlLibrary.DeviceControlApp;
import com.renrivo.labs.deviceControlLibrary.DeviceProgress;
import com.renrivo.labs.deviceControlLibrary.ModuleType;
import com.renrivo.labs.deviceControlLibrary.Util.BaseUtil;
import com.renrivo.labs.deviceControlLibrary.Util.LogUtil;
import com.renrivo.labs.ibeacon.IBeaconState.IBeaconData;
import com.renrivo.utilities.logger.Log;
import com.renrivo.utilities.logger.LogData;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no per-call state beyond the injected ChaynsBleDevicesFactory, which supplies the
 * DeviceControlApp each time a command runs, so one instance can serve several calls.
 */
@SuppressWarnings("FieldCanBeLocal")
public class ChaynsRedBearBeaconFactory {
    private static final String TAG = ChaynsBleLockFactoryV2.class.getSimpleName();

    private static final String createBeaconUrlLive = "https://api.beacon-admin.example/BeaconAdministration/v1/Beacon/new";
    private static final String createBeaconUrlStaging = "https://qa.beacon-admin.example/BeaconAdministration/v1.0/Beacon/new";
    /**
     * Fixed to true, so requestMajorMinorId always posts to createBeaconUrlLive.
     */
    private final boolean useLiveBackend = true;

    private final ChaynsBleDevicesFactory chaynsBleDevicesFactory;

    /**
     * One shared DeviceAction instance, placed in both the post-search sequence and the
     * major/minor sequence, so a change here affects both flows.
     */
    static final DeviceAction usePwAction = new DeviceAction(300, "000000");
    /**
     * Used both to reach the module settings and to build each DeviceCommand, so every command in
     * this class targets the IBeacon module.
     */
    private static final ModuleType moduleType = ModuleType.IBeacon;
    /**
     * Sent as the "beaconType" field of the create-beacon POST body.
     */
    private static final int beaconType = 2; // red-beardedBeacon

    /**
     * Package-private, so instances are created only from within this package, with the factory
     * that provides the DeviceControlApp.
     */
    ChaynsRedBearBeaconFactory(ChaynsBleDevicesFactory chaynsBleDevicesFactory) {
        this.chaynsBleDevicesFactory = chaynsBleDevicesFactory;
    }

    /**
     * Entry point; searchBeacon takes precedence over setMajorMinor, and when both are false
     * nothing runs and the callback is never invoked. mac, serialNumber and regionCode are used
     * only by the major/minor flow.
     */
    public void assembleRedBearBeacon(Callback<AssembleRedBearBeaconResult> callback,
                                        boolean setMajorMinor,
                                        final String mac,
                                        final String serialNumber,
                                        boolean searchBeacon,
                                        final String regionCode) {
        // A null callback returns silently, since every outcome, errors included, is reported
        // through it.
        if(callback == null) {
            return;
        }
        // Only exceptions thrown while starting a flow land here; failures inside later
        // asynchronous callbacks are caught in executeBleActions or requestMajorMinorId instead.
        try {
            if (searchBeacon) {
                // The search is started only from the disconnect callback, which fires solely on
                // COMMAND_EXECUTED, so a failed disconnect never starts the search and reports
                // nothing.
                disconnect((disconnectResult) -> {// disconnect -> search
                    executeRedBearBeaconSearch(callback);
                });
            } else if (setMajorMinor) {
                executeSetMajorMinorProcess(callback, mac, serialNumber, regionCode);
            }
        }
        catch (Exception ex) {
            String message = "exception in chaynsCall: " + ex.getMessage();
            returnErrorCallback(callback, ProgressErrorType.UNHANDLED_EXCEPTION.getNumVal(), message);
        }
    }

    /**
     * Runs a scan with no target MAC and forwards every progress result to the caller. On FOUND it
     * starts a second command on the found device, so the caller receives progress from both
     * commands through the same callback.
     */
    private void executeRedBearBeaconSearch(Callback<AssembleRedBearBeaconResult> callback) {
        final DeviceAction[] bleActions = new DeviceAction[1];
        bleActions[0] = new DeviceAction(0, 0);
        executeBleActions(null, bleActions, (searchResult) -> {
            callback.callback(searchResult);

            //if beacon has been found set password to established usePw (default 000000)
            if(searchResult.getProgressType() == AssembleRedBearBeaconResult.ProgressType.FOUND.getValue()) {
                // This MAC comes from updateDeviceData, which fills it from the progress device or
                // the first scan result; without one the follow-up command is skipped.
                String mac = searchResult.getMac();
                if(mac==null) {
                    return;
                }
                // The three actions run in array order on the found MAC, with usePwAction second.
                final DeviceAction[] bleAction = new DeviceAction[3];
                bleAction[0] = new DeviceAction(7, 1);
                bleAction[1] = usePwAction;
                bleAction[2] = new DeviceAction(201, -1);
                executeBleActions(mac, bleAction, callback);
            }
        });
    }

    /**
     * The callback passed in sees only the COMMAND_EXECUTED result. Intermediate progress and
     * errors from the disconnect command are dropped, so the caller learns nothing when it fails.
     */
    private void disconnect(Callback<AssembleRedBearBeaconResult> callback) {
        final DeviceAction[] bleAction = new DeviceAction[1];
        bleAction[0] = new DeviceAction(2, 1);
        executeBleActions(null, bleAction, new Callback<AssembleRedBearBeaconResult>() {
            @Override
            public void callback(AssembleRedBearBeaconResult result) {
                if(result.getProgressType() == AssembleRedBearBeaconResult.ProgressType.COMMAND_EXECUTED.getValue()) {
                    callback.callback(result);
                }
            }
        });
    }

    /**
     * First registers the beacon on the server, then writes the IDs to it. Both callbacks below
     * run on the worker thread started by requestMajorMinorId, not on the caller's thread.
     */
    private void executeSetMajorMinorProcess(Callback<AssembleRedBearBeaconResult> callback, final String mac, final String serialNumber, final String regionCode) {

        requestMajorMinorId(mac,
                serialNumber,
                regionCode,
                new RedBearBeaconCreateResponse.Callback() {
            @Override
            public void onError(AssembleRedBearBeaconResult.BeaconException beaconException) {
                // Server failures end the flow here with an ERROR result, and no Bluetooth command
                // is started.
                returnErrorCallback(callback, beaconException);
            }

            @Override
            public void onResponseReceived(RedBearBeaconCreateResponse beaconResponse) {

                // inform chaynsCall.jsFunction that HTTP POST was successful and db entry has been created on server.
                AssembleRedBearBeaconResult result = new AssembleRedBearBeaconResult();
                result.setProgressType(AssembleRedBearBeaconResult.ProgressType.CREATED_ON_DB.getValue());
                callback.callback(result);

                // execute setMajorMinor ble action
                final DeviceAction[] bleActions = new DeviceAction[5];
                // Order matters: usePwAction comes first, then the major ID (100), minor ID (101)
                // and proximity UUID (102) are written, and the sequence ends with the same (2, 1)
                // action that disconnect uses. Actions 100 to 102 are the ones that
                // executeBleActions reports as MAJOR_ID_SET, MINOR_ID_SET and UUID_ID_SET.
                bleActions[0] = usePwAction;

                bleActions[1] = new DeviceAction(100, beaconResponse.getMajorId());
                bleActions[2] = new DeviceAction(101, beaconResponse.getMinorId());
                bleActions[3] = new DeviceAction(102, UUIDs.getChaynsBeaconProximityUUID().toString());

                bleActions[4] = new DeviceAction(2, 1);
                executeBleActions(mac, bleActions, callback);
            }
        });
    }

    /**
     * A null mac leaves the target open, as in the search and disconnect calls. If no
     * DeviceControlApp is available it returns without any callback, so the caller then waits with
     * no result.
     */
    private void executeBleActions(String mac, DeviceAction bleActions[], Callback<AssembleRedBearBeaconResult> callback) {
        DeviceControlApp deviceControlApp = chaynsBleDevicesFactory.getDeviceControlAppInstance();
        if(deviceControlApp == null) {
            return;
        }

        // clear the url used to validate the booking token
        deviceControlApp.getModule(moduleType).getSettings().setValidateBookingUrl("");

        // The booking carries the current web token, so the token is read again for every command.
        DeviceBooking booking = getDefaultBooking(mac);
        DeviceCommand command = new DeviceCommand(moduleType, booking, null, bleActions);

        // One result object is reused for every progress update of this command, so fields set by
        // an earlier update, such as the MAC or a BeaconException, remain on later ones unless
        // they are overwritten.
        AssembleRedBearBeaconResult result = new AssembleRedBearBeaconResult();
        deviceControlApp.executeCommand(command, (progress) -> {
            if(progress == null) {
                return;
            }
            try {
                Log.d(TAG, "executeCommand (module: " + moduleType.toString() + "), progressType: " + progress.getProgressType());
                ProgressType progressType = progress.getProgressType();
                AssembleRedBearBeaconResult.ProgressType chaynsProgressType = null;
                // Library progress types without a case here leave chaynsProgressType null and
                // produce no callback.
                switch (progressType) {
                    case ON_SCAN_STARTED:
                        chaynsProgressType = AssembleRedBearBeaconResult.ProgressType.SEARCHING;
                        break;
                    case ON_COMMAND_FINISHED:
                        chaynsProgressType = AssembleRedBearBeaconResult.ProgressType.COMMAND_EXECUTED;
                        break;
                    case ON_CONNECTING:
                        chaynsProgressType = AssembleRedBearBeaconResult.ProgressType.CONNECTING;
                        break;
                    case ON_DEVICE_FOUND:
                        chaynsProgressType = AssembleRedBearBeaconResult.ProgressType.FOUND;
                        break;
                    case ON_CONNECTED:
                    case ON_CONNECTION_READY:
                        chaynsProgressType = AssembleRedBearBeaconResult.ProgressType.CONNECTED;
                        break;
                    case ON_COMMAND_ERROR:
                        chaynsProgressType = AssembleRedBearBeaconResult.ProgressType.ERROR;
                        break;
                    // A finished action is reported only for type 100 or 101 with a negative
                    // value, or type 102 with a null string value. For example, a finished action
                    // of type 7 matches none of these checks and returns without a callback.
                    case ON_ACTION_FINISHED:
                        if(progress.getCurrentAction().getType() == 100
                                && progress.getCurrentAction().getValue() < 0) {
                            chaynsProgressType = AssembleRedBearBeaconResult.ProgressType.MAJOR_ID_SET;
                            break;
                        }
                        if(progress.getCurrentAction().getType() == 101
                                && progress.getCurrentAction().getValue() < 0) {
                            chaynsProgressType = AssembleRedBearBeaconResult.ProgressType.MINOR_ID_SET;
                            break;
                        }
                        if(progress.getCurrentAction().getType() == 102
                                && progress.getCurrentAction().getStringValue() == null) {
                            chaynsProgressType = AssembleRedBearBeaconResult.ProgressType.UUID_ID_SET;
                            break;
                        }
                        return; // return without callback
                }

                if(chaynsProgressType==null) {
                    return; // return without callback
                }

                // Runs before the progress type is set, so an exception thrown there, for example
                // from the IBeaconData cast, reaches the catch below and is reported as
                // UNHANDLED_EXCEPTION instead of this progress.
                updateDeviceData(result, progress);

                result.setProgressType(chaynsProgressType.getValue());
                // Counts as connected only when the device state is CONNECTED or CONNECTION_READY;
                // a missing device or state gives false.
                boolean connected = (progress.getDevice() != null) && (progress.getDevice().getConnectionState() != null) &&
                        (progress.getDevice().getConnectionState() == DeviceConnectionState.CONNECTED
                                || progress.getDevice().getConnectionState() == DeviceConnectionState.CONNECTION_READY);
                result.setBleConnected(connected);

                // set error
                if(chaynsProgressType == AssembleRedBearBeaconResult.ProgressType.ERROR) {
                    DeviceException deviceException = progress.getDeviceException();
                    if(deviceException != null) {
                        // Uses the exception's message when it is present, and otherwise the name
                        // of its exception type, so the caller always gets some text.
                        AssembleRedBearBeaconResult.BeaconException beaconException = new AssembleRedBearBeaconResult.BeaconException(
                                deviceException.getExceptionType().getNumVal(),
                                deviceException.getMessage()!=null ? deviceException.getMessage() : deviceException.getExceptionType().toString());
                        result.setBeaconException(beaconException);
                    }
                }

                // report progress
                callback.callback(result);
            }
            catch (Exception ex) {
                // Errors inside the progress listener are reported to the same callback instead of
                // being thrown back into the device library.
                String message = "exception in chaynsCall progress update: " + ex.getMessage();
                returnErrorCallback(callback, ProgressErrorType.UNHANDLED_EXCEPTION.getNumVal(), message);
            }
        });
    }

    // http post create beacon
    private void requestMajorMinorId(final String mac, final String serialNumber, final String ChaynsRegionCode, final RedBearBeaconCreateResponse.Callback callback) {

        new Thread(new Runnable() {
            public void run() {
                String errorMsg="";
                long startMillis = System.currentTimeMillis();
                try {
                    JSONObject jsonBody = new JSONObject();
                    jsonBody.put("macAddress", mac);
                    jsonBody.put("trackingId", serialNumber);
                    jsonBody.put("beaconType", beaconType);
                    jsonBody.put("code", ChaynsRegionCode);

                    // get json result
                    Looper.prepare();
                    // A new request queue is created for each call and is stopped in the finally
                    // block below, whether or not the reply arrives.
                    RequestQueue queue = Volley.newRequestQueue(SlitteApp.Companion.getAppContext());
                    // The future serves as both the success and the error listener, so a Volley
                    // error comes out of get() as an ExecutionException whose cause is the
                    // VolleyError.
                    RequestFuture<JSONObject> futureRequest = RequestFuture.newFuture();
                    String url = useLiveBackend ? createBeaconUrlLive : createBeaconUrlStaging;
                    JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST, url, jsonBody, futureRequest, futureRequest) {
                        @Override
                        public Map<String, String> getHeaders() {
                            Map<String, String> headers = new HashMap<>();
                            // The header is built when Volley sends the request, so it uses the
                            // token current at that moment.
                            String webToken = LoginManager.Companion.getInstance().getWebToken();
                            headers.put("Authorization", "Bearer " + webToken);
                            return headers;
                        }
                    };
                    queue.add(jsonRequest);
                    JSONObject jsonObject;
                    try {
                        // If no reply arrives within 10 seconds, a TimeoutException is thrown; it
                        // falls to the final catch and is reported as AUTHENTICATE_ERROR with an
                        // empty message.
                        jsonObject = futureRequest.get(10000L, TimeUnit.MILLISECONDS);
                    } finally {
                        queue.stop();
                    }

                    // The reply is parsed into a JsonElement first and then mapped to
                    // RedBearBeaconCreateResponse, from which the caller reads the major and minor
                    // IDs.
                    JsonElement element = BaseUtil.gson.fromJson(jsonObject.toString(), JsonElement.class);
                    RedBearBeaconCreateResponse beaconResponse = BaseUtil.gson.fromJson(element, RedBearBeaconCreateResponse.class);
                    if(beaconResponse == null) {
                        Log.w(TAG, "no beaconResponse received");
                        callback.onError(new AssembleRedBearBeaconResult.BeaconException(ProgressErrorType.AUTHENTICATE_ERROR.getNumVal(), ""));
                        return;
                    }
                    long execMillis = System.currentTimeMillis()-startMillis;
                    String resultStr = "execTime:  " + execMillis + " ms, RedBearBeaconCreateResponse: " + beaconResponse.toString();
                    LogUtil.d(TAG, resultStr);
                    callback.onResponseReceived(beaconResponse);
                }
                catch (ExecutionException error) {
                    // Stays -1 when there is no HTTP response, such as a network failure, and that
                    // value shows up in the log data below.
                    int httpStatusCode = -1;

                    Throwable cause = error.getCause();
                    if (cause != null) {
                        boolean error_asignable_from_cause = VolleyError.class.isAssignableFrom(cause.getClass());
                        if (error_asignable_from_cause) {
                            VolleyError volleyError = (VolleyError) cause;
                            if (volleyError.networkResponse != null) {
                                httpStatusCode = volleyError.networkResponse.statusCode;
                                String responseMsg = null;
                                try {
                                    responseMsg = new String(volleyError.networkResponse.data);
                                } catch (Exception e) {
                                    LogUtil.w(TAG, e, "failed to parse errorMsg");
                                }
                                // Status mapping: 401 or 403 gives UNAUTHORIZED, 409 and any other
                                // 4xx give AUTHENTICATE_ERROR, and 503 gives a fixed message. For
                                // example, a 404 without a readable body yields the message
                                // "client error (httpStatus:404)". Other codes, such as 500, fall
                                // through to the generic handling after this block.
                                if (httpStatusCode == 401 || httpStatusCode == 403)
                                {
                                    LogUtil.w(TAG, "create beacon, unauthorized (httpStatus: " + httpStatusCode + ")");
                                    // Uses the response body as the message when it could be read;
                                    // otherwise errorMsg, which is still empty at this point.
                                    callback.onError(new AssembleRedBearBeaconResult.BeaconException(ProgressErrorType.UNAUTHORIZED.getNumVal(), (responseMsg != null) ? responseMsg : errorMsg));
                                    return;
                                }
                                if (httpStatusCode == 409)
                                {
                                    LogUtil.w(TAG, "create beacon, conflict (httpStatus: " + httpStatusCode + ")");
                                    callback.onError(new AssembleRedBearBeaconResult.BeaconException(ProgressErrorType.AUTHENTICATE_ERROR.getNumVal(), (responseMsg != null) ? responseMsg : "conflict (409)"));
                                    return;
                                }
                                if (httpStatusCode >= 400 && httpStatusCode < 500)
                                {
                                    LogUtil.w(TAG, "create beacon, client error (httpStatus: " + httpStatusCode + ")");
                                    callback.onError(new AssembleRedBearBeaconResult.BeaconException(ProgressErrorType.AUTHENTICATE_ERROR.getNumVal(), (responseMsg != null) ? responseMsg : "client error (httpStatus:"+ httpStatusCode + ")"));
                                    return;
                                }
                                if (httpStatusCode == 503) {
                                    Log.e(TAG, "create beacon, server is unavailable (can't exec auth)");
                                    callback.onError(new AssembleRedBearBeaconResult.BeaconException(ProgressErrorType.AUTHENTICATE_ERROR.getNumVal(), "service unavailable (503)"));
                                    return;
                                }
                            }
                        }
                    }
                    // Reached for causes that are not a VolleyError, for a missing response, and
                    // for status codes the checks above do not handle.
                    long execMillis = System.currentTimeMillis()-startMillis;
                    LogData logData = LogUtil.createLogData("execTime:  " + execMillis + " ms: , httpStatusCode: " + httpStatusCode);
                    Log.w(TAG, error, "authenticateUser error , executionException", logData);
                    callback.onError(new AssembleRedBearBeaconResult.BeaconException(ProgressErrorType.AUTHENTICATE_ERROR.getNumVal(), ""));
                }
                catch (JSONException error) {
                    long execMillis = System.currentTimeMillis()-startMillis;
                    LogData logData = LogUtil.createLogData("execTime:  " + execMillis + " ms");
                    Log.w(TAG, error, "invalid json body provided", logData);
                    callback.onError(new AssembleRedBearBeaconResult.BeaconException(ProgressErrorType.INVALID_PARAMETER.getNumVal(), ""));
                }
                catch (Exception error) {
                    // for any other error during auth
                    long execMillis = System.currentTimeMillis()-startMillis;
                    LogData logData = LogUtil.createLogData("execTime:  " + execMillis + " ms");
                    Log.w(TAG, error, "authenticateUser error", logData);
                    callback.onError(new AssembleRedBearBeaconResult.BeaconException(ProgressErrorType.AUTHENTICATE_ERROR.getNumVal(), ""));
                }
            }
        }).start();
    }

    /**
     * Fills the MAC and name, and, when the device data is present, the major ID, minor ID and
     * serial number. It prefers the progress device if that device has a non-empty MAC, and
     * otherwise uses the first scan result. With neither, the result keeps its earlier values.
     */
    private void updateDeviceData(AssembleRedBearBeaconResult result, DeviceProgress progress) {

        Device device = null;
        // connect & validate progress -> first get connected device from progress
        if( progress.getDevice()!= null  && !Utility.isNullOrEmpty(progress.getDevice().getMac()) ) {
            device = progress.getDevice();
        }
        // otherwise scan found results to initialize iBeacon data
        else if(progress.getScanResult()!= null  && progress.getScanResult().size() > 0) {
            device = progress.getScanResult().get(0);
        }

        if(device!=null) {

            result.setMac(device.getMac());
            result.setName(device.getName());

            // Assumes the device data is IBeaconData; any other type throws here, and
            // executeBleActions reports that as UNHANDLED_EXCEPTION.
            IBeaconData beaconData = (IBeaconData)device.getData();
            if(beaconData!=null) {
                result.setMajorId(beaconData.getMajorId());
                result.setMinorId(beaconData.getMinorId());
                result.setSerialNumber(beaconData.getSerialNumber());
            }
        }
    }

    /**
     * Apart from the MAC and the current web token, every booking field is a fixed value, so all
     * commands in this class share the same booking code, terminal and location.
     */
    private DeviceBooking getDefaultBooking(String mac) {
        String bookingMac = mac; // macAddress of iBeacon
        String bookingCode = "1"; // dummy
        String bookingTimes = null;
        String webToken = LoginManager.Companion.getInstance().getWebToken();
        long bookingTerminal = 1;
        long bookingLocationId = 2; // location id or mock.

        return new DeviceBooking(bookingCode, bookingMac, bookingTimes, webToken, bookingTerminal, bookingLocationId);
    }

    /**
     * Builds a new result instead of reusing one, so an error reported here carries no device
     * data, only the ERROR type and the exception.
     */
    private void returnErrorCallback(Callback<AssembleRedBearBeaconResult> callback, AssembleRedBearBeaconResult.BeaconException beaconException) {
        AssembleRedBearBeaconResult result = new AssembleRedBearBeaconResult();
        result.setProgressType(AssembleRedBearBeaconResult.ProgressType.ERROR.getValue());
        result.setBeaconException(beaconException);
        callback.callback(result);
    }

    /**
     * Wraps a numeric error code and message into a BeaconException and delegates to the overload
     * above.
     */
    private void returnErrorCallback(Callback<AssembleRedBearBeaconResult> callback, Integer errorCode, String message) {
        returnErrorCallback(callback, new AssembleRedBearBeaconResult.BeaconException(errorCode,message));
    }
}
