/*
 * Settings object for the lock module; it adds nothing of its own and passes the app id and key to
 * DeviceAppSettings.
 */
package com.renrivo.labs.vianslock;

import com.renrivo.labs.deviceControlLibrary.DeviceAppSettings;
import com.renrivo.labs.deviceControlLibrary.Util.BaseUtil;

public class ViansLockAppSettings extends DeviceAppSettings {
	private static final String TAG = BaseUtil.createTag(ViansLockAppSettings.class);

	public ViansLockAppSettings(int appId, String appKey) {
		super(appId, appKey);
	}

}
