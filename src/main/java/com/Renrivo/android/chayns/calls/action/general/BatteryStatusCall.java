/*
 * Reports the device battery state to a JavaScript callback. call() registers for later battery
 * updates and then injects the current BatteryInfo right away, so the page gets a value at once
 * and again on each update. Nothing happens when callback is null.
 */
package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired;
import com.Renrivo.android.chayns.calls.data.All;
import com.Renrivo.android.chayns.calls.data.Callback;

public class BatteryStatusCall extends BaseChaynsCall {
	@JSONRequired private String callback;

	@Override public void call(final BaseCallsInterface requestHandler) {
		if (callback != null) {
			All callInterface = requestHandler.getCallInterface();
			// Registration comes before the first injection. Each BatteryInfo the interface passes
			// later goes to the same callback name.
			callInterface.registerBatteryStatus(new Callback<BatteryInfo>() {
				@Override public void callback(BatteryInfo result) {
					injectJavascript(requestHandler, callback, result);
				}
			});
			injectJavascript(requestHandler, callback, callInterface.getBatteryInfo());
		}
	}

	public static class BatteryInfo {
		private enum PlugType {
			USB,
			AC,
			WIRELESS,
			NONE
		}
		private PlugType plugType;
		private float voltage;
		private float temperature;
		private int level;
		private int scale;
		private boolean chargingEnabled;
		private float current;
		private String status;

		/**
		 * plugType is matched without regard to case ("usb" gives USB), and any other string gives
		 * NONE. A null plugType throws NullPointerException at the first equalsIgnoreCase.
		 */
		public BatteryInfo(String plugType, float voltage, float temperature, int level, int scale, boolean chargingEnabled, float current, String batteryStatus) {
			if(plugType.equalsIgnoreCase("USB")) {
				this.plugType = PlugType.USB;
			} else if(plugType.equalsIgnoreCase("AC")) {
				this.plugType = PlugType.AC;
			} else if(plugType.equalsIgnoreCase("WIRELESS")) {
				this.plugType = PlugType.WIRELESS;
			} else {
				this.plugType = PlugType.NONE;
			}
			this.voltage = voltage;
			this.temperature = temperature;
			this.level = level;
			this.scale = scale;
			this.chargingEnabled = chargingEnabled;
			this.current = current;
			this.status = batteryStatus;
		}
		
		/**
		 * Returns this same instance, not a copy.
		 */
		public BatteryInfo getBatteryInfo() {
			return this;
		}
	}
}
