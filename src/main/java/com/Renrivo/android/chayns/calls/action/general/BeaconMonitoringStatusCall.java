/*
 * Reports the beacon monitoring state to a JavaScript callback as a numeric status plus a text.
 * The checks run in a fixed order: OS level, Bluetooth availability, then configured beacons. The
 * first check that fails sets the result; if none fails, monitoring is reported as running.
 */
package com.Renrivo.android.chayns.calls.action.general;

import android.os.Build;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired;

/* Reports the beacon monitoring status; beacons need API 18 */
public class BeaconMonitoringStatusCall extends BaseChaynsCall {

	/**
	 * The ordinal of each constant is the status number sent to the page, so reordering changes
	 * what it receives. monitoringRunning is 0, noLocationBeacons 1, beaconsNotSupported 2 and
	 * monitoringNotStarted 5.
	 */
	private enum BeaconMonitoringError {
		monitoringRunning,
		noLocationBeacons,
		beaconsNotSupported,
		authorizationDenied,
		locationManager,
		monitoringNotStarted
	}

	@JSONRequired
	private String callback;

	private class BeaconMonitoringStatusCallResponse {
		private int status;
		private String statusDescription;

		public BeaconMonitoringStatusCallResponse(int status, String statusDescription) {
			this.status = status;
			this.statusDescription = statusDescription;
		}
	}

	@Override
	public void call(final BaseCallsInterface bci) {
		if (callback == null) {
			return;
		}

		BeaconMonitoringError bMonStatus = BeaconMonitoringError.monitoringRunning;
		String eMsg;
		// Below API level 18 the interface is not asked at all, and status 2 is sent.
		if (Build.VERSION.SDK_INT < 18) {
			bMonStatus = BeaconMonitoringError.beaconsNotSupported;
			eMsg = "System doesn't support beacons";
		} else if (!bci.getCallInterface().isBluetoothAvailable()) {
			bMonStatus = BeaconMonitoringError.monitoringNotStarted;
			eMsg = "Monitoring not started";
		} else if (!bci.getCallInterface().hasBeacons()) {
			bMonStatus = BeaconMonitoringError.noLocationBeacons;
			eMsg = "No beacons configured for location";
		} else {
			eMsg = "Monitoring running";
		}

		BeaconMonitoringStatusCallResponse response = new BeaconMonitoringStatusCallResponse(bMonStatus.ordinal(), eMsg);
		injectJavascript(bci, callback, response);
	}
}
