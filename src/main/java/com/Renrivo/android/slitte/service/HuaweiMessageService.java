/*
 * Provides placeholder messaging hooks: the version query returns -1, the availability check false
 * and getTokenString null, while the init, token and crash-collection methods do nothing; onBind
 * returns null, so the service cannot be bound.
 */
package com.Renrivo.android.slitte.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

@SuppressLint("Registered")
public class HuaweiMessageService extends Service
{

    public static int getHuaweiServicesVersionCode() {
        return -1;
    }

    public static boolean isHuaweiServicesAvailable() {
        return false;
    }

    public static void enableCrashCollection(final boolean userConsent) {
    }

    public static void enableInit() {
    }

    public static void getHuaweiToken() {
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    public static void deleteHuaweiToken() {
    }

    public static String getTokenString(Context context) {
        return null;
    }
}
