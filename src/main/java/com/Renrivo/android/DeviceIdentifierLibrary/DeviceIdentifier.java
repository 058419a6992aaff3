package com.Renrivo.android.DeviceIdentifierLibrary;

import android.content.Context;
import android.provider.Settings;

/**
 * The id of this device as the app reports it (the Android ID)
 */
public class DeviceIdentifier {

    /**
     * Returns the ANDROID_ID setting as is; null when the setting is absent.
     */
    public static String getDeviceIdentifier(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
