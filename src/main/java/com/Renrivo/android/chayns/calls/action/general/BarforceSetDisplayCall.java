/*
 * Passes a display request to the call interface and sends the result to a JavaScript callback.
 * The request can carry HTML or a base64 image, a color, a storage slot, clipping and brightness,
 * and the interface either stores the content in a slot or applies it directly. call() first sets
 * missing flags to false and drops an unusable clipping rectangle, then picks one of three
 * branches. Every outcome goes through one Callback, which injects the Result into the page only
 * when the callback name is long enough.
 */
package com.Renrivo.android.chayns.calls.action.general;

import android.graphics.Rect;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired;
import com.Renrivo.android.chayns.calls.data.All;
import com.Renrivo.android.chayns.calls.data.Callback;

public class BarforceSetDisplayCall extends BaseChaynsCall {

	public String html;
	public Boolean useJsCall;
	public Rect clipping;
	public Boolean applyToDisplay;
	public Integer storageIndex;
	/**
	 * Starts at 100 and is passed unchanged to both interface methods; no range check is done
	 * here.
	 */
	public int brightness = 100;
	public String identifier;
	public String base64Image;
	public String color;

	@JSONRequired public String callback;

	@Override public void call(final BaseCallsInterface requestHandler) {
		All callInterface = requestHandler.getCallInterface();
		Callback<Result> _callbackObject = new Callback<Result>() {
			@Override public void callback(Result resultObject) {
				if (callback == null) {
					return;
				}

				// Callback names of three characters or fewer are ignored, so no script is
				// injected for them.
				if (callback.length() <= 3) {
					return;
				}

				injectJavascript(requestHandler, callback, resultObject);
			}
		};
		// Empty strings count as absent: html "" with base64Image null gives hasContent false.
		boolean hasContent = (html != null && html.length() > 0) || (base64Image != null && base64Image.length() > 0);
		boolean hasColor = color != null;
		boolean hasIndex = storageIndex != null;
		// Null flags become false before they reach the interface, so the interface never receives
		// null for useJsCall or applyToDisplay.
		if (useJsCall == null) {
			useJsCall = false;
		}
		if (applyToDisplay == null) {
			applyToDisplay = false;
		}
		// A rectangle with non-positive right or bottom edge is discarded. For example, Rect(0, 0,
		// 0, 50) has right 0, so clipping becomes null and no clipping is passed.
		if ((clipping != null && (clipping.right <= 0 || clipping.bottom <= 0))) {
			clipping = null;
		}
		// Storing needs content and an index and no color. With none of the three, an error Result
		// (-1) goes straight to the callback and the interface is not called. Every other mix goes
		// to applyDisplay: html plus storageIndex 2 plus color "#fff" is applied, not stored.
		if (hasContent && hasIndex && !hasColor) {
			callInterface.setDisplayStorage(storageIndex, identifier, html, useJsCall, base64Image, applyToDisplay, clipping, brightness, _callbackObject);
		} else if (!hasContent && !hasIndex && !hasColor) {
			_callbackObject.callback(new Result(-1, null, new Result.SetDisplayError("Content, index or color is required", -1)));
		} else {
			callInterface.applyDisplay(storageIndex, html, useJsCall, base64Image, clipping, color, brightness, _callbackObject);
		}
	}

	/**
	 * Each constructor sets only its own fields, so fields it does not take (error or
	 * progressStatus) stay null.
	 */
	public static class Result {
		public Integer status;
		public String message;
		public SetDisplayError error;
		public Integer progressStatus;

		public Result(Integer status, String message, SetDisplayError error) {
			this.status = status;
			this.message = message;
			this.error = error;
		}

		public Result(Integer status, String message, Integer progressStatus) {
			this.status = status;
			this.message = message;
			this.progressStatus = progressStatus;
		}

		public Result(Integer status, String message) {
			this.status = status;
			this.message = message;
		}

		public Result(Integer status, String message, SetDisplayError error, Integer progressStatus) {
			this.status = status;
			this.message = message;
			this.error = error;
			this.progressStatus = progressStatus;
		}

		public static class SetDisplayError {
			public String message;
			public int errorCode;

			public SetDisplayError(String message, int errorCode) {
				this.message = message;
				this.errorCode = errorCode;
			}
		}
	}
}
