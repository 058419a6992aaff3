/*
 * Gives the Omni module its own settings type, which only passes the app id and name to the shared
 * device settings.
 */
package com.renrivo.labs.omnilibrary;

import com.renrivo.labs.deviceControlLibrary.DeviceAppSettings;
import com.renrivo.labs.deviceControlLibrary.Util.BaseUtil;

public class OmniAppSettings extends DeviceAppSettings {
    private static final String TAG = BaseUtil.createTag(OmniAppSettings.class);

    public OmniAppSettings(int appId, String appName) {
        super(appId, appName);
    }
}
