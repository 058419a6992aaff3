package com.Renrivo.android.chayns.calls.factories;

import android.graphics.Rect;

import com.Renrivo.android.chayns.calls.action.general.BarforcePrintCall;
import com.Renrivo.android.chayns.calls.action.general.BarforcePrintStatusCall;
import com.Renrivo.android.chayns.calls.action.general.BarforceSetDisplayCall;
import com.Renrivo.android.chayns.calls.data.Callback;

import java.util.Map;

/**
 * This interface represents every call that works with printers and displays
 */
public interface BarforceFactory {


	/**
	 * This call will add a print job to the queue based on the provided object
	 *
	 * @param printJob the print job object that contains all information for the print job
	 *                 For further information please check {@link BarforcePrintCall.BarforcePrintJob}
	 * @param callback the callback that is called after adding the print job (will contain the uuid)
	 */
	void addPrintJob(BarforcePrintCall.BarforcePrintJob printJob, Callback<BarforcePrintCall.PrintJobResult> callback);

	/**
	 * This call will get the status of the finished/failed print job
	 *
	 * @param callback the callback for the print job information
	 */
	void getPrintStatus(Callback<BarforcePrintStatusCall.PrintStatusResult> callback);

	/**
	 * This call shows the text on the display directly
	 *
	 * @param storageIndex the index of the display storage slot whose content should be shown
	 * @param html      the HTML content which should be shown on the display
	 * @param useJsCall whether the content should be set via a JavaScript call
	 * @param base64Image the base64 encoded image which should be shown on the display
	 * @param clipping  the area of the display which should be overwritten (optional)
	 * @param color     the color which should be shown on the display
	 * @param brightness the brightness of the display in percent (default 100)
	 * @param callback  the callback with the response of the display initialization
	 */
	void applyDisplay(Integer storageIndex, String html, boolean useJsCall, String base64Image, Rect clipping, String color, int brightness, Callback<BarforceSetDisplayCall.Result> callback);

	/**
	 * This call stores information to the display storage
	 *
	 * @param storageIndex the index of the display storage slot the content is stored in
	 * @param identifier the identifier stored together with the content
	 * @param html      the HTML content which should be stored
	 * @param useJsCall whether the content should be set via a JavaScript call
	 * @param base64Image the base64 encoded image which should be stored
	 * @param applyToDisplay whether the stored content should also be shown on the display directly
	 * @param clipping  the area of the display which should be overwritten (optional)
	 * @param brightness the brightness of the display in percent (default 100)
	 * @param callback  the callback with the response of the request
	 */
	void setDisplayStorage(int storageIndex, String identifier, String html, boolean useJsCall, String base64Image, boolean applyToDisplay, Rect clipping, int brightness, Callback<BarforceSetDisplayCall.Result> callback);

	/**
	 * This call returns all user data which is stored on the display storage
	 *
	 * @param callback the callback with the response of the request
	 */
	void getDisplayStorageInfo(Callback<Map<String, Object>> callback);

}
