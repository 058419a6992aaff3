package com.Renrivo.android.chayns.calls.factories;

import com.Renrivo.android.chayns.calls.action.general.RequestRatingDialogCall;
import com.Renrivo.android.chayns.calls.action.general.ShowDialogCall;
import com.Renrivo.android.chayns.calls.action.general.ShowFBFriendsSelectDialogCall;
import com.Renrivo.android.chayns.calls.action.general.ShowInputDialogCall;
import com.Renrivo.android.chayns.calls.action.general.ShowSelectDialogCall;
import com.Renrivo.android.chayns.calls.action.general.ShowSnackbarCall;
import com.Renrivo.android.chayns.calls.data.Callback;
import com.Renrivo.android.chayns.calls.data.SelectDialogListItem;
import com.google.gson.JsonObject;

import java.util.ArrayList;

/**
 * This interface represents every call that works with dialogs
 */
public interface DialogFactory {

	/**
	 * Hiding a dialog is a separate operation from closeDialog, which takes no arguments.
	 */
	void setDialogHidden(boolean hidden);

	void closeDialog();

	/**
	 * The dialog result is returned as a JsonObject through callbackFn. The dialog can be given
	 * both dialogUrl and dialogContent.
	 */
	void openDialogWebview(Callback<JsonObject> callbackFn, boolean showTappBar, boolean blur, boolean fixOrientation, String dialogUrl, Object dialogContent);

	/**
	 * keepOpened is passed in the same call as the result, so one call can deliver a result
	 * without the two being split.
	 */
	void closeDialogWebview(Object dialogResult, boolean keepOpened);

	/**
	 * This call shows a date selection dialog
	 */
	void showDateDialog(long selectedDate, long minDate, long maxDate, String title, String message, Callback<Long> callback, int minuteInterval);

	/**
	 * This call shows a time selection dialog
	 */
	void showTimeDialog(long selectedDate, long minDate, long maxDate, boolean is24HourView, String title, String message, Callback<Long> callback, int minuteInterval);

	/**
	 * This call shows a dialog to select facebook friends
	 */
	void showFBFriendsDialog(ShowDialogCall.Dialog dialog, ArrayList<String> presetFriends, Callback<ShowFBFriendsSelectDialogCall.ShowFBFriendsSelectDialogCallResponse> fbFriendsDialogCallback);

	/**
	 * This call shows a dialog
	 */
	void showDialog(ShowDialogCall.Dialog dialog, Callback<ShowDialogCall.ButtonTypes> callback);

	/**
	 * This call shows an input dialog
	 */
	void showInputDialog(ShowDialogCall.Dialog dialog, Callback<ShowInputDialogCall.DialogInputResponse> inputDialogCallback);

	/**
	 * The list items are supplied separately from the dialog description, and the selection comes
	 * back through the response callback.
	 */
	void showSelectDialog(ShowDialogCall.Dialog dialog, ArrayList<SelectDialogListItem> listItemArray, Callback<ShowSelectDialogCall.ShowSelectDialogCallResponse> cb);


	/**
	 * This call requests the native rating dialog
	 */
	void requestRatingDialog(boolean force, Callback<RequestRatingDialogCall.RequestResult> callback);

	/**
	 * This call shows a snackbar
	 */
	void showSnackbar(String message, int messageColor, String icon, int iconColor, String action, int actionColor, int backgroundColor, boolean permanent, int duration, Callback<ShowSnackbarCall.Response> callback);
}
