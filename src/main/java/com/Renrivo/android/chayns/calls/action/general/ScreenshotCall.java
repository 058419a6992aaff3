/*
 * Takes a screenshot through the call interface, optionally saving it to the gallery, and passes
 * the Result straight to the page's callback. Result carries an overall status, a separate save
 * status and the image as a Base64 string, with the four status codes declared as public static
 * ints.
 */
package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired;
import com.Renrivo.android.chayns.calls.data.Callback;

public class ScreenshotCall extends BaseChaynsCall {

	// --------------- CLASS FIELDS -----------------------------------------------------------------
	@JSONRequired
	private boolean saveInGallery;
	@JSONRequired
	private String callback;
	// --------------- OVERRIDDEN FUNCTIONS ---------------------------------------------------------

	@Override
	public void call(final BaseCallsInterface bci) {
		// Unlike most calls here there is no null check on the callback; the Result the interface
		// produces is forwarded without change.
		bci.getCallInterface().screenshot(this.saveInGallery, new Callback<Result>() {
			@Override
			public void callback(Result value) {
				injectJavascript(bci, ScreenshotCall.this.callback, value);
			}
		});
	}

	// --------------- INTERNAL CLASSES -------------------------------------------------------------

	public static class Result {

		// --------------- CLASS STATIC -------------------------------------------------------
		public static int STATUS_FAILED        = 0;
		public static int STATUS_OK            = 1;
		public static int STATUS_NOT_EXECUTED  = 2;
		public static int STATUS_NO_PERMISSION = 3;
		// --------------- CLASS FIELDS -------------------------------------------------------
		private int    status;
		private String imageBase64;
		private int   saveStatus;
		// --------------- CONSTRUCTORS -------------------------------------------------------

		public Result(int status, int saveStatus, String imageBase64) {
			// The argument order is status, saveStatus, image, which differs from the field order,
			// so callers must pass the save status second.
			this.status = status;
			this.imageBase64 = imageBase64;
			this.saveStatus = saveStatus;
		}
		// --------------- PUBLIC METHODS -----------------------------------------------------

		public int getStatus() {
			return this.status;
		}

		public String getImageBase64() {
			return this.imageBase64;
		}

		public int getSaveStatus() {
			return this.saveStatus;
		}
	}
}
