/*
 * Plug-specific settings type that passes the maximum connected-device count and company id
 * straight to DeviceAppSettings without adding any behaviour.
 */
package com.renrivo.labs.mokoplug;

import com.renrivo.labs.deviceControlLibrary.DeviceAppSettings;
import com.renrivo.labs.deviceControlLibrary.Util.BaseUtil;

public class MokoplugAppSettings extends DeviceAppSettings {
    private static final String TAG = BaseUtil.createTag(MokoplugAppSettings.class);

    public MokoplugAppSettings(int maxNumberOfConnectedDevices, String companyId) {
        super(maxNumberOfConnectedDevices, companyId);
    }
}
