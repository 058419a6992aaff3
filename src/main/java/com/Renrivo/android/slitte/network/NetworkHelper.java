package com.Renrivo.android.slitte.network;

import android.content.Context;

import com.Renrivo.android.slitte.manager.LoginManager;
import com.renrivo.utilities.logger.Log;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class NetworkHelper {

    private static final String TAG = NetworkHelper.class.getSimpleName();

    public static int POST(String url, String json, Context context) {
        return POST(url, json, context, false);
    }

    /**
     * Posts json to url (blocking).
     * @param withAuthorization sends the user's token as bearer
     * @return the HTTP status code, -1 if the server could not be reached
     */
    public static int POST(String url, String json, Context context, boolean withAuthorization) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            if (withAuthorization) {
                connection.setRequestProperty("Authorization", "Bearer " + LoginManager.Companion.getInstance().getWebToken());
            }
            try (OutputStream out = connection.getOutputStream()) {
                // A null json throws here and ends as -1.
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
            // Error status codes are returned, not thrown. Only exceptions give -1.
            return connection.getResponseCode();
        } catch (Exception e) {
            Log.w(TAG, e, "POST " + url);
            return -1;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
