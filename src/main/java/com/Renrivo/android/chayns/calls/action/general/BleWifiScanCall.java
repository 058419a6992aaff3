/*
 * Starts or stops a Wi-Fi scan run through a Bluetooth LE setup device. With enabled true, the
 * scan callback may fire many times. Each BleResult becomes an access-point reply, and any other
 * value is cast to Integer and sent as a bare status reply. Both kinds go to the same page
 * callback. With enabled false the running scan is stopped and no reply is sent. ScanStatus lists
 * the numeric status codes 0 to 3.
 */
package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired;
import com.Renrivo.android.chayns.calls.data.BleAccessPoint;
import com.Renrivo.android.chayns.calls.data.BleResult;
import com.Renrivo.android.chayns.calls.data.Callback;

public class BleWifiScanCall extends BaseChaynsCall {

	@JSONRequired
	private boolean enabled;

	@JSONRequired
	private String callback;

	@JSONRequired
	private String setupKey;

	@Override
	public void call(final BaseCallsInterface requestHandler) {
		if (enabled) {
			requestHandler.getCallInterface().bleWifiScan(setupKey, new Callback<Object>() {
				@Override
				public void callback(final Object value) {
					// A BleResult carries a found access point. Any other value is expected to be
					// an Integer status such as those in ScanStatus.
					if (value instanceof BleResult) {
						injectJavascript(requestHandler, callback, new BleWifiScanCallResponse((BleResult) value));
					} else {
						injectJavascript(requestHandler, callback, new BleWifiScanStatusCallResponse((Integer) value));
					}
				}
			});
		} else {
			// Stopping uses neither setupKey nor callback.
			requestHandler.getCallInterface().stopBleWifiScan();
		}
	}

	public enum ScanStatus {
		SCANNING(0),
		FINISHED(1),
		SERVEROFF(2),
		NODEVICE(3);

		private int value;

		ScanStatus(final int value) {
			this.value = value;
		}

		public int getValue() {
			return this.value;
		}
	}
	
	public class BleWifiScanCallResponse {
		private BleAccessPoint accessPoint;

		private int wifiScanStatus;

		private String wlanMacAddress;

		/**
		 * wifiScanStatus holds the BleResult's result code and is sent together with the access
		 * point and its WLAN MAC address.
		 */
		public BleWifiScanCallResponse(final BleResult bleResult) {
			this.accessPoint = bleResult.getAccessPoint();
			this.wifiScanStatus = bleResult.getResult();
			this.wlanMacAddress = bleResult.getWlanMacAddress();
		}
	}

	/**
	 * A status-only reply, used when the scan reports progress without an access point.
	 */
	private class BleWifiScanStatusCallResponse {
		private int wifiScanStatus;

		public BleWifiScanStatusCallResponse(final int status) {
			this.wifiScanStatus = status;
		}
	}
}
