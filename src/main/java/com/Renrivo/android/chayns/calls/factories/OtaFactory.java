package com.Renrivo.android.chayns.calls.factories;

import com.Renrivo.android.chayns.calls.action.general.OtaRequestPermissionsCall;
import com.Renrivo.android.chayns.calls.action.general.OtaSendCommandCall;
import com.Renrivo.android.chayns.calls.data.Callback;

/**
 * This interface represents every call that works with over the air ble devices
 */
public interface OtaFactory {

	/**
	 * This call sets the server time
	 * This is used to calculate the offset for the current time to make the time independend of the time zone
	 */
	void setOtaServerTime(Long serverTime);

	/**
	 * This call executes the given Ota command
	 *
	 * @param callback the callback with the result object which contains the executed state if the call was success and the executed command object from the backend
	 */
	public void executeOtaCommand(Integer commandId, OtaSendCommandCall.OtaVehicleBooking otaVehicleBooking, OtaSendCommandCall.OtaSettings otaSettings, Callback<OtaSendCommandCall.OtaCommandResult> callback);

	/**
	 * This call requests the given permission before all OTA ble commands
	 *
	 * @param callback   the callback with the enabled permissions
	 */
	public void onRequestOtaPermissions(Callback<OtaRequestPermissionsCall.RequestPermissionsResult> callback);
}
