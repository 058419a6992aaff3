/*
 * Picks the debug or release API URL string resource and formats appName and appVersion into it
 * through the format arguments of Context.getString.
 */
package com.Renrivo.android.chayns.api.network;

import android.content.Context;

import com.Renrivo.android.chayns.api.R;

public class ServerURL {

    public static String getAPIURL(Context context, String appName, int appVersion, boolean debug) {
        // When true, the debug resource is used. Both branches pass the same two arguments.
        if (debug) {
            return context.getString(R.string.chayns_api_URL_DEBUG, appName, appVersion);
        } else {
            return context.getString(R.string.chayns_api_URL, appName, appVersion);
        }
    }
}
