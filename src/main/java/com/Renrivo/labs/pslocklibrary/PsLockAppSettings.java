/*
 * Connection settings for the PsLock module that add nothing to DeviceAppSettings; both
 * constructors pass straight through, the second with a timeout in milliseconds and a MAC address.
 */
package com.renrivo.labs.pslocklibrary;

import com.renrivo.labs.deviceControlLibrary.DeviceAppSettings;
import com.renrivo.labs.deviceControlLibrary.Util.BaseUtil;

public class PsLockAppSettings extends DeviceAppSettings {
    private static final String TAG = BaseUtil.createTag(PsLockAppSettings.class);

    public PsLockAppSettings() {
        super();
    }

    public PsLockAppSettings(int connectionTimeoutMs, String macAddress) {
        super(connectionTimeoutMs, macAddress);
    }
}
