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
	 * @param colorId   the id of the provided color assigned from the BarFlow backend
	 * @param animation the animation which should be used
	 * @param useSubId  whether to use the given sub guest id or the master guest id of the given colorId
	 * @param subText   the first line of the provided text
	 * @param clBarForcePreviews the area of the display which should be overwritten (optional - if not provided only the text of the layout will be updated)
	 * @param imagePath the path to an image file which should be loaded into the provided area (optional - if not provided only the text of the layout will be updated)
	 * @param duration  the time in minutes until the direct display is replaced with the text from the storage
	 * @param callback  the callback with the response of the display initialization
	 */
	void applyDisplay(Integer storageIndex, String html, boolean useJsCall, String base64Image, Rect clipping, String color, int brightness, Callback<BarforceSetDisplayCall.Result> callback);

	/**
	 * This call stores information to the display storage
	 *
	 * @param colorId   the id of the provided color assigned from the BarFlow backend
	 * @param dualId    the DualId assigned from the BarFlow backend for the given SubId
	 * @param subText   the first line of the provided text (will be set to empty if empty)
	 * @param useSubId  whether to use the given sub guest id or the master guest id of the given colorId
	 * @param image     the path to an image file which will converted from aspect fill to to aspect fit using gravity bottom (optional)
	 * @param overwrite whether the given text should be used in existing messages or just append the text
	 * @param crop      the crop of an image (optional)
	 * @param duration  the time in minutes until the text in the storage is replaced with the text from the request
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
