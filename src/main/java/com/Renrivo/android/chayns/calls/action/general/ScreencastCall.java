/*
 * Starts or stops screen recording through the call interface and relays each status Result it
 * reports to the page's callback. The gallery and microphone flags, the upload URL and the form
 * field name are passed straight through. Result converts its Status enum to a plain int so the
 * page receives a number, and it leaves error and the upload responses null when they are not
 * supplied.
 */
package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired;
import com.Renrivo.android.chayns.calls.data.Callback;
import com.google.gson.JsonObject;

import java.util.ArrayList;

/**
 * Does no checks of its own, so even a null callback or upload URL reaches screencast unchanged.
 */
public class ScreencastCall extends BaseChaynsCall {

	// --------------- CLASS FIELDS -----------------------------------------------------------------
	@JSONRequired
	private boolean recording;
	private boolean saveInGallery;
	@JSONRequired
	private String  callback;
	private boolean microphoneEnabled;
	@JSONRequired
	private String  uploadUrl;
	private String  formParameterName;
	// --------------- OVERRIDDEN FUNCTIONS ---------------------------------------------------------

	@Override
	public void call(final BaseCallsInterface bci) {
		// The callback is the first argument here, ahead of the flags, unlike screenshot which
		// takes it last.
		bci.getCallInterface().screencast(
				new Callback<Result>() {
					@Override
					public void callback(Result result) {
						injectJavascript(bci, ScreencastCall.this.callback, result);
					}
				}, this.recording, this.saveInGallery,
				this.microphoneEnabled, this.uploadUrl, this.formParameterName
		);
	}

	// --------------- INTERNAL CLASSES -------------------------------------------------------------

	public static class Result {

		// --------------- CLASS FIELDS -------------------------------------------------------
		private int                    status;
		private String                 error            = null;
		private ArrayList<JsonObject> uploadResponse = null;
		// --------------- CONSTRUCTOR --------------------------------------------------------

		public Result(Status status) {
			// Stores getNumVal, so Status.UPLOADED_SUCCESSFULLY becomes 8 and the enum itself
			// never reaches the page.
			this.status = status.getNumVal();
		}

		public Result(Status status, String error) {
			this.status = status.getNumVal();
			this.error = error;
		}

		public Result(Status status, String error, ArrayList<JsonObject> uploadResponse) {
			this.status = status.getNumVal();
			this.error = error;
			this.uploadResponse = uploadResponse;
		}
		// --------------- PUBLIC METHODS -----------------------------------------------------

		public int getStatus() {
			return this.status;
		}

		public String getError() {
			return this.error;
		}

		public ArrayList<JsonObject> getUploadResponse() {
			return this.uploadResponse;
		}

		/**
		 * Numbers run from 0 to 11 in declaration order, so each value matches its ordinal.
		 */
		public enum Status {
			NOT_RECORDING(0),
			RECORDER_ALREADY_RUNNING(1),
			STARTED_RECORDING(2),
			FAILED_START_RECORDING(3),
			STOPPED_RECORDING(4),
			FAILED_STOPPED_RECORDING(5),
			VIDEO_SAVED_IN_GALLERY(6),
			FAILED_SAVED_VIDEO_IN_GALLERY(7),
			UPLOADED_SUCCESSFULLY(8),
			FAILED_UPLOADING(9),
			FAILED_GALLERY_ACCESS(10),
			FINISHED(11);

			private int numVal;

			private Status(int numVal) {
				this.numVal = numVal;
			}

			public int getNumVal() {
				return this.numVal;
			}
		}
	}
}
