package com.Renrivo.android.chayns.calls.factories;

import com.Renrivo.android.chayns.calls.action.general.GetCompassDataCall;
import com.Renrivo.android.chayns.calls.data.Callback;

/**
 * This interface represents every call that works with the compass
 */
public interface CompassFactory {

	/**
	 * This function enables the compass of the device
	 *
	 * @param enabled  whether the compass should be enabled or not
	 * @param interval the interval in milliseconds the compass will notify
	 * @param callback the callback with the turned degree amount when the user turns the device
	 */
	void getCompassData(boolean enabled, int interval, Callback<GetCompassDataCall.CompassData> callback);
}
