/*
 * Reads the location tracking state synchronously and injects it into the named JavaScript
 * callback.
 */
package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired;

public class GetLocationTrackingStateCall extends BaseChaynsCall {
	@JSONRequired
	private String callback;

	@Override
	public void call(final BaseCallsInterface bci) {
		// A null callback skips reading the state at all.
		if (callback != null) {
			LocationTrackingState trackingState = bci.getCallInterface().getLocationTrackingState();
			this.injectJavascript(bci, callback, trackingState);
		}
	}

	/**
	 * Pairs an active flag with timeRemaining, and both are set only through the constructor.
	 */
	public static class LocationTrackingState {
		private boolean active;
		private int timeRemaining;

		public LocationTrackingState(boolean active, int timeRemaining) {
			this.active = active;
			this.timeRemaining = timeRemaining;
		}
	}
}
