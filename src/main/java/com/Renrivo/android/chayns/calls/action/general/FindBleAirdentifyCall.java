/*
 * Starts or stops a Bluetooth LE search for nearby Airdentify devices through
 * startBlePersonSearch. It passes on the enable flag, the optional filter and the rationale text.
 * Each FindBleDevicesRetValue the interface reports is forwarded to the JavaScript callback.
 * Results come in one of two shapes: an error form built from BLE state flags, or a device list.
 * None of the fields are checked here, so whatever the request supplied, null included, is handed
 * on as it is.
 */
package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONOptionalRequired;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired;
import com.Renrivo.android.chayns.calls.data.BleError;
import com.Renrivo.android.chayns.calls.data.Callback;

import java.util.ArrayList;

/**
 * Diese Rufannahme sucht nach Devices vom type Airdentify in der Nähe
 */
public class FindBleAirdentifyCall extends BaseChaynsCall {

	@JSONRequired
	private Boolean enable;

	@JSONOptionalRequired
	private Integer filter;

	@JSONOptionalRequired
	private String rationaleMessage;

	@JSONOptionalRequired
	private String callback;

	/**
	 * Value holder for one found device, with all fields set only through the constructor.
	 */
	public static class AirdentifyDevice {
		private String id;
		private Integer found;
		private Integer strength;
		private Integer avgStrength;
		private Integer avgStrengthWeighted;
		private Integer type;
		private Integer proximity;
		private Integer os;
		private Float accuracy;

		public AirdentifyDevice(String id, Integer found, Integer strength, Integer avgStrength, Integer avgStrengthWeighted, Integer type, Integer proximity, Integer os, Float accuracy) {
			this.id = id;
			this.found = found;
			this.strength = strength;
			this.avgStrength = avgStrength;
			this.avgStrengthWeighted = avgStrengthWeighted;
			this.type = type;
			this.proximity = proximity;
			this.os = os;
			this.accuracy = accuracy;
		}
	}

	/**
	 * Each constructor leaves the other shape's fields null. The error form fills error, errorText
	 * and the two flag copies, while the list form fills only devices.
	 */
	public static class FindBleDevicesRetValue {

		private Boolean phoneRestartNeed = null;
		private Boolean activateBluetooth = null;
		private String errorText = null;

		public BleError error = null;
		public ArrayList<AirdentifyDevice> devices;

		/**
		 * bluetoothDisabled is kept here as activateBluetooth and is also passed into BleError
		 * together with the other three flags.
		 */
		public FindBleDevicesRetValue(Boolean bleSupported, Boolean bleEnabled, Boolean bluetoothDisabled, Boolean phoneRestartNeed, String errorText) {
			this.activateBluetooth = bluetoothDisabled;
			this.phoneRestartNeed = phoneRestartNeed;
			this.errorText = errorText;
			this.error = new BleError(bleSupported, bleEnabled, bluetoothDisabled, phoneRestartNeed ,errorText);

		}

		public FindBleDevicesRetValue(ArrayList<AirdentifyDevice> devices) {
			this.devices = devices;
		}
	}

	@Override
	public void call(final BaseCallsInterface bci) {
		bci.getCallInterface().startBlePersonSearch(enable, filter, new Callback<FindBleDevicesRetValue>() {
			@Override
			public void callback(FindBleDevicesRetValue value) {
				FindBleAirdentifyCall.this.injectJavascript(bci, callback, value);
			}
		},rationaleMessage);
	}
}
