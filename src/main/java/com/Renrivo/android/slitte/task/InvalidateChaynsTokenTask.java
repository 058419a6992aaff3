/*
 * Runs in the background: it posts each non-empty token passed to execute to a token-invalidation
 * endpoint, then ends the local session unless the app mode deactivates logout. When onlyFB is
 * false, it logs out the login session and, if force login is set, deletes the device push token.
 * A Facebook logout runs only when that SDK is initialized, followed by post-logout handling and
 * clearing of stored push data. Any exception in the logout steps is logged and swallowed, so the
 * task always returns null.
 */
package com.Renrivo.android.slitte.task;

import android.content.Context;
import android.os.AsyncTask;

import com.Renrivo.android.helpers.StaticMethods;
import com.Renrivo.android.sdk.login.facebook.NewFacebookManager;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.manager.FacebookSDKManager;
import com.Renrivo.android.slitte.manager.LoginManager;
import com.Renrivo.android.slitte.manager.MyChaynsPushManager;
import com.Renrivo.android.slitte.manager.SettingsManager;
import com.Renrivo.android.slitte.service.ChaynsFirebaseMessagingService;
import com.Renrivo.android.slitte.service.HuaweiMessageService;
import com.renrivo.utilities.logger.Log;
import com.renrivo.utilities.logger.LogData;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

public class InvalidateChaynsTokenTask extends AsyncTask<String, Void, Void> {
    private final String TAG = InvalidateChaynsTokenTask.class.getName();
    /**
     * Held weakly, so get() may return null once the context is collected; only the Facebook step
     * checks for that.
     */
    private final WeakReference<Context> activityReference;
    /**
     * When true, the session logout and push-token deletion are skipped, but the remaining logout
     * steps still run.
     */
    private final boolean onlyFB;

    public InvalidateChaynsTokenTask(Context context, boolean onlyFB) {
        activityReference = new WeakReference<>(context);
        this.onlyFB = onlyFB;
    }

    @Override
    protected Void doInBackground(String... paramses) {
        // A null varargs array returns before any logout step, not just before invalidation.
        if (paramses == null)
            return null;
        // Tokens are sent one after another; a failure on one is logged inside invalidateToken and
        // does not stop the rest.
        for (String param : paramses)
            invalidateToken(param);

        try {
            // With logout deactivated, tokens are still invalidated, but no session or push state
            // is touched.
            boolean deactivateLogout = SlitteApp.Companion.getAppModeSettings().isDeactivateLogout();
            if (!deactivateLogout) {
                if (!onlyFB) {
                    // requireNonNull throws when there is no session, and the outer catch then
                    // skips the Facebook logout, postLogout and push clearing.
                    Objects.requireNonNull(LoginManager.Companion.getInstance(activityReference.get()).getTobitSession()).logout();

                    try {
                        // The inner try keeps a push-token failure from aborting the logout steps
                        // that follow.
                        if (SettingsManager.getINSTANCE(activityReference.get()).isForceLogin()) {
                            // Firebase is preferred; the Huawei token is deleted only when Play
                            // services are missing and isChaynsApp holds.
                            if (SlitteApp.Companion.isGooglePlayServicesAvailable())
                                ChaynsFirebaseMessagingService.deleteToken();
                            else if ((HuaweiMessageService.isHuaweiServicesAvailable()) && SlitteApp.Companion.isChaynsApp()) {
                                HuaweiMessageService.deleteHuaweiToken();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (activityReference.get() != null && FacebookSDKManager.get(activityReference.get()).isInitialized()) {
                    NewFacebookManager.getINSTANCE().logout();
                }

                LoginManager.Companion.getInstance().postLogout();

                MyChaynsPushManager.getINSTANCE().clearChaynsPushDatas();
            }
        } catch (Exception e) {
            Log.e(TAG, e, "facebook_logout failed");
        }
        return null;
    }

    private void invalidateToken(String token) {
        if (token == null)
            return;
        if (token.isEmpty())
            return;
        OutputStream os;
        BufferedWriter writer;
        // The token is placed verbatim between quotes, so token abc gives {"token": "abc"}.
        String jsonData = "{\"token\": \"" + token + "\"}";
        HttpURLConnection conn;
        try {
            URL url = new URL("https://auth.chayns.net/v2/invalidtoken");

            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");

            os = new BufferedOutputStream(conn.getOutputStream());
            writer = new BufferedWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8));
            writer.write(jsonData);

            writer.flush();
            writer.close();
            os.close();

            conn.connect();

            // getResponseCode blocks until the server answers; the code is only logged, so any
            // status counts as done.
            int responseCode = conn.getResponseCode();

            Log.v(TAG, "Token invalidated", new LogData().add("custom_number", responseCode));
        } catch (Exception e) {
            // Only the token as returned by CutTokenSignature is logged, not the raw value.
            Log.e(TAG, e, "Failed to invalidate chayns-token", new LogData().add("token_data", StaticMethods.CutTokenSignature(token)));
        }
    }
}
