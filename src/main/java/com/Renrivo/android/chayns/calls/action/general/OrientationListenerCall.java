/*
 * Starts an orientation listener on the host with the given interval and ongoing flag, and injects
 * every OrientationInfo the host reports under the callback name. OrientationInfo carries the
 * device orientation and the screen orientation as Orientation's numeric codes, plus a Gyroscope
 * reading.
 */
package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired;
import com.Renrivo.android.chayns.calls.data.Callback;
import com.Renrivo.android.chayns.calls.data.Gyroscope;

/**
 * Enable or disable orientation change listener
 */
public class OrientationListenerCall extends BaseChaynsCall {

	@JSONRequired
	private String callback;
	private boolean ongoing;
	private int     interval;

	public enum Orientation {
		/**
		 * Codes start at 1, not 0: PORTRAIT is 1 and REVERSE_LANDSCAPE is 4.
		 */
		PORTRAIT(1), LANDSCAPE(2), REVERSE_PORTRAIT(3), REVERSE_LANDSCAPE(4);

		private int value;

		Orientation(final int value) {
			this.value = value;
		}

		public int getValue() {
			return this.value;
		}
	}

	public static class OrientationInfo {
		private int         orientation;
		private int         screenOrientation;
		Gyroscope gyroscope;

		/**
		 * Both orientations must be non-null, because getValue is called on each; the gyroscope is
		 * stored as given.
		 */
		public OrientationInfo(final Gyroscope gyroscope, Orientation orientation, Orientation screenOrientation) {
			this.gyroscope = gyroscope;
			this.orientation = orientation.getValue();
			this.screenOrientation = screenOrientation.getValue();
		}
	}

	@Override
	public void call(final BaseCallsInterface _requestHandler) {
		// No listener is started without a callback name.
		if (callback != null) {
			_requestHandler.getCallInterface().orientationListener(interval, ongoing, new Callback<OrientationInfo>() {
				@Override
				public void callback(OrientationInfo result) {
					injectJavascript(_requestHandler, callback, result);
				}
			});
		}
	}
}
