/*
 * Declares device-level calls: screen brightness, volume control, a logcat reader switch, device
 * state as both a callback registration and a direct getter, and an access state query.
 */
package com.Renrivo.android.chayns.calls.factories;

import com.Renrivo.android.chayns.calls.action.general.DeviceStateCall;
import com.Renrivo.android.chayns.calls.action.general.GetAccessStateCall;
import com.Renrivo.android.chayns.calls.data.Callback;

import java.util.HashMap;
import java.util.List;

/**
 * This interface represents every call that works with the device
 */
public interface DeviceFactory {

	void setScreenBrightness(int brightness);

	/**
	 * Volumes are keyed by String with Integer values, and the callback gets a map of the same
	 * types.
	 */
	void controlVolume(HashMap<String, Integer> volumes, Callback<HashMap<String, Integer>> callback);

	void logcatReader(boolean start);

	void registerDeviceState(Callback<DeviceStateCall.DeviceStateInfo> callback);

	DeviceStateCall.DeviceStateInfo getDeviceStateInfo();

	void getAccessState(List<String> accessStates, Callback<GetAccessStateCall.AccessStateResult> callback);
}
