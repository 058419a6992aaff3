/*
 * Extends the shared app settings with an iWeech user id that is supplied at construction and can
 * be replaced later through its setter.
 */
package com.renrivo.labs.iweechlibrary;

import com.renrivo.labs.deviceControlLibrary.DeviceAppSettings;
import com.renrivo.labs.deviceControlLibrary.Util.BaseUtil;

/**
 * Settings class for the iWeechLibrary
 */
public class IWeechAppSettings extends DeviceAppSettings {
    private static final String TAG = BaseUtil.createTag(IWeechAppSettings.class);

    /**
     * Not final and may be null; the constructor stores whatever is passed without checking it.
     */
    private String iWeechUserId;

    public IWeechAppSettings(final int appId, final String appName, final String iWeechUserId){
        super(appId, appName);
        this.iWeechUserId = iWeechUserId;
    }

    public String getiWeechUserId() {
        return iWeechUserId;
    }

    public void setiWeechUserId(String iWeechUserId) {
        this.iWeechUserId = iWeechUserId;
    }
}
