/*
 * Connects a device to a Wi-Fi network over Bluetooth LE. call passes the setup key, network name,
 * security value and the optional key, username and password to the call interface, then sends the
 * asynchronous result back to the page callback. Nothing happens when ssid is null. The reply is a
 * BleConnectWifiCallResponse, and WifiStatus lists numeric status codes.
 */
package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired;
import com.Renrivo.android.chayns.calls.data.BleAccessPoint;
import com.Renrivo.android.chayns.calls.data.BleResult;
import com.Renrivo.android.chayns.calls.data.Callback;

public class BleWifiConnectCall extends BaseChaynsCall {

	@JSONRequired
	private String setupKey;

	@JSONRequired
	private String callback;

	private String key;

	private String username;

	private String password;

	@JSONRequired
	private String ssid;

	private int security;

	@Override
	public void call(final BaseCallsInterface requestHandler) {
		// Without a network name there is nothing to connect to, so call returns silently and the
		// callback is never invoked.
		if (ssid != null) {
			requestHandler.getCallInterface().bleConnectWifi(setupKey, ssid, security, key, username, password, new Callback<BleConnectWifiCallResponse>() {
				@Override
				public void callback(BleConnectWifiCallResponse returnValue) {
					// The response object goes out as it is, and its status and accessPoint fields
					// form the reply.
					injectJavascript(requestHandler, callback, returnValue);
				}
			});
		}
	}

	/**
	 * The codes are explicit and not in declaration order (CONNECTED is 5, AUTHENTICATING is 3),
	 * so compare them with getValue and never with ordinal.
	 */
	public enum WifiStatus {
		SCANNING(1),
		CONNECTING(2),
		CONNECTED(5),
		AUTHENTICATING(3),
		OBTAINING_IPADDR(4),
		DISCONNECTED(8);

		private int value;

		WifiStatus(final int value) {
			this.value = value;
		}

		public int getValue() {
			return this.value;
		}
	}

	public static class BleConnectWifiCallResponse {
		private BleAccessPoint accessPoint;

		private Integer status;

		public BleConnectWifiCallResponse(final BleResult bleResult) {
			this.status = bleResult.getResult();
			this.accessPoint = bleResult.getAccessPoint();
		}
	}

}
