/*
 * Declares battery status access: callback registration plus a direct getter, both using
 * BatteryStatusCall.BatteryInfo.
 */
package com.Renrivo.android.chayns.calls.factories;

import com.Renrivo.android.chayns.calls.action.general.BatteryStatusCall;
import com.Renrivo.android.chayns.calls.data.Callback;

public interface BatteryFactory {
	void registerBatteryStatus(Callback<BatteryStatusCall.BatteryInfo> callback);

	BatteryStatusCall.BatteryInfo getBatteryInfo();
}
