/*
 * Collects log entries from anywhere in the app and periodically posts them as JSON to a
 * configured endpoint. Callers add entries through the static add methods, which write to Logcat
 * and append to a pending list under a shared lock. A repeating runnable started by onStartCommand
 * moves pending entries into the send list, trims it to the newest entries and posts it with
 * Volley. The send list is only cleared after a successful response, so entries that fail to send
 * go out again on the next cycle.
 */
package com.Renrivo.labs.blescanner.log;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.Renrivo.labs.blescanner.BleServiceInterface;
import com.Renrivo.labs.blescanner.Util;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class LogService extends Service {

    private static final String TAG = LogService.class.getSimpleName();
    /**
     * Until this is set, addLog discards entries and sendLogsToServer does nothing.
     */
    private static LogServiceConfig logConfig;
    /**
     * Holds entries waiting for upload; it is replaced with a trimmed copy when it grows too
     * large, so code must not keep a reference to it across cycles.
     */
    private static List<LogObject> logObjList = new ArrayList<>();
    /**
     * Guards tmplogList, logObjList, clearList and the lazy creation of requestQueue.
     */
    private static final Object syncLogObj = new Object();
    /**
     * Receives new entries from any thread until the next merge moves them into logObjList.
     */
    private static final List<LogObject> tmplogList = new ArrayList<>();
    private static final Gson gson = new Gson();
    /**
     * Set by a successful response and acted on at the start of the next merge, which empties
     * logObjList before adding new entries.
     */
    private static boolean clearList = false;
    /**
     * Created on first send and reused afterwards.
     */
    private static RequestQueue requestQueue;

    /**
     * Bound to the Looper of the thread that constructs this service, so the posted runnable runs
     * there rather than on the thread started below.
     */
    private Handler handler = new Handler();
    /**
     * Cleared in onDestroy; the runnable checks it on its next run and stops rescheduling.
     */
    private boolean doExecute = true;

    public static void setLogConfig(LogServiceConfig config) {
        logConfig = config;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        addInfoToLogs(TAG, "Invoke onStartCommand()");
        // The thread only posts the first run at delay 0; all later runs are rescheduled by the
        // runnable itself through the handler.
        new Thread() {
            @Override
            public void run() {
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        if(!doExecute) {
                            handler.removeCallbacks(this);
                            return;
                        }
                        mergeTempLogListAndSendLogs();
                        // Reschedules itself using the configured interval, or 10 seconds when no
                        // config is set.
                        handler.postDelayed(this, logConfig != null ? logConfig.getLoggingIntervalMs() : 10000L);
                    }
                };
                handler.postDelayed(runnable, 0L);
            }
        }.start();
        // Asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    /**
     * Merges pending entries into the send list, trims it to the newest entries and sends it if
     * anything is there. Any exception is swallowed so the repeating runnable keeps running.
     */
    private static void mergeTempLogListAndSendLogs() {
        try {
            int tmpLogListSize;
            int logListSize;
            synchronized (syncLogObj) {
                // Empties the list only after the previous send was confirmed, so a failed send
                // leaves its entries in place to be resent.
                if (clearList){
                    logObjList.clear();
                    clearList = false;
                }

                // The size is captured under the lock so that the later clear removes exactly the
                // entries just copied.
                tmpLogListSize = tmplogList.size();
                if(tmpLogListSize > 0)
                    logObjList.addAll(tmplogList);

                logListSize = logObjList.size();
                // keep only the newest entries up to the configured queue size
                if (logListSize >= (logConfig != null ? logConfig.getMaxSizeLogQueue() : 100)) {
                    // With a limit of 100 and 130 entries, this keeps subList(30, 130), the 100
                    // newest; at exactly 100 it copies all of them unchanged.
                    logObjList = new ArrayList<>(logObjList.subList(logListSize - (logConfig != null ? logConfig.getMaxSizeLogQueue() : 100), logListSize));
                }

                if (tmpLogListSize > 0) {
                    tmplogList.clear();
                }
            }
            // Uses the size before trimming, so an empty list skips the request.
            if (logListSize > 0) {
                sendLogsToServer();
            }
        } catch (Exception ignore) {}
    }

    @Override
    public void onDestroy() {
        doExecute = false;
        addWarningToLogs(TAG, "LogService destroyed");
        super.onDestroy();
    }

    /**
     * Posts the whole send list to the endpoint and marks it for clearing on success. The error
     * listener does nothing, so on failure the list stays and is sent again next cycle.
     */
    private static void sendLogsToServer() {
        if (logConfig == null) return;
        try {
            RequestQueue queue;
            synchronized (syncLogObj) {
                // Needs the application context from BleServiceInterface to be available by the
                // first send.
                if (requestQueue == null) requestQueue = Volley.newRequestQueue(BleServiceInterface.getContext());
                queue = requestQueue;
            }
            JSONObject obj = new JSONObject();
            // The list is serialized by Gson into a string and stored under "logList", so the body
            // carries a JSON string rather than a nested array.
            obj.put("logList", gson.toJson(logObjList));
            JsonObjectRequest putRequest = new JsonObjectRequest(Request.Method.POST, logConfig.getLogEndpoint(), obj,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            synchronized (syncLogObj) {
                                clearList = true;
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                        }
                    }
            );
            // The request timeout comes from the config; retries and backoff use Volley's
            // defaults.
            putRequest.setRetryPolicy(new DefaultRetryPolicy(logConfig != null ? logConfig.getSendTimeoutMs() : 100,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            queue.add(putRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Severity 1; the entry also goes to Logcat even when no config is set, since addLog only
     * drops the queued copy.
     */
    public static void addInfoToLogs(String tag, String msg) {
        LogObject logObj = new LogObject(tag, msg, null, 1);
        logObj.setDeviceId(Util.getMacAddr());
        Log.i(tag, msg);
        addLog(logObj);
    }

    /**
     * Severity 2, written to Logcat as a warning.
     */
    public static void addWarningToLogs(String tag, String msg) {
        LogObject logObj = new LogObject(tag, msg, null, 2);
        logObj.setDeviceId(Util.getMacAddr());
        Log.w(tag, msg);
        addLog(logObj);
    }

    /**
     * Severity 3; Logcat shows the message and error text joined by a comma.
     */
    public static void addErrorToLogs(String tag, String msg, String errMsg) {
        LogObject logObj = new LogObject(tag, msg, errMsg, 3);
        logObj.setDeviceId(Util.getMacAddr());
        Log.e(tag, msg + ", " + errMsg);
        addLog(logObj);
    }

    /**
     * Severity 3 without Logcat output; merges and starts the send on the caller's thread instead
     * of waiting for the next scheduled cycle.
     */
    public static void addErrorToLogsInstantSend(String tag, String msg, String errMsg) {
        LogObject logObj = new LogObject(tag, msg, errMsg, 3);
        logObj.setDeviceId(Util.getMacAddr());
        addLog(logObj);
        mergeTempLogListAndSendLogs();
    }

    /**
     * Prefixes the message with the app version as "v<versionName>, ", using an empty message when
     * it is null, then queues the entry under the lock. Failures while building the prefix drop
     * the entry silently.
     */
    private static void addLog(LogObject logObj) {
        if (logConfig == null) return;
        try {
            if(logObj.getMsg() == null) logObj.setMsg("");
            logObj.setMsg("v" + Util.getPackageVersionName() + ", " + logObj.getMsg());
            synchronized (syncLogObj) {
                tmplogList.add(logObj);
            }
        } catch (Exception ignore) {}
    }
}
