/*
 * Carries out dialog requests from web content by opening native alert, input, select and friends
 * dialogs, date and time pickers, snackbars, a web-view dialog and an app-rating request on the
 * web view's activity. Each result is turned into the call library's response type and handed to
 * the caller's Callback. Four Dialog fields remember the native dialogs that are open. Each native
 * show method first calls closeDialog, and each result handler clears its own field after
 * answering, so closeDialog and setDialogHidden act only on dialogs still awaiting a result.
 * Button colors that a dialog does not define are passed on as Integer.MIN_VALUE.
 */
package com.Renrivo.android.slitte.web.call;

import android.app.Dialog;
import android.graphics.Color;
import android.view.View;

import com.Renrivo.android.chayns.calls.action.general.RequestRatingDialogCall;
import com.Renrivo.android.chayns.calls.action.general.RequestRatingDialogCall.RequestResult;
import com.Renrivo.android.chayns.calls.action.general.RequestRatingDialogCall.RequestStatusCodes;
import com.Renrivo.android.chayns.calls.action.general.ShowDialogCall;
import com.Renrivo.android.chayns.calls.action.general.ShowDialogCall.ButtonTypes;
import com.Renrivo.android.chayns.calls.action.general.ShowDialogCall.InputType;
import com.Renrivo.android.chayns.calls.action.general.ShowFBFriendsSelectDialogCall;
import com.Renrivo.android.chayns.calls.action.general.ShowFBFriendsSelectDialogCall.ShowFBFriendsSelectDialogCallResponse;
import com.Renrivo.android.chayns.calls.action.general.ShowInputDialogCall;
import com.Renrivo.android.chayns.calls.action.general.ShowSelectDialogCall;
import com.Renrivo.android.chayns.calls.action.general.ShowSelectDialogCall.ShowSelectDialogCallResponse;
import com.Renrivo.android.chayns.calls.action.general.ShowSnackbarCall;
import com.Renrivo.android.chayns.calls.data.Callback;
import com.Renrivo.android.chayns.calls.data.SelectDialogListItem;
import com.Renrivo.android.chayns.calls.factories.DialogFactory;
import com.Renrivo.android.slitte.BaseFragmentActivity;
import com.Renrivo.android.slitte.SlitteActivity;
import com.Renrivo.android.slitte.dialog.SlitteDatePicker;
import com.Renrivo.android.slitte.dialog.SlitteTimePicker;
import com.Renrivo.android.slitte.manager.AppReviewManager;
import com.Renrivo.android.slitte.manager.ChaynsDialogManager;
import com.Renrivo.android.slitte.manager.ChaynsDialogManager.DialogResponse;
import com.Renrivo.android.slitte.manager.SnackbarManager;
import com.Renrivo.android.slitte.utils.callbacks.IValueCallback;
import com.Renrivo.android.slitte.web.IChaynsWebView;
import com.Renrivo.android.slitte.web.WebDialog;
import com.Renrivo.android.slitte.widgets.dialogs.callbacks.SelectDialogCallback;
import com.Renrivo.android.slitte.widgets.dialogs.models.ChaynsSelectDialogListItem;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Iterator;

public class ChaynsDialogFactory implements DialogFactory {

    private static final String TAG = ChaynsDialogFactory.class.getName();
    /**
     * Each of these four fields holds the dialog its show method opened, until that dialog's
     * result handler runs or closeDialog cancels it.
     */
    private Dialog friends;
    private Dialog input;
    private Dialog select;
    private Dialog show;
    private IChaynsWebView webView;


    public ChaynsDialogFactory(IChaynsWebView iChaynsWebView) {
        this.webView = iChaynsWebView;
    }


    /**
     * Opens the time picker with the given bounds, title, message and minute interval, and hands
     * the picked value to callback unchanged.
     */
    public void showTimeDialog(long selectedDate, long minDate, long maxDate, boolean is24HourView, String title, String message, final Callback<Long> callback, int minuteInterval) {
        new SlitteTimePicker(this.webView.getActivity(), selectedDate, new IValueCallback<Long>() {
            public void callback(Long l) {
                callback.callback(l);
            }
        }, is24HourView, minDate, maxDate, title, message, minuteInterval);
    }


    /**
     * Opens the date picker with the selected, minimum and maximum dates and hands the picked
     * value to callback unchanged.
     */
    public void showDateDialog(long selectedDate, long minDate, long maxDate, String title, String message, final Callback<Long> callback, int minuteInterval) {
        new SlitteDatePicker(this.webView.getActivity(), selectedDate, new IValueCallback<Long>() {
            public void callback(Long l) {
                callback.callback(l);
            }
        }, minDate, maxDate, title, message);
    }


    /**
     * Hides or shows the shared web-view dialog first, then handles each native dialog that is
     * still held.
     */
    public void setDialogHidden(boolean hidden) {
        if (WebDialog.Companion.getInstance() != null) {
            if (hidden) {
                WebDialog.Companion.getInstance().setVisibility(View.INVISIBLE);
            } else {
                WebDialog.Companion.getInstance().setVisibility(View.VISIBLE);
            }
        }
        Dialog dialog = this.show;
        if (dialog != null) {
            // hide() runs only when hidden is true and the dialog is showing; in every other case
            // show() runs, so passing false brings a hidden dialog back. The same rule repeats for
            // the input, select and friends dialogs below.
            if (!dialog.isShowing() || !hidden) {
                this.show.show();
            } else {
                this.show.hide();
            }
        }
        Dialog dialog2 = this.input;
        if (dialog2 != null) {
            if (!dialog2.isShowing() || !hidden) {
                this.input.show();
            } else {
                this.input.hide();
            }
        }
        Dialog dialog3 = this.select;
        if (dialog3 != null) {
            if (!dialog3.isShowing() || !hidden) {
                this.select.show();
            } else {
                this.select.hide();
            }
        }
        Dialog dialog4 = this.friends;
        if (dialog4 != null) {
            if (!dialog4.isShowing() || !hidden) {
                this.friends.show();
            } else {
                this.friends.hide();
            }
        }
    }


    public void showDialog(final ShowDialogCall.Dialog dialog, final Callback<ButtonTypes> callback) {
        // Any open dialog is closed before the new one is created, so its pending result handler
        // is not left competing with this one.
        closeDialog();
        // For a button the dialog lacks, both its text color and background color are passed as
        // Integer.MIN_VALUE; the icons and close times are read for the positive and negative
        // buttons.
        this.show = ChaynsDialogManager.showDialog(this.webView.getActivity(), dialog.getTitle(), dialog.getMessage(), dialog.isCancelable(),
                dialog.getButtonText(ButtonTypes.POSITIVE),
                dialog.getButton(ButtonTypes.POSITIVE) != null ? dialog.getButton(ButtonTypes.POSITIVE).getTextColor() : Integer.MIN_VALUE,
                dialog.getButton(ButtonTypes.POSITIVE) != null ? dialog.getButton(ButtonTypes.POSITIVE).getBackgroundColor() : Integer.MIN_VALUE,
                dialog.getButtonIcon(ButtonTypes.POSITIVE),
                dialog.getButtonText(ButtonTypes.NEGATIVE),
                dialog.getButton(ButtonTypes.NEGATIVE) != null ? dialog.getButton(ButtonTypes.NEGATIVE).getTextColor() : Integer.MIN_VALUE,
                dialog.getButton(ButtonTypes.NEGATIVE) != null ? dialog.getButton(ButtonTypes.NEGATIVE).getBackgroundColor() : Integer.MIN_VALUE,
                dialog.getButtonIcon(ButtonTypes.NEGATIVE),
                dialog.getButtonCloseTime(ButtonTypes.POSITIVE),
                dialog.getButtonCloseTime(ButtonTypes.NEGATIVE),
                new IValueCallback<Integer>() {

                    public void callback(Integer num) {
                        ButtonTypes buttonTypes;

                        // Translates the manager's integer result: -1 gives CANCEL, 0 gives
                        // NEGATIVE, 1 gives POSITIVE, and any other number, such as 2, falls back
                        // to CANCEL.
                        switch (num.intValue()) {
                            case -1:
                                buttonTypes = ButtonTypes.CANCEL;
                                break;
                            case 0:
                                buttonTypes = ButtonTypes.NEGATIVE;
                                break;
                            case 1:
                                buttonTypes = ButtonTypes.POSITIVE;
                                break;
                            default:
                                buttonTypes = ButtonTypes.CANCEL;
                                break;
                        }
                        callback.callback(buttonTypes);
                        // The field is cleared only after the caller is answered, so a later
                        // closeDialog or setDialogHidden no longer touches this finished dialog.
                        ChaynsDialogFactory.this.show = null;
                    }
                }
        );
    }


    public void showFBFriendsDialog(final ShowDialogCall.Dialog dialog, ArrayList<String> presetFriends, final Callback<ShowFBFriendsSelectDialogCall.ShowFBFriendsSelectDialogCallResponse> callback) {
        closeDialog();
        // Uses the web view's Facebook callback manager and passes the multiselect flag, the
        // preset friends and the display-me flag along with the same button styling as showDialog.
        this.friends = ChaynsDialogManager.showFBFriendsDialog(this.webView.getActivity(), this.webView.getFacebookCallbackManager(), dialog.getTitle(), dialog.getMessage(), dialog.isCancelable(), dialog.getButtonText(ButtonTypes.POSITIVE), dialog.getButton(ButtonTypes.POSITIVE) != null ? dialog.getButton(ButtonTypes.POSITIVE).getTextColor() : Integer.MIN_VALUE, dialog.getButton(ButtonTypes.POSITIVE) != null ? dialog.getButton(ButtonTypes.POSITIVE).getBackgroundColor() : Integer.MIN_VALUE, dialog.getButtonIcon(ButtonTypes.POSITIVE), dialog.getButtonText(ButtonTypes.NEGATIVE), dialog.getButton(ButtonTypes.NEGATIVE) != null ? dialog.getButton(ButtonTypes.NEGATIVE).getTextColor() : Integer.MIN_VALUE, dialog.getButton(ButtonTypes.NEGATIVE) != null ? dialog.getButton(ButtonTypes.NEGATIVE).getBackgroundColor() : Integer.MIN_VALUE, dialog.getButtonIcon(ButtonTypes.NEGATIVE), dialog.isMultiselect(), presetFriends, dialog.isDisplayMe(), dialog.getButtonCloseTime(ButtonTypes.POSITIVE), dialog.getButtonCloseTime(ButtonTypes.NEGATIVE), new IValueCallback<SelectDialogCallback>() {

            public void callback(SelectDialogCallback selectDialogCallback) {
                ArrayList<SelectDialogListItem> arrayList;
                // A missing or empty selection is reported as null rather than an empty list; null
                // entries inside a selection are dropped, and the rest are wrapped as
                // MySelectListItem.
                if (selectDialogCallback != null && selectDialogCallback.getSelection() != null && selectDialogCallback.getSelection().size() > 0) {
                    arrayList = new ArrayList<>();
                    for (ChaynsSelectDialogListItem chaynsSelectDialogListItem : selectDialogCallback.getSelection()) {
                        if (chaynsSelectDialogListItem != null) {
                            arrayList.add(new MySelectListItem(chaynsSelectDialogListItem));
                        }
                    }
                } else {
                    arrayList = null;
                }
                // When the dialog returns no result object, the button type sent is 0.
                callback.callback(new ShowFBFriendsSelectDialogCallResponse(selectDialogCallback != null ? selectDialogCallback.getButtonType() : 0, arrayList));
                ChaynsDialogFactory.this.friends = null;
            }
        });
    }


    /**
     * Builds an Options object field by field and opens the input dialog only after every setting
     * is applied.
     */
    public void showInputDialog(final ShowDialogCall.Dialog dialog, final Callback<ShowInputDialogCall.DialogInputResponse> callback) {
        closeDialog();
        ChaynsDialogManager.Options options = new ChaynsDialogManager.Options();
        options.setCallback(new IValueCallback<DialogResponse>() {

            public void callback(DialogResponse dialogResponse) {
                // A null response from the dialog is passed on as a null result rather than an
                // empty input response.
                if (dialogResponse != null) {
                    callback.callback(new MyDialogInputResponse(dialogResponse));
                } else {
                    callback.callback(null);
                }
                ChaynsDialogFactory.this.input = null;
            }
        });
        options.setTitle(dialog.getTitle());
        options.setText(dialog.getText());
        options.setCancelable(dialog.isCancelable());
        options.setMessage(dialog.getMessage());
        options.setHintText(dialog.getPlaceholderText());
        options.setNegativeIcon(dialog.getButtonIcon(ButtonTypes.NEGATIVE));
        options.setPositiveIcon(dialog.getButtonIcon(ButtonTypes.POSITIVE));
        options.setPositiveCollapseTime(dialog.getButtonCloseTime(ButtonTypes.POSITIVE));
        options.setNegativeCollapseTime(dialog.getButtonCloseTime(ButtonTypes.NEGATIVE));
        options.setPositiveButtonTextColor(dialog.getButton(ButtonTypes.POSITIVE) != null ? dialog.getButton(ButtonTypes.POSITIVE).getTextColor() : Integer.MIN_VALUE);
        options.setPositiveButtonBackgroundColor(dialog.getButton(ButtonTypes.POSITIVE) != null ? dialog.getButton(ButtonTypes.POSITIVE).getBackgroundColor() : Integer.MIN_VALUE);
        options.setNegativeButtonTextColor(dialog.getButton(ButtonTypes.NEGATIVE) != null ? dialog.getButton(ButtonTypes.NEGATIVE).getTextColor() : Integer.MIN_VALUE);
        options.setNegativeButtonBackgroundColor(dialog.getButton(ButtonTypes.NEGATIVE) != null ? dialog.getButton(ButtonTypes.NEGATIVE).getBackgroundColor() : Integer.MIN_VALUE);
        // An unparseable color string makes Color.parseColor throw; the exception is logged and
        // the hint color keeps its default, and the text color below follows the same rule.
        if (dialog.getPlaceholderColor() != null) {
            try {
                options.setHintTextColor(Color.parseColor(dialog.getPlaceholderColor()));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (dialog.getTextColor() != null) {
            try {
                options.setInputTextColor(Color.parseColor(dialog.getTextColor()));
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
        // Only PASSWORD and NUMBER are copied into the options; any other input type leaves the
        // options' own default.
        if (dialog.getInputType() == InputType.PASSWORD) {
            options.setInputType(dialog.getInputType());
        } else if (dialog.getInputType() == InputType.NUMBER) {
            options.setInputType(dialog.getInputType());
        }
        options.setNegativeButtonText(dialog.getButtonText(ButtonTypes.NEGATIVE));
        options.setPositiveButtonText(dialog.getButtonText(ButtonTypes.POSITIVE));
        // The returned dialog is stored so that closeDialog and setDialogHidden can reach it until
        // its callback clears the field.
        this.input = ChaynsDialogManager.showInputDialog(this.webView.getActivity(), options);
    }


    public void showSelectDialog(final ShowDialogCall.Dialog dialog, ArrayList<SelectDialogListItem> arrayList, final Callback<ShowSelectDialogCallResponse> callback) {
        closeDialog();
        // Converts the call library's items into the dialog's own item type; a null or empty list
        // gives an empty list, not null.
        final ArrayList arrayList2 = new ArrayList();
        if (arrayList != null && arrayList.size() > 0) {
            Iterator<SelectDialogListItem> it = arrayList.iterator();
            while (it.hasNext()) {
                SelectDialogListItem next = it.next();
                arrayList2.add(new ChaynsSelectDialogListItem(next.getIconURL(), next.getIconColor(), next.getKey(), next.getValue(), next.isSelected()));
            }
        }
        // Creation is posted to the UI thread, so the select field is set only after this method
        // has returned, while closeDialog has already run on the calling thread.
        this.webView.getActivity().runOnUiThread(new Runnable() {

            public void run() {
                // Unlike the other dialogs, the second button here is taken from the CANCEL
                // definition, not NEGATIVE, for its text, colors, icon and close time.
                ChaynsDialogFactory.this.select = ChaynsDialogManager.showSelectDialog(ChaynsDialogFactory.this.webView.getActivity(), dialog.getTitle(), dialog.getMessage(), dialog.isCancelable(), dialog.getButtonText(ButtonTypes.POSITIVE), dialog.getButton(ButtonTypes.POSITIVE) != null ? dialog.getButton(ButtonTypes.POSITIVE).getTextColor() : Integer.MIN_VALUE, dialog.getButton(ButtonTypes.POSITIVE) != null ? dialog.getButton(ButtonTypes.POSITIVE).getBackgroundColor() : Integer.MIN_VALUE, dialog.getButtonIcon(ButtonTypes.POSITIVE), dialog.getButtonText(ButtonTypes.CANCEL), dialog.getButton(ButtonTypes.CANCEL) != null ? dialog.getButton(ButtonTypes.CANCEL).getTextColor() : Integer.MIN_VALUE, dialog.getButton(ButtonTypes.CANCEL) != null ? dialog.getButton(ButtonTypes.CANCEL).getBackgroundColor() : Integer.MIN_VALUE, dialog.getButtonIcon(ButtonTypes.CANCEL), dialog.isMultiselect(), dialog.isQuickfind(), arrayList2, dialog.getButtonCloseTime(ButtonTypes.POSITIVE), dialog.getButtonCloseTime(ButtonTypes.CANCEL), new IValueCallback<SelectDialogCallback>() {

                    public void callback(SelectDialogCallback selectDialogCallback) {
                        ArrayList<SelectDialogListItem> arrayList;
                        if (selectDialogCallback != null && selectDialogCallback.getSelection() != null && selectDialogCallback.getSelection().size() > 0) {
                            arrayList = new ArrayList<>();
                            for (ChaynsSelectDialogListItem chaynsSelectDialogListItem : selectDialogCallback.getSelection()) {
                                if (chaynsSelectDialogListItem != null) {
                                    arrayList.add(new MySelectListItem(chaynsSelectDialogListItem));
                                }
                            }
                        } else {
                            arrayList = null;
                        }
                        // Only a reported POSITIVE button stays POSITIVE; any other button type,
                        // or a missing result, is sent as CANCEL.
                        int i = ButtonTypes.CANCEL.getValue();
                        if (selectDialogCallback != null && selectDialogCallback.getButtonType() == ButtonTypes.POSITIVE.getValue()) {
                            i = ButtonTypes.POSITIVE.getValue();
                        }
                        callback.callback(new ShowSelectDialogCallResponse(i, arrayList));
                        ChaynsDialogFactory.this.select = null;
                    }
                });
            }
        });
    }


    /**
     * With no activity result or no snackbar container the method returns without calling
     * callback.
     */
    public void showSnackbar(String message, int messageColor, String icon, int iconColor, String action, int actionColor, int backgroundColor, boolean permanent, int duration, final Callback<ShowSnackbarCall.Response> callback) {
        BaseFragmentActivity.IActivityResult activityResult = this.webView.getActivityResult();
        if (activityResult == null) {
            return;
        }
        View snackbarContainer = activityResult.getSnackbarContainer();
        if (snackbarContainer == null) {
            return;
        }
        // The icon style is set to null; the listener that receives a View answers with (false,
        // true), and the one without arguments answers with (true, false).
        SnackbarManager.getINSTANCE().showSnackbar(snackbarContainer, new SnackbarManager.Options().setMessage(message).setMessageColor(messageColor).setIcon(icon).setIconStyle(null).setIconColor(iconColor).setAction(action).setActionColor(actionColor).setBackgroundColor(backgroundColor).setPermanent(permanent).setDuration(duration),
                view -> callback.callback(new ShowSnackbarCall.Response(false, true)),
                () -> callback.callback(new ShowSnackbarCall.Response(true, false)));
    }


    /**
     * Dismisses the shared web-view dialog with no result and keepOpened false, then cancels each
     * native dialog that is showing and clears its field.
     */
    public void closeDialog() {
        if (WebDialog.Companion.getInstance() != null) {
            WebDialog.Companion.getInstance().dismissWebViewDialog(null, false);
        }
        Dialog dialog = this.show;
        // A dialog that is held but not showing, such as one hidden through setDialogHidden, is
        // neither cancelled nor cleared here.
        if (dialog != null && dialog.isShowing()) {
            this.show.cancel();
            this.show = null;
        }
        Dialog dialog2 = this.input;
        if (dialog2 != null && dialog2.isShowing()) {
            this.input.cancel();
            this.input = null;
        }
        Dialog dialog3 = this.select;
        if (dialog3 != null && dialog3.isShowing()) {
            this.select.cancel();
            this.select = null;
        }
        Dialog dialog4 = this.friends;
        if (dialog4 != null && dialog4.isShowing()) {
            this.friends.cancel();
            this.friends = null;
        }
    }


    /**
     * Needs both an activity and an existing WebDialog instance; otherwise nothing is opened and
     * callback is never called. Messages from the dialog's content are routed back to this web
     * view through postMessageToTapp.
     */
    public void openDialogWebview(Callback<JsonObject> callback, boolean showTappBar, boolean blur, boolean fixOrientation, String dialogServerUrl, Object dialogContent) {
        if (this.webView.getActivity() != null && WebDialog.Companion.getInstance() != null) {
            WebDialog.Companion.getInstance().createWebDialog(this.webView.getActivity(), callback, showTappBar, blur, fixOrientation, dialogServerUrl, dialogContent,
                    message -> ChaynsDialogFactory.this.postMessageToTapp(message), null);
        }
    }


    /**
     * The dismissal runs on the UI thread and passes the result and the keep-open flag on
     * unchanged.
     */
    public void closeDialogWebview(final Object dialogResult, final boolean keepOpened) {
        if (this.webView.getActivity() != null && WebDialog.Companion.getInstance() != null) {
            this.webView.getActivity().runOnUiThread(new Runnable() {

                public void run() {
                    WebDialog.Companion.getInstance().dismissWebViewDialog(dialogResult, keepOpened);
                }
            });
        }
    }


    /**
     * An availability result of 1 answers at once with GOOGLE_PLAY_SERVICES_NOT_AVAILABLE; any
     * other result continues to the rating request.
     */
    public void requestRatingDialog(boolean z, final Callback<RequestResult> callback) {
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this.webView.getActivity()) != 1) {
            // When z is true, the store page is opened through SlitteActivity, and its boolean
            // result selects SUCCESS or FETCHING_STORE_URL_FAILED; any other activity type answers
            // FETCHING_STORE_URL_FAILED.
            if (z) {
                if (this.webView.getActivity() instanceof SlitteActivity) {
                    boolean openAppRating = ((SlitteActivity) this.webView.getActivity()).openAppRating();
                    callback.callback(new RequestResult(openAppRating, (openAppRating ? RequestStatusCodes.SUCCESS : RequestStatusCodes.FETCHING_STORE_URL_FAILED).getCode()));
                    return;
                }
                callback.callback(new RequestResult(false, RequestStatusCodes.FETCHING_STORE_URL_FAILED.getCode()));
                return;
            }
            // When z is false, the in-app review flow is requested, and its success flag selects
            // SUCCESS or REQUESTING_REVIEW_DIALOG_FAILED.
            AppReviewManager.getInstance(this.webView.getActivity().getApplicationContext()).requestReviewDialog(this.webView.getActivity(), true, success -> {
                if (success) {
                    callback.callback(new RequestResult(true, RequestStatusCodes.SUCCESS.getCode()));
                } else {
                    callback.callback(new RequestResult(false, RequestStatusCodes.REQUESTING_REVIEW_DIALOG_FAILED.getCode()));
                }
            });
            return;
        }
        callback.callback(new RequestResult(false, RequestStatusCodes.GOOGLE_PLAY_SERVICES_NOT_AVAILABLE.getCode()));
    }


    /**
     * str is inserted verbatim as the first argument of window.postMessage with target origin '*',
     * so it must already be a script expression: the text {"a":1} produces
     * window.postMessage({"a":1}, '*'). It runs on the UI thread, where the web view must be
     * called.
     */
    private void postMessageToTapp(final String str) {
        this.webView.getActivity().runOnUiThread(new Runnable() {

            public void run() {
                ChaynsDialogFactory.this.webView.evaluateJavascript(String.format("window.postMessage(%s, '*')", str), null);
            }
        });
    }

    /**
     * Adapts the manager's DialogResponse to the call library's input response by copying its
     * button type and text.
     */
    private class MyDialogInputResponse extends ShowInputDialogCall.DialogInputResponse {

        public MyDialogInputResponse(DialogResponse dialogResponse) {
            super(dialogResponse.getButtonType(), dialogResponse.getText());
        }
    }

    /**
     * Copies the key, value, icon data and selected flag into the call library's item type, then
     * carries over both JSON objects, which the constructor does not take.
     */
    private class MySelectListItem extends SelectDialogListItem {

        public MySelectListItem(ChaynsSelectDialogListItem chaynsSelectDialogListItem) {
            super(chaynsSelectDialogListItem.getIconURL(), chaynsSelectDialogListItem.getIconColor(), chaynsSelectDialogListItem.getKey(), chaynsSelectDialogListItem.getValue(), chaynsSelectDialogListItem.isSelected());
            setFBJSONObject(chaynsSelectDialogListItem.getFBJSONObject());
            setJSONObject(chaynsSelectDialogListItem.getJSONObject());
        }
    }
}
