package com.Renrivo.android.chayns.calls.factories;

import android.content.Intent;

import com.Renrivo.android.chayns.calls.action.general.AddToCacheCall;
import com.Renrivo.android.chayns.calls.action.general.FileUploadCall;
import com.Renrivo.android.chayns.calls.action.general.GetTappsCall;
import com.Renrivo.android.chayns.calls.action.general.PageChangeListenerCall;
import com.Renrivo.android.chayns.calls.action.general.RefreshDataCall;
import com.Renrivo.android.chayns.calls.action.general.TakeHiddenPictureCall;
import com.Renrivo.android.chayns.calls.action.general.UploadImageCall;
import com.Renrivo.android.chayns.calls.data.Callback;
import com.Renrivo.android.chayns.calls.data.GlobalInformation;
import com.Renrivo.android.chayns.calls.data.PushTokenInformation;
import com.Renrivo.android.chayns.calls.data.push.JsonPushEventModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * This interface represents every call that works with files, local data or file storage
 */
public interface DataFactory {


	/**
	 * Notifies the Android app that the user is using a chayns tapp
	 */
	void setIsChaynsTapp();

	/**
	 * This function updates the current chayns-id settings and refresh the map
	 * It is used on the /id screen. For all other cases use updateServerData
	 *
	 * @param areaID Id of the chayns-id area
	 */
	void updateChaynsIdArea(int areaID);

	/**
	 * This function updates the current chayns-id settings and refresh the map
	 * It is used insted of updateAccountData to change using the server. Does not affect the views using an AuthenticationCookie
	 *
	 * @param serverId the id of a server object from the backend
	 */
	void updateServerData(int serverId);

	/**
	 * This function updates the current chayns-id settings and refresh the map
	 * It is used on the /id screen to show all people and areas on the map. For all other cases you may need the updateServerData call
	 */

	void updateAccountData();

	/**
	 * Updates the current tapp with the given barcode data
	 *
	 * @param tappID data in the barcode that could be useful for the tapp
	 */
	void updateTapp(int tappID);

	/**
	 * Delete the barcode badge icons in the app and notifications
	 */
	void clearBadge();

	/**
	 * Creates a badge on the app with the given number
	 *
	 * @param number number to be shown on the badge
	 */
	void setBadge(int number);

	/**
	 * This function reloads the chayns-id data
	 *
	 * @param type the type of data (Places = 0, ChaynsIdServerId = 1)
	 * @param cb   the callback used to retrieve the requested data
	 */
	void refreshData(int type, Callback<RefreshDataCall.DATA_TYPE> cb);

	/**
	 * This function fetches all tapps for a specified server
	 *
	 * @param cb the callback with the server's tapps
	 */
	void getTappList(Callback<ArrayList<GetTappsCall.Tapp>> cb);

	/**
	 * This function opens a website containing a pdf file in an external Browser
	 *
	 * @param url                 URL to a website containing the pdf file
	 * @param fileName            the name of the pdf file
	 */
	void openPDF(String url, String fileName);

	/**
	 * This function enables a callback, which is triggered when the main navigation item is clicked
	 *
	 * @param active   Should the callback be active or inactive
	 * @param cb       Callback
	 * @param validTappIds Change types the listener should report
	 * @param validPageIds Change types to add to the reported ones
	 * @param disablePageScrollingPageIds Change types to remove from the reported ones
	 */
	void pageChangeListener(boolean active, ArrayList<Integer> validTappIds, ArrayList<Integer> validPageIds, ArrayList<Integer> disablePageScrollingPageIds, Callback<PageChangeListenerCall.PageChangeListenerResponse> cb);


	/**
	 * Reads and writes to the app cache share the same key and accessMode pair. A value written
	 * under one accessMode must be read back with a matching one.
	 */
	void getAppCache(String key, int accessMode, Callback<Object> cb);

	/**
	 * No callback is taken, so a write gives the caller no completion or failure signal.
	 */
	void setAppCache(String key, Object value, int accessMode, ArrayList<Integer> tappIds);

	/**
	 * The all flag is a boxed Boolean, so besides true and false it can also be null.
	 */
	void removeFromCache(List<String> uris, Boolean all, Callback<Integer> cb);

	/**
	 * Nothing is returned from here; progress of the queued jobs is reported through the callback
	 * set with setCacheProgressCallback.
	 */
	void addToCache(List<AddToCacheCall.CacheJobItem> cacheJobList);

	void setCacheProgressCallback(Callback<List<AddToCacheCall.CacheJobProgress>> progressCallback);

	void getCachedFiles(List<String> urls, Callback<List<String>> callback);

	/**
	 * The result maps each String key to its own map of header names to values, unlike
	 * getCachedFiles, which returns a flat list.
	 */
	void getCachedFilesWithHeaders(List<String> urls, Callback<Map<String, Map<String, String>>> callback);

	/**
	 * No callback is taken, so a failed download is not reported through this method.
	 */
	void downloadFile(String url, String mimeType, String fileName, boolean openFile);

	void uploadFile(String url, String fileType, Callback<FileUploadCall.Response> callback);

	void setLastUsedDavidServer(String server, Callback<String> callback);

	/**
	 * This function saves a setting with the given key and value
	 */
	void setSetting(String key, String value);

	/**
	 * startTime and endTime are int, so no value above 2147483647 can be passed.
	 */
	void saveEvent(String name, String location, String description, int startTime, int endTime);

	void getShareImagePath(String url, Callback<String> callback);

	/**
	 * The caller builds the chooser Intent itself, and this method only decides how it is
	 * presented.
	 */
	void shareContent(Intent chooserIntent, boolean showNative);

	/**
	 * This getter and the three below return synchronously rather than through a callback.
	 */
	ArrayList<String> getSharingApps();

	ArrayList<JsonPushEventModel> getLastPushNotifications();

	PushTokenInformation getPushInformation();

	GlobalInformation getGlobalInformation();

	void takeHiddenPicture(TakeHiddenPictureCall.FACING_TYPE camera, Callback<String> cb);

	/**
	 * The two picture-taking variants take the same options and differ only in the callback type,
	 * String here and Object below.
	 */
	void takePictureAndUpload(UploadImageCall.Options options, Callback<String> cb);

	void takePictureWithResponse(UploadImageCall.Options options, Callback<Object> cb);
}
