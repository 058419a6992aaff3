/*
 * Starts the screen blinker with color, pattern, count and enabled flag. For each result the
 * interface delivers, it injects the page's callback with the enabled state and the touch
 * position; nothing happens without a callback name.
 */
package com.Renrivo.android.chayns.calls.action.general;

import android.graphics.Point;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired;
import com.Renrivo.android.chayns.calls.data.BlinkerTouchResult;
import com.Renrivo.android.chayns.calls.data.Callback;

import java.util.ArrayList;

/**
 * Calls for the screen flashlight. Callback is responded by results on the invocation including the location of
 * a touch on the display.
 */
public class ScreenBlinkerCall extends BaseChaynsCall {

	// --------------- CLASS FIELDS -----------------------------------------------------------------
	private String                 color;
	private ArrayList<Integer>     pattern;
	private int                    count;
	private boolean                enabled;
	@JSONRequired
	private String callback;
	// --------------- OVERRIDDEN FUNCTIONS ---------------------------------------------------------

	@Override
	public void call(final BaseCallsInterface bci) {
		// A null callback skips startScreenBlinker entirely, so the blinker is neither started nor
		// stopped.
		if (this.callback != null) {
			// The handler is typed Object, so the value must be a BlinkerTouchResult; any other
			// type makes the cast in the handler throw ClassCastException.
			bci.getCallInterface()
					.startScreenBlinker(this.enabled, this.pattern, this.count, this.color, new Callback<Object>() {
						@Override
						public void callback(Object value) {
							injectJavascript(
									bci, ScreenBlinkerCall.this.callback, new ScreenBlinkerCallResponse(
											(BlinkerTouchResult) value
									)
							);
						}
					});
		}
	}
	// --------------- INTERNAL CLASSES -------------------------------------------------------------

	private class ScreenBlinkerCallResponse {

		private boolean enabled;
		private Point   touchPoint;

		/**
		 * The result must not be null, since both fields are read from it directly.
		 */
		public ScreenBlinkerCallResponse(BlinkerTouchResult result) {
			this.enabled = result.isEnabled();
			this.touchPoint = result.getTouchPoint();
		}
	}
}
