package com.Renrivo.android.slitte.web;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;

import com.Renrivo.android.barcode.activities.CameraActivity;
import com.Renrivo.android.chayns.calls.action.general.QRScanCall;
import com.Renrivo.android.barcode.core.BarcodeUtils;
import com.Renrivo.android.database.manager.DBBeaconHistoryManager;
import com.Renrivo.android.database.manager.DBBeaconManager;
import com.Renrivo.android.helpers.GPSManager;
import com.Renrivo.android.helpers.StaticMethods;
import com.Renrivo.android.slitte.data.model.SliderImage;
import com.Renrivo.android.slidernine.SliderNine;
import com.Renrivo.android.slitte.BarcodeActivity;
import com.Renrivo.android.slitte.BaseActivity;
import com.Renrivo.android.slitte.BaseFragmentActivity;
import com.Renrivo.android.slitte.BaseFragmentWebActivity;
import com.Renrivo.android.slitte.FullScreenVideoActivity;
import com.Renrivo.android.slitte.Globals;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteActivity;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.SlittePreferenceActivity;
import com.Renrivo.android.slitte.TobitLoginActivity;
import com.Renrivo.android.slitte.WebActivity;
import com.Renrivo.android.slitte.data.FileManager;
import com.Renrivo.android.slitte.data.model.BeaconModel;
import com.Renrivo.android.slitte.data.model.Event;
import com.Renrivo.android.slitte.data.model.GlobalInformation;
import com.Renrivo.android.slitte.data.model.Tab;
import com.Renrivo.android.slitte.dialog.SlitteDatePicker;
import com.Renrivo.android.slitte.dialog.SlitteTimePicker;
import com.Renrivo.android.slitte.events.OnNFCEvent;
import com.Renrivo.android.slitte.events.OnSelectAlbumEvent;
import com.Renrivo.android.slitte.events.OnSelectTapEvent;
import com.Renrivo.android.slitte.events.OnShowPlayPauseButton;
import com.Renrivo.android.slitte.manager.BluetoothManagerOld;
import com.Renrivo.android.slitte.manager.ChaynsDialogManager;
import com.Renrivo.android.slitte.manager.LoginManager;
import com.Renrivo.android.slitte.manager.PermissionManager;
import com.Renrivo.android.slitte.manager.SettingsManager;
import com.Renrivo.android.slitte.manager.TabManager;
import com.Renrivo.android.slitte.service.AudioStreamService;
import com.Renrivo.android.slitte.service.SingletonServiceManager;
import com.Renrivo.android.slitte.service.SlitteDataService;
import com.Renrivo.android.slitte.utils.Preferences;
import com.Renrivo.android.slitte.utils.callbacks.IValueCallback;
import com.Renrivo.android.slitte.utils.events.EventBus;
import com.Renrivo.android.slitte.web.call.ChaynsUIFactory;
import com.Renrivo.android.slitte.widgets.dialogs.callbacks.SelectDialogCallback;
import com.Renrivo.android.slitte.widgets.dialogs.models.ChaynsSelectDialogListItem;
import com.facebook.CallbackManager;
import com.google.gson.Gson;
import com.renrivo.utilities.logger.Log;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stateless apart from the two references set at construction and a Gson instance, so one handler
 * can serve any number of calls from the same page; callbacks registered on the web view replace
 * earlier ones of the same kind rather than queueing.
 */
public class NewChaynsRequestHandler {
    private static final String TAG = NewChaynsRequestHandler.class.getName();

    private static final String LABEL_UNKNOWN_CMD = "LABEL_UNKNOWN_CMD";

    /**
     * Target for intents, permission prompts, dialogs and back navigation; handlers that use it
     * unguarded assume the constructor received a non-null activity.
     */
    private Activity m_Activity = null;
    /**
     * Receives injected scripts and holds the per-feature callbacks; a null here makes most
     * callback-based handlers return silently.
     */
    private ChaynsWebView m_html5WebView = null;
    private static final String JS_INTERFACE_NEW = "chaynsApp";
    private static final String JS_INTERFACE_OLD = "ChaynsApp";
    /**
     * Serializes QR scan results into JSON literals for injected scripts and backs getJSONString.
     */
    private Gson m_gson = new Gson();

    /**
     * Stores both references as given; the handler neither owns nor releases the activity or the
     * web view.
     */
    public NewChaynsRequestHandler(Activity activity, ChaynsWebView currentWebView) {
        m_Activity = activity;
        m_html5WebView = currentWebView;
    }

    /**
     * Annotated so page scripts can reach it; WebView runs such methods on a background bridge
     * thread, not the UI thread, which is why selectTab and the date pickers switch to the UI
     * thread and injectJavascript posts to the view.
     */
    @JavascriptInterface
    public void chaynsCall(String exec) {
        Log.v(TAG, "chaynsCall");
        // Null or empty input ends the call with no command run and no reply to the page.
        if (TextUtils.isEmpty(exec)) {
            return;
        }
        // Percent-decodes the whole call first, so encoded commas and quotes (for example %2C or
        // %27) become real separators and quotes before splitting.
        exec = Uri.decode(exec);

        exec = exec.replace("slitte://", "").replace("chayns://", "").replace("chaynsCall(", "");
        exec = exec.substring(0, exec.length() - 1);
        exec = exec.replaceAll("\\\\'", "##apphigh##");
        // split on commas outside of double quotes and outside of single quotes; the single-quote split wins unless it yields more parts
        String[] firstSplitParts = exec.split(",(?=([^\"]*\"[^\"]*\")*[^\"]*$)");
        String[] secondSplitParts = exec.split(",(?=([^']*'[^']*')*[^']*$)");

        // Keeps the split with fewer parts. Example: for "5,'a,b'" the double-quote split sees no
        // double quotes and yields 3 parts ("5", "'a", "b'"), the single-quote split yields 2
        // ("5", "'a,b'"), so the second is used and the quoted comma survives.
        String[] splitParts = firstSplitParts.length >= secondSplitParts.length ? secondSplitParts : firstSplitParts;

        ArrayList<String> arguments = new ArrayList<>();
        if (splitParts.length > 0) {
            // The first part is a position in the command enum's constant list, so the order of
            // those constants is the wire protocol shared with page scripts; inserting or
            // reordering constants changes which handler each number reaches.
            int id = Integer.valueOf(splitParts[0]);
            // Indexes past the last enum constant are dropped without a reply.
            if (id > ChaynsCommands.values().length - 1) {
                return;
            }
            ChaynsCommands command = ChaynsCommands.values()[id];
            // Arguments keep their surrounding quotes and any space after the comma, for example "
            // 'x'" from "3, 'x'"; each handler strips what it needs, mostly through trimString.
            for (int i = 1; i < splitParts.length; i++) {
                arguments.add(splitParts[i].replace("##apphigh##", "'"));
            }
            switch (command) {
                case ENABLE_PTR:
                    if (!arguments.isEmpty()) {
                        // Quotes and spaces are not removed here, so only a bare true (any case)
                        // enables pull-to-refresh; " true" or "'true'" parse as false.
                        enablePTR(Boolean.parseBoolean(arguments.get(0)));
                    }
                    break;
                case SHOW_WAITCURSOR:
                    // Spaces are removed but quotes are not, so "'true'" still parses as false;
                    // the page must send an unquoted true to show the wait cursor.
                    showWaitcursor(Boolean.parseBoolean(arguments.get(0).replace(" ", "")));
                    break;
                case SELECT_TAB:
                    if (!arguments.isEmpty()) {
                        // The plain select passes null parameters, which selectTab keeps as null
                        // instead of trimming.
                        selectTab(arguments.get(0), null);
                    }
                    break;
                case SELECT_ALBUM:
                    if (!arguments.isEmpty()) {
                        selectAlbum(arguments.get(0));
                    }
                    break;
                case SHOW_PICTURE:
                    if (!arguments.isEmpty()) {
                        selectPicture(arguments.get(0));
                    }
                    break;
                case EXTERNAL_LINK:
                    if (!arguments.isEmpty()) {
                        startExternalLink(arguments.get(0));
                    }
                    break;
                case SHOW_CAPTIONBUTTON:
                    if (arguments.size() > 1) {
                        // Both the caption text and the button text are needed;
                        // ShowOrHideCaptionButton strips one character from each end of both.
                        ShowOrHideCaptionButton(true, arguments.get(0), arguments.get(1));
                    }
                    break;
                case HIDE_CAPTIONBUTTON:
                    // Hiding needs no arguments, so nulls are passed and never dereferenced on the
                    // hide path.
                    ShowOrHideCaptionButton(false, null, null);
                    break;
                case SHOW_BACKBUTTON:
                    if (!arguments.isEmpty()) {
                        ShowOrHideBackButton(true, arguments.get(0));
                    }
                    break;
                case HIDE_BACKBUTTON:
                    ShowOrHideBackButton(false, null);
                    break;
                case SELECT_TAB_WITH_PARAMS:
                    if (arguments.size() > 1) {
                        selectTab(arguments.get(0), arguments.get(1));
                    }
                    break;
                case FACEBOOK_CONNECT:
                    facebookConnect();
                    break;
                case REQUEST_PERMISSIONS:
                    if (!arguments.isEmpty()) {
                        // The whole list goes through, because permission names and the
                        // ExecCommand fragment can appear in any position.
                        requestPermissions(arguments);
                    }
                    break;
                case REQUEST_GEO_LOCATION:
                    if (!arguments.isEmpty()) {
                        requestLiveGeolocation(arguments.get(0));
                    }
                    break;
                case SHOW_VIDEO:
                    if (!arguments.isEmpty()) {
                        showVideo(arguments.get(0));
                    }
                    break;
                case SHOW_DIALOG:
                    if (!arguments.isEmpty()) {
                        showDialog(arguments);
                    }
                    break;
                case IS_UACMEMBER:
                    if (!arguments.isEmpty()) {
                        isUACMember(arguments);
                    }
                    break;
                case GET_GLOBAL_INFORMATION:
                    if (!arguments.isEmpty()) {
                        getGlobalInformation(arguments);
                    }
                    break;
                case VIBRATE:
                    // Called even with no arguments, in which case vibrate falls back to its
                    // default duration.
                    vibrate(arguments);
                    break;
                case NAVIGATEBACK:
                    navigateBack();
                    break;
                case FILE_CHOOSER:
                    if (!arguments.isEmpty()) {
                        fileChooser(arguments);
                    }
                    break;
                case PLAYBACK_CONTROL_SET_STREAMURL:
                    if (!arguments.isEmpty()) {
                        setStreamURL(arguments);
                    }
                    break;
                case PLAYBACK_CONTROL_SHOW_PLAY_ICON:
                    if (!arguments.isEmpty()) {
                        setPlayPauseIcon(arguments);
                    }
                    break;
                case PLAYBACK_CONTROL_PLAYPAUSE:
                    if (!arguments.isEmpty()) {
                        setPlayPause(arguments);
                    }
                    break;
                case SET_APP_SETTINGS:
                    if (!arguments.isEmpty()) {
                        setSettings(arguments);
                    }
                    break;
                case SAVE_EVENT:
                    if (!arguments.isEmpty()) {
                        saveEvent(arguments);
                    }
                    break;
                case DATETIME_PICKER:
                    if (!arguments.isEmpty()) {
                        dateTimePicker(arguments);
                    }
                    break;
                case SHOW_URL:
                    if (!arguments.isEmpty()) {
                        showURL(arguments);
                    }
                    break;
                case GET_SLITTE_DATA:
                    if (!arguments.isEmpty()) {
                        getSlitteData(arguments);
                    }
                    break;
                case CREATE_QR_CODE:
                    if (!arguments.isEmpty()) {
                        createQRCode(arguments);
                    }
                    break;
                case SCAN_QR_CODE:
                    if (!arguments.isEmpty()) {
                        scanQRCode(arguments);
                    }
                    break;
                case GET_BEACONHISTORY:
                    if (!arguments.isEmpty()) {
                        getBeaconHistory(arguments);
                    }
                    break;
                case NFC_CALLBACK_PERSONID:
                    if (!arguments.isEmpty()) {
                        setNFCCallbackPersonID(arguments);
                    }
                    break;
                case NFC_CALLBACK_RFID:
                    if (!arguments.isEmpty()) {
                        setNFCCallbackRfid(arguments);
                    }
                    break;
                case GET_BEACONS:
                    if (!arguments.isEmpty()) {
                        getBeacons(arguments);
                    }
                    break;
                case REQUEST_PERMISSIONS_SILENT:
                    if (!arguments.isEmpty()) {
                        requestPermissionSilent(arguments);
                    }
                    break;
                case BLUETOOTH_SEARCH:
                    if (!arguments.isEmpty()) {
                        bluetoothSearch(arguments);
                    }
                    break;
                case BLUETOOTH_CONNECT:
                    if (!arguments.isEmpty()) {
                        bluetoothConnect(arguments);
                    }
                    break;
                case BLUETOOTH_WRITE:
                    if (!arguments.isEmpty()) {
                        bluetoothWrite(arguments);
                    }
                    break;
                case BLUETOOTH_ENABLE:
                    if (!arguments.isEmpty()) {
                        enableBluetooth(arguments);
                    }
                    break;
                case BLUETOOTH_ENABLED:
                    if (!arguments.isEmpty()) {
                        bluetoothEnabled(arguments);
                    }
                    break;
                case BEACON_MONITORING_STATUS:
                    if (!arguments.isEmpty()) {
                        getBeaconMonitoringStatus(arguments);
                    }
                    break;
                case SHOW_SELECT_DIALOG:
                    if (!arguments.isEmpty()) {
                        // The same handler serves both select dialogs; the flag switches list
                        // parsing and the dialog shown to the Facebook friends variant.
                        showSelectDialog(arguments, false);
                    }
                    break;
                case SHOW_FB_FRIENDS_SELECT_DIALOG:
                    if (!arguments.isEmpty()) {
                        showSelectDialog(arguments, true);
                    }
                    break;
                case TOBIT_WEBTOKEN_LOGIN:
                    if (!arguments.isEmpty()) {
                        tobitWebTokenLogin(arguments);
                    }
                    break;
                case TOBIT_FACEBOOK_LOGIN:
                    tobitFacebookLogin();
                    break;
                case TOBIT_LOGIN:
                    // Called even with an empty list; tobitLogin only reads parameters when at
                    // least one is present.
                    tobitLogin(arguments);
                    break;
                case TOBIT_ACCESSTOKEN_RENEW:
                    tobitRenewToken();
                    break;
                case LOGOUT:
                    logout();
                    break;
                case OPEN_USER_PAGE:
                    openUserPage(arguments);
                    break;
                // Enum constants without a case here are accepted but do nothing.
                default:
                    break;
            }
        }
    }

    /**
     * The argument list is not read; when an activity is present a tap selection with the fixed id
     * -2 and type TAPPID is posted on the event bus.
     */
    private void openUserPage(ArrayList<String> arguments) {
        if (m_Activity != null) {
            EventBus.getInstance().post(new OnSelectTapEvent(-2, null, OnSelectTapEvent.TapEventType.TAPPID, false));
        }
    }

    private void logout() {
        // Passes false plus a text naming this caller to the shared login manager.
        LoginManager.Companion.getInstance().logout(false, "NewChaynsRequestHandler logout call");
    }

    private void tobitRenewToken() {
        if (m_html5WebView != null) {
            // The extra login parameters are set on the web view before renewal is requested, so
            // they are in place by the time the renewal runs.
            m_html5WebView.getChaynsWebView().setTobitLoginExtraParams("RenewToken=true");
        }
        // requireNonNull turns a missing login manager instance into an immediate
        // NullPointerException rather than a silent no-op.
        Objects.requireNonNull(LoginManager.Companion.getInstance()).renewWebToken(false);
    }

    private void tobitLogin(ArrayList<String> arguments) {
        Log.v(TAG, "TobitLogin Tobit Login");
        if (m_Activity != null) {
            if (m_html5WebView != null && arguments != null && arguments.size() > 0) {
                String params = arguments.get(0);
                if (params != null && params.length() > 0) {
                    // trimString with spaces removed is applied, so "'a=1, b=2'" arrives as
                    // "a=1,b=2"; an empty first argument leaves earlier extra parameters
                    // untouched.
                    m_html5WebView.getChaynsWebView().setTobitLoginExtraParams(trimString(params, true));
                }
            }
            // Login is started whenever an activity exists, whether or not parameters were given.
            LoginManager.Companion.getInstance().login(m_Activity, false);
        }
    }

    private void tobitFacebookLogin() {
        Log.v(TAG, "TobitLogin Silent Facebook");
        // Runs only inside TobitLoginActivity; elsewhere the call is ignored without a reply.
        if (m_Activity instanceof TobitLoginActivity) {
            LoginManager.Companion.getInstance().silentFacebookConnect(getActivity(), getFacebookCallbackManager(), getWebView().getChaynsWebView().getFBPermissions(), null);
        }
    }

    private void tobitWebTokenLogin(ArrayList<String> arguments) {
        Log.v(TAG, "TobitLogin WebToken");
        String webtoken = null, alias = null, password = null;
        if (arguments.size() > 0 && m_Activity instanceof TobitLoginActivity) {
            webtoken = trimString(arguments.get(0), true);
            if (webtoken != null) {
                try {
                    // URL-decoding can reintroduce quotes that trimString removed (for example
                    // %22), so the next step drops one surrounding pair of quote characters if
                    // present.
                    webtoken = URLDecoder.decode(webtoken, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                if (webtoken.charAt(0) == '\'' || webtoken.charAt(0) == '"') {
                    try {
                        webtoken = webtoken.substring(1, webtoken.length() - 1);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            JSONObject jsonObject = null;
            try {
                // The token argument is expected to be a JSON object; if parsing fails, alias and
                // password stay null and no session is opened.
                jsonObject = new JSONObject(webtoken);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (jsonObject != null) {
                // Without a TobitAccessToken key the token is cleared, so a JSON object lacking it
                // never opens a session even if Alias and Password are present.
                if (jsonObject.has("TobitAccessToken")) {
                    try {
                        webtoken = jsonObject.getString("TobitAccessToken");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        webtoken = null;
                    }
                } else {
                    webtoken = null;
                }
                if (jsonObject.has("Alias")) {
                    try {
                        alias = jsonObject.getString("Alias");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        alias = null;
                    }
                }
                if (jsonObject.has("Password")) {
                    try {
                        password = jsonObject.getString("Password");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // All three fields are required. A current Facebook login is ended first (with true as
        // first argument) so the new session does not mix with it.
        if (webtoken != null && alias != null && password != null) {
            if (LoginManager.Companion.getInstance().isFBLoggedIn()) {
                LoginManager.Companion.getInstance().logout(true, "NewChaynsRequestHandler tobitWebTokenLogin call");
            }
            LoginManager.Companion.getInstance().openTobitSession(m_Activity, webtoken, alias, password);
        }
    }

    /**
     * Expects three arguments: callback name, options JSON and list JSON; fewer than three, or a
     * callback that is empty or "null", produce no dialog and no reply.
     */
    private void showSelectDialog(ArrayList<String> arguments, boolean facebook) {
        if (arguments.size() > 2) {
            String fcallback = arguments.get(0);
            fcallback = trimString(fcallback, true);
            if (fcallback != null && !TextUtils.isEmpty(fcallback) && !fcallback.equalsIgnoreCase("null")) {
                final String finalCallback = fcallback.replace("(", "").replace(")", "");
                String optionsData = arguments.get(1);
                // The options argument is taken raw, not through trimString, so its inner JSON
                // quotes survive; only URL decoding and one outer quote pair are removed.
                if (optionsData != null) {
                    try {
                        optionsData = URLDecoder.decode(optionsData, "UTF-8");
                    } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                        e.printStackTrace();
                    }
                    // Only a quote in the first position triggers stripping, so a value with a
                    // leading space keeps its outer quotes and then fails JSON parsing.
                    if (optionsData.charAt(0) == '\'' || optionsData.charAt(0) == '"') {
                        try {
                            optionsData = optionsData.substring(1, optionsData.length() - 1);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                JSONObject options = null;
                try {
                    options = new JSONObject(optionsData);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                String listData = arguments.get(2);
                if (listData != null) {
                    try {
                        listData = URLDecoder.decode(listData, "UTF-8");
                    } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                        e.printStackTrace();
                    }
                    if (listData.charAt(0) == '\'' || listData.charAt(0) == '"') {
                        try {
                            listData = listData.substring(1, listData.length() - 1);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                JSONArray list = null;
                try {
                    list = new JSONArray(listData);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Requires parsed options and either a non-empty item list or Facebook mode, where
                // the list may be empty or unparsable.
                if (options != null && ((list != null && list.length() > 0) || facebook)) {
                    String headline = null, text = null, positive = null, negative = null;
                    boolean multiSelection = false;
                    boolean quickFind = false;
                    boolean friendsLogin = false;

                    final ArrayList<ChaynsSelectDialogListItem> items = new ArrayList<>();
                    final ArrayList<String> facebookUserIds = new ArrayList<>();

                    if (options.has("Headline")) {
                        try {
                            headline = options.getString("Headline");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    if (options.has("Text")) {
                        try {
                            text = options.getString("Text");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    if (options.has("Buttons")) {
                        JSONArray buttons = null;
                        try {
                            buttons = options.getJSONArray("Buttons");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (buttons != null) {
                            for (int i = 0; i < buttons.length(); i++) {
                                JSONObject button = null;
                                try {
                                    button = buttons.getJSONObject(i);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                // A button needs both Text and Value. Value above 0 sets the
                                // positive label, 0 or below (including the -1 default on a parse
                                // error) the negative one; with several buttons of one sign the
                                // last one wins.
                                if (button != null && button.has("Text") && button.has("Value")) {
                                    String buttonText = null;
                                    int value = -1;
                                    try {
                                        buttonText = button.getString("Text");
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    try {
                                        value = button.getInt("Value");
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    if (value > 0) {
                                        positive = buttonText;
                                    } else if (value <= 0) {
                                        negative = buttonText;
                                    }
                                }
                            }
                        }
                    }
                    // Selection, Quickfind and DisplayMe are integers treated as flags: any value
                    // above 0 turns the option on, 0, negatives or unreadable values leave it off.
                    if (options.has("Selection")) {
                        int i = 0;
                        try {
                            i = options.getInt("Selection");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        multiSelection = i > 0;
                    }
                    if (options.has("Quickfind")) {
                        int i = 0;
                        try {
                            i = options.getInt("Quickfind");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        quickFind = i > 0;
                    }
                    if (options.has("DisplayMe")) {
                        int i = 0;
                        try {
                            i = options.getInt("DisplayMe");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        friendsLogin = i > 0;
                    }
                    // Quick find is always enabled for the friends dialog regardless of the
                    // Quickfind option.
                    if (facebook) {
                        quickFind = true;
                    }

                    if (list != null) {
                        for (int i = 0; i < list.length(); i++) {
                            // In Facebook mode list entries are plain user id strings; otherwise
                            // each entry must be an object.
                            if (facebook) {
                                try {
                                    facebookUserIds.add(list.getString(i));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                JSONObject obj = null;
                                try {
                                    obj = list.getJSONObject(i);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                if (obj != null) {
                                    String name = null, imageURL = null;
                                    Object value = null;
                                    boolean preselect = false;
                                    if (obj.has("Text")) {
                                        try {
                                            name = obj.getString("Text");
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    if (obj.has("Value")) {
                                        try {
                                            value = obj.get("Value");
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    if (obj.has("Preselect")) {
                                        try {
                                            preselect = obj.getBoolean("Preselect");
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    if (obj.has("Image")) {
                                        try {
                                            imageURL = obj.getString("Image");
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    // Entries without a Value are dropped. The source object is
                                    // attached to the item so the callback returns exactly what
                                    // the page sent, for example {"Text":"A","Value":1}.
                                    if (value != null) {
                                        ChaynsSelectDialogListItem item = new ChaynsSelectDialogListItem(imageURL, null, value, name, preselect);
                                        item.setJSONObject(obj);
                                        items.add(item);
                                    }
                                }
                            }
                        }
                    }
                    // Builds one JSON array from the selected items, in the dialog's selection
                    // order, and calls the page function with it, for example
                    // onSelect([{"Text":"A","Value":1}]); a null selection yields onSelect([]).
                    final IValueCallback<SelectDialogCallback> resultCallback = new IValueCallback<SelectDialogCallback>() {
                        @Override
                        public void callback(SelectDialogCallback callbackObject) {
                            JSONArray returnArray = new JSONArray();
                            if (callbackObject != null && callbackObject.getSelection() != null) {
                                for (int i = 0; i < callbackObject.getSelection().size(); i++) {
                                    ChaynsSelectDialogListItem item = callbackObject.getSelection().get(i);
                                    returnArray.put(facebook ? item.getFBJSONObject() : item.getJSONObject());
                                }
                            }
                            injectJavascript(finalCallback + "(" + returnArray.toString() + ")", null);
                        }
                    };
                    if (facebook) {
                        ChaynsDialogManager.showFBFriendsDialog(m_Activity, getFacebookCallbackManager(), headline, text, true, positive, Integer.MIN_VALUE, Integer.MIN_VALUE, null, negative, Integer.MIN_VALUE, Integer.MIN_VALUE, null, multiSelection, facebookUserIds, friendsLogin, 0, 0, resultCallback);
                    } else {
                        // A plain select dialog is shown only if at least one item survived
                        // parsing; otherwise the page gets no callback.
                        if (items.size() > 0) {
                            ChaynsDialogManager.showSelectDialog(m_Activity, headline, text, true, positive, Integer.MIN_VALUE, Integer.MIN_VALUE, null, negative, Integer.MIN_VALUE, Integer.MIN_VALUE, null, multiSelection, quickFind, items, 0, 0, resultCallback);
                        }
                    }
                }
            }
        }
    }

    public void ShowOrHideBackButton(boolean enable, String text) {
        Log.v(TAG, "ShowOrHideBackButton");
        if (m_html5WebView == null)
            return;
        String remoteUrl = "";

        if (enable) {
            remoteUrl = "slitte://showBackButton," + text.substring(1, text.length() - 1);
        } else {
            remoteUrl = "slitte://" + "hideBackButton";
        }
        m_html5WebView.initURLTabBackEvent(remoteUrl);
    }

    public void ShowOrHideCaptionButton(boolean enable, String text, String buttonText) {
        Log.v(TAG, "ShowOrHideCaptionButton");
        if (m_html5WebView == null)
            return;
        String remoteUrl = "";
        if (enable)
            remoteUrl = "slitte://ShowCaptionButton=" + text.substring(1, text.length() - 1) + "," + buttonText.substring(1, buttonText.length() - 1);
        else
            remoteUrl = "slitte://" + "HideCaptionButton";

        m_html5WebView.initURLTabCaptionButton(remoteUrl);
    }

    public void selectPicture(String url) {
        Log.v(TAG, "selectPicture");
        if (TextUtils.isEmpty(url)) {
            return;
        }
        url = url.replace("'", "").replace(" ", "");
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            url = "http://" + url;
        }
        SliderNine sliderNine = SliderNine.Builder.build();
        sliderNine.add(new SliderImage(Uri.parse(url).toString()));
        sliderNine.start(m_Activity);
    }

    public void showVideo(String url) {
        Log.v(TAG, "showVideo");
        if (TextUtils.isEmpty(url)) {
            return;
        }
        // Normalized like selectPicture, then passed as a string extra to the full-screen video
        // activity.
        url = url.replace("'", "").replace(" ", "");
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            url = "http://" + url;
        }
        Intent video = new Intent(m_Activity, FullScreenVideoActivity.class);
        video.putExtra("INTENT_EXTRA_URL", Uri.parse(url).toString());
        m_Activity.startActivity(video);
    }

    /**
     * Requires a web view. Pull-to-refresh is routed to SlitteActivity for the main web view of
     * the current tab, or to BaseFragmentWebActivity; in any other activity the call has no
     * effect.
     */
    public void enablePTR(boolean enable) {
        Log.v(TAG, "enablePTR");
        if (m_html5WebView == null)
            return;
        if (m_Activity != null) {
            if (m_Activity instanceof SlitteActivity) {
                ((SlitteActivity) m_Activity).pullToRefresh(enable, ChaynsUIFactory.WebviewType.MAIN_WEBVIEW, TabManager.getINSTANCE().getCurrentTappId());
            } else if (m_Activity instanceof BaseFragmentWebActivity) {
                ((BaseFragmentWebActivity) m_Activity).pulltoRefresh(enable);
            }
        }

    }

    public void showWaitcursor(boolean show) {
        Log.v(TAG, "showWaitcursor");
        // Only BaseFragmentActivity and its subclasses can show the wait cursor; other activities
        // ignore the call.
        if (m_Activity != null & m_Activity instanceof BaseFragmentActivity) {
            if (show)
                ((BaseFragmentActivity) m_Activity).showWaitCursor();
            else
                ((BaseFragmentActivity) m_Activity).hideWaitCursor();
        }
    }

    public void selectTab(String strTab, String strUrlParams) {
        Log.v(TAG, "selectTab");
        if (TextUtils.isEmpty(strTab)) {
            return;
        }
        if (!TextUtils.isEmpty(strUrlParams)) {
            // The parameter string loses its first and last character, assumed to be quotes:
            // "'a=1'" becomes "a=1". The tab name has every single quote removed.
            strUrlParams = strUrlParams.substring(1, strUrlParams.length() - 1);
        }
        final String f_strTab = strTab.replace("'", "");
        final String f_strUrlParams = strUrlParams;

        if (getActivity() != null) {
            // The tab selection event is posted from the UI thread because this method is reached
            // on the JavaScript bridge thread; without an activity nothing is posted.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    EventBus.getInstance().post(new OnSelectTapEvent(f_strTab, f_strUrlParams));
                }
            });
        }
    }

    public void selectAlbum(String strAlbum) {
        Log.v(TAG, "selectAlbum");
        if (TextUtils.isEmpty(strAlbum)) {
            return;
        }
        strAlbum = strAlbum.replace("'", "");
        // Unlike selectTab, this event is posted directly from the calling thread.
        EventBus.getInstance().post(new OnSelectAlbumEvent(strAlbum));
    }

    public void startExternalLink(String url) {
        Log.v(TAG, "startExternalLink");
        if (TextUtils.isEmpty(url)) {
            return;
        }
        url = url.replaceAll("'", "");
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            url = "http://" + url;
        }
        Intent myIntent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url));
        m_Activity.startActivity(myIntent);
    }

    private void requestLiveGeolocation(String callback) {
        if (m_html5WebView == null)
            return;
        // A missing or "null" name switches live location off and drops the registered geo
        // callback; any other value turns it on.
        final String functionName = trimString(callback);
        if (functionName == null || functionName.equalsIgnoreCase("null")) {
            m_html5WebView.getChaynsWebView().stopLiveGeoLocation();
            m_html5WebView.getChaynsWebView().removeCallback(ChaynsWebViewCallback.GEO_LOCATION);
        } else {
            m_html5WebView.getChaynsWebView().setCallback(ChaynsWebViewCallback.GEO_LOCATION, new IValueCallback<GPSManager.GPSLocation>() {
                @Override
                public void callback(GPSManager.GPSLocation value) {
                    // Expects a name with parentheses. Example: "onGeo()" loses the last character
                    // to "onGeo(", is cut at "(" to "onGeo", and each fix becomes
                    // onGeo("lon","lat","speed") with the three values as strings.
                    String retString = functionName.substring(0, functionName.length() - 1);
                    retString = retString.substring(0, retString.indexOf("("));
                    retString += "(\"" + value.getLongitude() + "\",\"" + value.getLatitude() + "\",\"" + value.getSpeed() + "\")";
                    injectJavascript(retString, null);
                }
            });
            // The callback is registered before asking for location permission, so the first fix
            // after startLiveGeoLocation already has a receiver; on denial the callback stays
            // registered but no updates start.
            PermissionManager.checkPermission(getActivity(), PermissionManager.PERMISSIONS.LOCATION, new IValueCallback<Boolean>() {
                @Override
                public void callback(Boolean value) {
                    if (value) {
                        m_html5WebView.getChaynsWebView().startLiveGeoLocation();
                    }
                }
            });
        }
    }

    private void navigateBack() {
        // Delegates to the activity's own back handling, so the result depends on that activity
        // rather than on web history.
        m_Activity.onBackPressed();
    }

    /**
     * Needs the callback name plus at least a headline; message, positive and negative button
     * texts follow in positions 2 to 4, and anything after position 4 is ignored.
     */
    public void showDialog(ArrayList<String> arguments) {
        if (arguments.size() >= 2) {
            String message = null;
            String headline = null;
            String positiveButtonText = null;
            String negativeButtonText = null;
            // Removes parentheses, semicolons and quotes from the callback so "'onDialog();'"
            // becomes "onDialog".
            String strCallback = arguments.get(0).replace("(", "").replace(")", "").replace(";", "").replace("'", "").replace("\"", "");
            for (int i = 1; i < arguments.size(); i++) {
                String arg = arguments.get(i).trim();
                boolean isnull = false;
                // Only a value both starting and ending with a quote loses one character at each
                // end; a single quote mark inside the text is kept.
                if ((arg.startsWith("'") || arg.startsWith("\"")) && (arg.endsWith("'") || arg.endsWith("\""))) {
                    arg = arg.substring(1, arg.length() - 1);
                }
                arg = arg.replaceAll("/^ +/gm", "");
                // an argument consisting only of spaces counts as null
                for (int j = 0; j < arg.length(); j++) {
                    if (arg.substring(j, j + 1).contentEquals(" ")) {
                        isnull = true;
                    } else {
                        isnull = false;
                        break;
                    }
                }
                // A value made only of spaces becomes null so the dialog omits that text or
                // button; an empty string stays empty because the loop above never runs.
                if (isnull)
                    arg = null;
                switch (i) {
                    case 1:
                        headline = arg;
                        break;
                    case 2:
                        message = arg;
                        break;
                    case 3:
                        positiveButtonText = arg;
                        break;
                    case 4:
                        negativeButtonText = arg;
                        break;
                }
            }
            final String strFunctionName = strCallback;

            ChaynsDialogManager.showDialog(m_Activity, headline, message, true, positiveButtonText, Integer.MIN_VALUE, Integer.MIN_VALUE, null, negativeButtonText, Integer.MIN_VALUE, Integer.MIN_VALUE, null, 0, 0, new IValueCallback<Integer>() {

                @Override
                public void callback(Integer value) {
                    // The page receives the integer the dialog manager reports, for example
                    // onDialog(1).
                    injectJavascript(strFunctionName + "(" + value + ")", null);
                }
            });
        }
    }

    /**
     * Answers with the strings 'true' or 'false', not booleans. Example: "'5'" becomes "5", parses
     * to 5, and membership is checked both as number 5 and as text "5".
     */
    private void isUACMember(ArrayList<String> arguments) {
        if (arguments.size() > 0) {
            String callback = arguments.get(0).replace("(", "").replace(")", "").replace(";", "").replace("'", "").replace("\"", "");
            String test = null;
            try {
                // A missing second argument throws inside the try, leaves the value null and the
                // page receives 'false'.
                test = arguments.get(1);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (test != null) {
                test = test.replace("'", "").replace("\"", "");
                int id = -1;
                try {
                    // A non-numeric group keeps id -1, so only the text form can match.
                    id = Integer.parseInt(test);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (SlitteApp.Companion.isInUACGroup(id) || SlitteApp.Companion.isInUACGroup(test))
                    injectJavascript(callback + "('true')", null);
                else
                    injectJavascript(callback + "('false')", null);
            } else {
                injectJavascript(callback + "('false')", null);
            }
        }
    }

    private void getGlobalInformation(ArrayList<String> arguments) {
        if (arguments.size() > 0) {
            String callback = arguments.get(0).replace("(", "").replace(")", "").replace(";", "").replace("'", "").replace("\"", "");
            Tab tab = null;
            // When the web view belongs to a tab it is marked as a website of this platform and
            // the tab is passed, otherwise the information is built for a null tab.
            if (m_html5WebView != null && m_html5WebView.getTag() instanceof Tab) {
                m_html5WebView.getChaynsWebView().setIsChaynsWebsite(true);
                tab = (Tab) m_html5WebView.getTag();
            }
            injectJavascript(callback + "(" + GlobalInformation.getGlobalInformation(tab).toString() + ")", null);
        }
    }

    private void vibrate(ArrayList<String> arguments) {
        // Default vibration length in milliseconds when no argument is given or it does not parse
        // as an integer.
        int miliseconds = 200;
        if (!arguments.isEmpty() && arguments.size() > 0) {
            String arg = arguments.get(0).replace(" ", "").replace("'", "").replace("\"", "");
            try {
                miliseconds = Integer.valueOf(arg);
            } catch (Exception e) {
            }
        }
        try {
            Vibrator v = (Vibrator) SlitteApp.Companion.getAppContext().getSystemService(Context.VIBRATOR_SERVICE);
            // The pattern starts vibrating after a 0 ms delay for the given duration; -1 means the
            // pattern is not repeated. Missing vibrator service or other failures are swallowed.
            v.vibrate(new long[]{0, miliseconds}, -1);
        } catch (Exception e) {
        }
    }

    private void fileChooser(ArrayList<String> arguments) {
        if (arguments.size() > 0) {
            // The function name is cleaned of parentheses, semicolons and quotes; it later
            // receives the uploaded value as a quoted string, or '' when photo permission is
            // refused.
            final String strFunctionName = arguments.get(0).replace("(", "").replace(")", "").replace(";", "").replace("'", "").replace("\"", "");
            PermissionManager.checkPermission(getActivity(), PermissionManager.PERMISSIONS.PHOTO, new IValueCallback<Boolean>() {
                @Override
                public void callback(Boolean value) {
                    if (value) {
                        // The upload callback is set before the chooser starts so the activity
                        // result path can deliver the value to the page.
                        m_html5WebView.getChaynsWebView().setCallback(ChaynsWebViewCallback.UPLOAD_IMAGE, new IValueCallback<String>() {
                            @Override
                            public void callback(String value) {
                                injectJavascript(strFunctionName + "('" + value + "')", null);
                            }
                        });
                        Intent pickIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        pickIntent.setType("image/*");

                        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        // The camera writes its capture to the fixed cache.jpg path through
                        // EXTRA_OUTPUT; a temp file is also created in the cameratemp folder, with
                        // IO errors only logged.
                        File image = new File(FileManager.getImagePath(SlitteApp.Companion.getAppContext(), FileManager.eImageTypes.CameraPicture, "cache.jpg"));
                        File dir = new File(FileManager.getAppPath(SlitteApp.Companion.getAppContext()) + "/images/cameratemp");
                        try {
                            File.createTempFile("cache.jpg", null, dir);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(image));

                        // The chooser lists gallery pickers and, through EXTRA_INITIAL_INTENTS,
                        // the camera as an extra option.
                        Intent chooserIntent = Intent.createChooser(pickIntent, SlitteApp.Companion.getAppContext().getResources().getString(R.string.chaynscall_file_chooser));
                        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{cameraIntent});
                        // Marks the web view as choosing a picture before the result-driven
                        // activity starts, so the returning result can be recognized.
                        m_html5WebView.getChaynsWebView().setIsChoosePicture(true);
                        m_Activity.startActivityForResult(chooserIntent, 8247);
                    } else {
                        injectJavascript(strFunctionName + "('')", null);
                    }
                }
            });
        }
    }

    private void setStreamURL(ArrayList<String> arguments) {
        String streamURL = null;
        // Exactly one argument is accepted; more or fewer leave the stored URL unchanged.
        if (arguments == null || arguments.size() != 1)
            return;
        streamURL = arguments.get(0).replace(" ", "").replace("'", "").replace("\"", "");
        if (streamURL == null)
            return;
        // "0" clears the stored stream URL; any other value, with spaces and quotes removed,
        // becomes the new one.
        if (streamURL.equalsIgnoreCase("0")) {
            Preferences.setPreference(SlitteApp.Companion.getAppContext(), "PREF_PLAYBACK_CONTROL_STREAMURL", null);
        } else {
            Preferences.setPreference(SlitteApp.Companion.getAppContext(), "PREF_PLAYBACK_CONTROL_STREAMURL", streamURL);
        }
    }

    private void setPlayPauseIcon(ArrayList<String> arguments) {
        String parameter = null;
        if (arguments == null || arguments.size() != 1)
            return;
        parameter = arguments.get(0).replace(" ", "").replace("'", "").replace("\"", "");
        if (parameter == null)
            return;
        int param = 0;
        try {
            param = Integer.valueOf(parameter);
        } catch (Exception e) {
            return;
        }
        // 0 hides and 1 shows the play/pause button; other integers are ignored and non-numbers
        // end the call.
        if (param == 0) {
            EventBus.getInstance().post(new OnShowPlayPauseButton(false));
        } else if (param == 1) {
            EventBus.getInstance().post(new OnShowPlayPauseButton(true));
        }
    }

    private void setPlayPause(ArrayList<String> arguments) {
        String parameter = null;
        if (arguments == null || arguments.size() != 1)
            return;
        parameter = arguments.get(0).replace(" ", "").replace("'", "").replace("\"", "");
        if (parameter == null)
            return;
        int param = 0;
        try {
            param = Integer.valueOf(parameter);
        } catch (Exception e) {
            return;
        }
        // 0 stops a playing stream through the audio service; it does nothing when no stream is
        // playing.
        if (param == 0) {
            if (SlitteApp.Companion.isPlayStream()) {
                Intent intent = new Intent(m_Activity, AudioStreamService.class);
                intent.setAction("com.Renrivo.android.slitte.STOP_STREAM");
                intent.putExtra("INTENT_EXTRA_STREAM_URL", "stop");
                m_Activity.startService(intent);
            }
        } else if (param == 1) {
            if (!SlitteApp.Companion.isPlayStream()) {
                String url = null;
                // Starting requires a stored stream URL or one from the settings manager; the
                // intent carries the settings manager URL when that one exists.
                if (Preferences.getPreference(SlitteApp.Companion.getAppContext(), "PREF_PLAYBACK_CONTROL_STREAMURL", null) != null || SettingsManager.getINSTANCE(m_Activity).getStreamURL() != null) {
                    if (SettingsManager.getINSTANCE(m_Activity).getStreamURL() != null)
                        url = SettingsManager.getINSTANCE(m_Activity).getStreamURL();
                    Intent intent = new Intent(m_Activity, AudioStreamService.class);
                    intent.setAction("com.Renrivo.android.slitte.START_STREAM");
                    intent.putExtra("INTENT_EXTRA_STREAM_URL", url);
                    m_Activity.startService(intent);
                }
            }
        }
        // Reached for every integer argument, including values other than 0 and 1.
        SingletonServiceManager.INSTANCE.setAudioStreamService(true);
    }

    private void setSettings(ArrayList<String> arguments) {
        String setting = null;
        if (arguments == null || arguments.size() <= 0)
            return;
        // Each argument has the form KEY=VALUE after removing spaces and quotes; entries with no
        // "=" or more than one are skipped.
        for (String arg : arguments) {
            setting = arg;
            if (setting == null)
                continue;
            String[] splittedString = setting.replace(" ", "").replace("'", "").replace("\"", "").split("=");
            if (splittedString == null || splittedString.length != 2)
                continue;
            String argument = splittedString[0];
            String value = splittedString[1];

            // PREF_AUDIO_PLAY_IN_BACKGROUND is the only key handled. "1" stores true and "0"
            // false, other numbers are skipped, and a non-numeric value ends processing of the
            // remaining arguments.
            if (argument.equalsIgnoreCase("PREF_AUDIO_PLAY_IN_BACKGROUND")) {
                if (value == null)
                    continue;
                int val = 0;
                try {
                    val = Integer.valueOf(value);
                } catch (Exception e) {
                    return;
                }
                if (val != 0 && val != 1)
                    continue;
                Preferences.setPreference(SlitteApp.Companion.getAppContext(), "PREF_AUDIO_PLAY_IN_BACKGROUND", (val == 1));
            }
        }
    }

    private void saveEvent(ArrayList<String> arguments) {
        Log.v(TAG, "saveEvent");
        int startTime = -1;
        int endTime = -1;
        String name = null, location = null, description = null;
        // All five arguments are required: name, location, description, start and end time.
        if (arguments.size() != 5)
            return;
        // Text fields lose their quotes but keep spaces, so "'Team meeting'" stays readable.
        name = trimString(arguments.get(0), false);
        location = trimString(arguments.get(1), false);
        description = trimString(arguments.get(2), false);
        try {
            startTime = Integer.valueOf(trimString(arguments.get(3)));
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            endTime = Integer.valueOf(trimString(arguments.get(4)));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Unparsed times remain -1. Example: start 100 with an unreadable end is rejected because
        // 100 > -1; start 0 or below is rejected as well; start 100 and end 100 is accepted.
        if (name == null || location == null || description == null || startTime > endTime || startTime <= 0) {
            return;
        }

        Event slitteEvent = new Event();
        slitteEvent.setName(name);
        slitteEvent.setLocation(location);
        slitteEvent.setDescription(description);
        slitteEvent.setStartTimeInt(startTime);
        slitteEvent.setEndTimeInt(endTime);
        StaticMethods.addEventToCalendar(slitteEvent, m_Activity, true);
    }

    /**
     * Arguments are callback, picker type, start, and optionally end time, end date and time
     * increment; times arrive in seconds and are multiplied by 1000, so "60" becomes 60000 ms.
     */
    private void dateTimePicker(ArrayList<String> arguments) {
        if (arguments.size() < 3) {
            return;
        }
        String callback = trimString(arguments.get(0), true);
        if (callback == null) {
            return;
        }
        final String fcallback = callback;
        int datetimepickerType = 0;
        int increaseTime = 0;
        String datetimepickerTypeString = trimString(arguments.get(1), true);
        String startTimeString = trimString(arguments.get(2), true);
        String endTimeString = null;
        String endDateString = null;
        long startTimeInt = -1;
        long endTimeInt = -1;
        long endDateInt = -1;
        try {
            // A type that does not parse stays 0, matches no case below and produces no picker and
            // no callback.
            datetimepickerType = Integer.valueOf(datetimepickerTypeString);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            startTimeInt = Long.valueOf(startTimeString) * 1000;
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (arguments.size() >= 4) {
            endTimeString = trimString(arguments.get(3), true);
            try {
                endTimeInt = Long.valueOf(endTimeString) * 1000;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (arguments.size() >= 5) {
            endDateString = trimString(arguments.get(4), true);
            try {
                endDateInt = Long.valueOf(endDateString) * 1000;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (arguments.size() >= 6) {
            String increaseString = trimString(arguments.get(5), true);
            try {
                increaseTime = Integer.valueOf(increaseString);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Type 3 chains a date picker into a time picker, type 2 shows only a time picker and type
        // 1 only a date picker; optional limits left at -1 are passed unchanged.
        switch (datetimepickerType) {
            case 3:
                final long endDateIntfinal = endDateInt;
                final long endTimeIntfinal = endTimeInt;
                final int increaseTimefinal = increaseTime;
                new SlitteDatePicker(m_Activity, startTimeInt, new IValueCallback<Long>() {

                    @Override
                    public void callback(final Long value) {
                        // A non-negative date is converted to milliseconds to seed the time picker
                        // and only the time picker's value reaches the page; a negative date value
                        // is reported to the page directly.
                        if (value >= 0) {
                            new SlitteTimePicker(m_Activity, value * 1000, new IValueCallback<Long>() {
                                @Override
                                public void callback(Long value2) {
                                    // Results are forwarded from the UI thread; injectJavascript
                                    // then posts again to the web view.
                                    m_Activity.runOnUiThread(new Runnable() {

                                        @Override
                                        public void run() {
                                            injectJavascript(fcallback + "(" + String.valueOf(value2) + ")", null);
                                        }
                                    });
                                }
                            }, false, endTimeIntfinal, endDateIntfinal, null, null, increaseTimefinal);
                        } else {
                            m_Activity.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    injectJavascript(fcallback + "(" + String.valueOf(value) + ")", null);
                                }
                            });

                        }
                    }
                }, endTimeInt, endDateInt, null, null);
                break;
            case 2:
                new SlitteTimePicker(m_Activity, startTimeInt, new IValueCallback<Long>() {

                    @Override
                    public void callback(final Long value) {
                        m_Activity.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                injectJavascript(fcallback + "(" + String.valueOf(value) + ")", null);
                            }
                        });
                    }
                }, true, endTimeInt, endDateInt, null, null, increaseTime);
                break;
            case 1:
                new SlitteDatePicker(m_Activity, startTimeInt, new IValueCallback<Long>() {

                    @Override
                    public void callback(final Long value) {
                        m_Activity.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                injectJavascript(fcallback + "(" + String.valueOf(value) + ")", null);
                            }
                        });
                    }
                }, endTimeInt, endDateInt, null, null);
                break;
        }
    }

    private void showURL(ArrayList<String> arguments) {
        if (arguments.size() > 0) {
            // The URL loses all quotes and spaces, while the title keeps spaces; without a title
            // the location_name string resource is shown.
            String url = trimString(arguments.get(0));
            String title = null;
            if (arguments.size() > 1) {
                title = trimString(arguments.get(1), false);
            }
            Intent intent = new Intent(m_Activity, WebActivity.class);
            intent.putExtra("INTENT_EXTRA_URL_EXTERN", url);
            intent.putExtra("INTENT_EXTRA_TITLE", title == null ? SlitteApp.Companion.getAppContext().getString(R.string.location_name) : title);
            // The current tab's icon is passed along only when the web view is tagged with a tab.
            Tab tab = getTab();
            if (tab != null) {
                intent.putExtra("INTENT_EXTRA_ICON", tab.getIcon());
            }
            m_Activity.startActivity(intent);
        }
    }

    private void getSlitteData(ArrayList<String> arguments) {
        if (arguments.size() > 0) {
            String type = arguments.get(0);
            int dataType = -1;
            try {
                dataType = Integer.valueOf(trimString(type, true));
            } catch (Exception e) {
                e.printStackTrace();
            }

            Intent intent = null;
            // Types 1 and 2 both request ticker data, 5 requests albums and 7 tabs; any other
            // number, or a value that does not parse, starts no service.
            switch (dataType) {
                case 1:
                    intent = SlitteDataService.DataIntentFactory.createDataRequestIntent(Globals.eDataTypes.Ticker);
                    break;
                case 2:
                    intent = SlitteDataService.DataIntentFactory.createDataRequestIntent(Globals.eDataTypes.Ticker);
                    break;
                case 5:
                    intent = SlitteDataService.DataIntentFactory.createDataRequestIntent(Globals.eDataTypes.Album);
                    break;
                case 7:
                    intent = SlitteDataService.DataIntentFactory.createDataRequestIntent(Globals.eDataTypes.Tabs);
                    break;
            }
            if (intent != null) {
                try {
                    // Failures to start the data service are only logged; the page gets no reply
                    // in any case.
                    SlitteApp.Companion.getAppContext().startService(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void createQRCode(final ArrayList<String> arguments) {
        if (arguments.size() > 0) {
            String data = trimString(arguments.get(0));
            // Spaces and quotes are removed from the data before encoding, so "'a b'" encodes
            // "ab".
            if (data != null && data.length() > 0 && !TextUtils.isEmpty(data)) {
                if (arguments.size() > 1) {
                    String callback = trimString(arguments.get(1), true);
                    if (callback != null && m_html5WebView != null) {
                        String strCallback = callback.replace("(", "").replace(")", "");
                        // With a callback the code is rendered as a 512 by 512 image and returned
                        // as a base64 string; without one a full-screen barcode activity shows it
                        // instead.
                        String base64image = BarcodeUtils.createQRCodeBase64(data, 512, 512);
                        injectJavascript(strCallback + "('" + base64image + "')", null);
                    }
                } else if (m_Activity != null) {
                    Intent intent = new Intent(SlitteApp.Companion.getAppContext(), BarcodeActivity.class);
                    intent.putExtra(BarcodeActivity.INTENT_QR_CODE_DATA, data);
                    m_Activity.startActivity(intent);
                }
            }
        }
    }

    private void scanQRCode(final ArrayList<String> arguments) {
        if (arguments.size() > 0) {
            String callback = trimString(arguments.get(0), true);
            if (m_html5WebView != null && m_Activity != null && callback != null && !TextUtils.isEmpty(callback)) {
                final String fqrCodeFunction = callback.replace("(", "").replace(")", "");
                // The scan callback is set before the camera starts; the result is serialized with
                // Gson so the page receives a correctly escaped JSON string literal.
                m_html5WebView.getChaynsWebView().setCallback(ChaynsWebViewCallback.QR_CODE, new IValueCallback<QRScanCall.QRScanCallResponse>() {

                    @Override
                    public void callback(QRScanCall.QRScanCallResponse value) {
                        injectJavascript(fqrCodeFunction + "(" + m_gson.toJson(value.getQrCode()) + ");", null);
                    }
                });
                // Scanning starts only after photo permission is granted; on denial the page gets
                // no callback, while the scan callback stays registered.
                PermissionManager.checkPermission(getActivity(), PermissionManager.PERMISSIONS.PHOTO, new IValueCallback<Boolean>() {

                    @Override
                    public void callback(Boolean value) {
                        if (value) {
                            Intent intent = new Intent(SlitteApp.Companion.getAppContext(), CameraActivity.class);
                            m_Activity.startActivityForResult(intent, CameraActivity.REQUEST_IMAGE_CAPTURE);
                        }
                    }
                });
            }
        }
    }

    private void getBeaconHistory(ArrayList<String> arguments) {
        if (arguments.size() > 0) {
            String callback = trimString(arguments.get(0), true);
            if (m_html5WebView != null && callback != null && !TextUtils.isEmpty(callback)) {
                final String f = callback.replace("(", "").replace(")", "");
                int entries = -1;
                // The optional second argument limits the number of history entries; missing or
                // unreadable values pass -1 to the history manager.
                if (arguments.size() > 1) {
                    String str = trimString(arguments.get(1), true);
                    try {
                        entries = Integer.valueOf(str);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                ArrayList<BeaconModel> beaconModels = DBBeaconHistoryManager.getInstance().getBeacons(entries);
                // A null result from the database skips the callback entirely; an empty list
                // answers with [].
                if (beaconModels != null) {
                    JSONArray array = new JSONArray();
                    for (int i = 0; i < beaconModels.size(); i++) {
                        array.put(beaconModels.get(i).toJSONForHistory());
                    }
                    injectJavascript(f + "(" + array + ")", null);
                }
            }
        }
    }

    private void getBeacons(ArrayList<String> arguments) {
        if (arguments.size() > 0) {
            String callback = trimString(arguments.get(0), true);
            if (m_html5WebView != null && callback != null && !TextUtils.isEmpty(callback)) {
                final String f = callback.replace("(", "").replace(")", "");
                // Same reply shape as getBeaconHistory, using each beacon's full JSON instead of
                // its history form.
                ArrayList<BeaconModel> beaconModels = DBBeaconManager.getInstance().getBeacons();
                if (beaconModels != null) {
                    JSONArray array = new JSONArray();
                    for (int i = 0; i < beaconModels.size(); i++) {
                        array.put(beaconModels.get(i).toJSON());
                    }
                    injectJavascript(f + "(" + array + ")", null);
                }
            }
        }
    }

    private void setNFCCallbackPersonID(ArrayList<String> arguments) {
        Log.v(TAG, "setNFCCallbackPersonID");
        // Runs only on NFC-capable devices; on others neither the callback nor the NFC state
        // changes.
        if (arguments.size() > 0 && StaticMethods.isNFCCompatible(SlitteApp.Companion.getAppContext())) {
            String callback = trimString(arguments.get(0), true);
            if (m_html5WebView != null && callback != null && !TextUtils.isEmpty(callback) && !callback.equalsIgnoreCase("null")) {
                final String fcallback = callback.replace("(", "").replace(")", "");
                // NFC is switched on through the event bus, and registering the person id callback
                // removes any RFID callback, so at most one of the two NFC callbacks is active.
                EventBus.getInstance().post(new OnNFCEvent(true));
                m_html5WebView.getChaynsWebView().setCallback(ChaynsWebViewCallback.NFC_PERSONID, new IValueCallback<String>() {
                    @Override
                    public void callback(String value) {
                        injectJavascript(fcallback + "('" + value + "')", null);
                    }
                });
                m_html5WebView.getChaynsWebView().removeCallback(ChaynsWebViewCallback.NFC_RFID);
            } else if (m_html5WebView != null) {
                m_html5WebView.getChaynsWebView().removeCallback(ChaynsWebViewCallback.NFC_PERSONID);
                EventBus.getInstance().post(new OnNFCEvent(false));
            }
        }
    }

    private void setNFCCallbackRfid(ArrayList<String> arguments) {
        Log.v(TAG, "setNFCCallbackRfid");
        if (arguments.size() > 0 && StaticMethods.isNFCCompatible(SlitteApp.Companion.getAppContext())) {
            String callback = trimString(arguments.get(0), true);
            if (m_html5WebView != null && callback != null && !TextUtils.isEmpty(callback) && !callback.equalsIgnoreCase("null")) {
                final String fcallback = callback.replace("(", "").replace(")", "");
                // Mirror of setNFCCallbackPersonID for RFID reads; enabling one kind drops the
                // other's callback.
                EventBus.getInstance().post(new OnNFCEvent(true));
                m_html5WebView.getChaynsWebView().setCallback(ChaynsWebViewCallback.NFC_RFID, new IValueCallback<String>() {
                    @Override
                    public void callback(String value) {
                        injectJavascript(fcallback + "('" + value + "')", null);
                    }
                });
                m_html5WebView.getChaynsWebView().removeCallback(ChaynsWebViewCallback.NFC_PERSONID);
            } else if (m_html5WebView != null) {
                m_html5WebView.getChaynsWebView().removeCallback(ChaynsWebViewCallback.NFC_RFID);
                EventBus.getInstance().post(new OnNFCEvent(false));
            }
        }
    }

    private void requestPermissions(ArrayList<String> arguments) {
        Log.v(TAG, "requestPermissions");
        ArrayList<String> permissions = new ArrayList<>();
        String execCommand = "";
        for (String arg : arguments) {
            arg = arg.replace("'", "").replace(" ", "");
            // Arguments containing ExecCommand are split on "&" and rebuilt as a query string.
            // Example: "ExecCommand=x&y=1" becomes "?ExecCommand=x&y=1"; every other non-empty
            // argument is a permission name.
            if (arg.contains("ExecCommand")) {
                String[] split = arg.split("&");
                for (String s : split) {
                    if (execCommand == "") {
                        execCommand += "?" + s;
                    } else {
                        execCommand += "&" + s;
                    }
                }
            } else {
                if (!arg.equals("")) {
                    permissions.add(arg);
                }
            }
        }
        // Both at least one permission and an ExecCommand fragment are needed, otherwise nothing
        // is requested.
        if (permissions.size() == 0 || execCommand == "") {
            return;
        }
        if (m_html5WebView != null) {
            // The query string is stored on the web view before the request is made, so it is
            // available when the permission flow returns.
            m_html5WebView.setRequestPermissionURLParams(execCommand);
        }
        LoginManager.Companion.getInstance().requestPermissions(getActivity(), getFacebookCallbackManager(), permissions);
    }

    private void requestPermissionSilent(ArrayList<String> arguments) {
        Log.v(TAG, "requestPermissionSilent");
        ArrayList<String> permissions = new ArrayList<>();
        String callback = null;
        for (int i = 0; i < arguments.size(); i++) {
            String arg = arguments.get(i);
            // The last argument is always the callback name and every earlier one a permission;
            // with a single argument there are no permissions and the call returns.
            if (i == arguments.size() - 1) {
                callback = trimString(arg, true);
                if (callback != null && !TextUtils.isEmpty(callback) && !callback.equalsIgnoreCase("null")) {
                    callback = callback.replace("(", "").replace(")", "");
                }
            } else {
                arg = arg.replace("'", "").replace(" ", "");
                if (!arg.equals("")) {
                    permissions.add(arg);
                }
            }
        }
        if (permissions.size() == 0 || callback == null || callback == "") {
            return;
        }
        final String fCallback = callback;
        if (m_html5WebView != null) {
            // The callback is registered before requesting, so the page receives true or false,
            // for example onPerm(true), when the permission flow reports back.
            m_html5WebView.getChaynsWebView().setCallback(ChaynsWebViewCallback.REQUEST_PERMISSION, new IValueCallback<Boolean>() {

                @Override
                public void callback(Boolean value) {
                    injectJavascript(fCallback + "(" + String.valueOf(value) + ")", null);
                }
            });
        }
        LoginManager.Companion.getInstance().requestPermissions(getActivity(), getFacebookCallbackManager(), permissions);
    }

    private void facebookConnect() {
        if (m_html5WebView != null) {
            // Marks the web view as the origin of the Facebook connect before login starts.
            m_html5WebView.setHasInitiateFacebookConnect(true);
        }
        LoginManager.Companion.getInstance().login(m_Activity, true);
    }

    private void bluetoothSearch(ArrayList<String> arguments) {
        if (arguments.size() > 0 && m_html5WebView != null) {
            String callback = trimString(arguments.get(0), true);
            if (callback != null && !TextUtils.isEmpty(callback) && !callback.equalsIgnoreCase("null")) {
                callback = callback.replace("(", "").replace(")", "");
            } else {
                callback = null;
            }
            // A real callback is set only after location permission is granted; an empty or "null"
            // name clears the search callback immediately.
            if (callback != null) {
                final String fCallback = callback;
                PermissionManager.checkPermission(getActivity(), PermissionManager.PERMISSIONS.LOCATION, new IValueCallback<Boolean>() {

                    @Override
                    public void callback(Boolean value) {
                        if (value)
                            m_html5WebView.setBluetoothCallbackFunction(fCallback);
                    }
                });
            } else {
                m_html5WebView.setBluetoothCallbackFunction(callback);
            }
        } else {
            m_html5WebView.setBluetoothCallbackFunction(null);
        }
    }

    private void bluetoothConnect(ArrayList<String> arguments) {
        if (arguments.size() > 1 && m_html5WebView != null) {
            // MAC address and UUID are both required with parentheses, quotes and spaces removed;
            // the optional third argument is the device name.
            String mac = trimString(arguments.get(0), true);
            if (mac != null && !TextUtils.isEmpty(mac) && !mac.equalsIgnoreCase("null")) {
                mac = mac.replace("(", "").replace(")", "");
            }
            String uuid = trimString(arguments.get(1), true);
            if (uuid != null && !TextUtils.isEmpty(uuid) && !uuid.equalsIgnoreCase("null")) {
                uuid = uuid.replace("(", "").replace(")", "");
            }
            String name = null;
            if (arguments.size() > 2) {
                name = trimString(arguments.get(2));
            }
            if (mac != null && uuid != null) {
                BluetoothManagerOld.getInstance().connect(mac, uuid, name);
            }
        }
    }

    private void bluetoothWrite(ArrayList<String> arguments) {
        if (arguments.size() > 0 && m_html5WebView != null) {
            String data = arguments.get(0);
            if (data != null) {
                // Only single quotes are removed; spaces and double quotes are written to the
                // connected device as given.
                data = data.replace("'", "");
                BluetoothManagerOld.getInstance().write(data);
            }
        }
    }

    private void enableBluetooth(ArrayList<String> arguments) {
        if (arguments.size() > 0 && m_html5WebView != null && m_Activity != null) {
            String callback = trimString(arguments.get(0), true);
            if (callback != null && !TextUtils.isEmpty(callback) && !callback.equalsIgnoreCase("null")) {
                callback = callback.replace("(", "").replace(")", "");
            }
            // When Bluetooth is off, the callback is registered first and then the enable request
            // is made, and it receives 1 or 0 from the result; when it is already on, the callback
            // is called at once with 0.
            if (!BluetoothManagerOld.getInstance().isBluetoothEnabled()) {
                final String fCallback = callback;
                m_html5WebView.getChaynsWebView().setCallback(ChaynsWebViewCallback.BLUETOOTH_ENABLED, new IValueCallback<Boolean>() {
                    @Override
                    public void callback(Boolean value) {
                        injectJavascript(fCallback + "(" + (value ? 1 : 0) + ")", null);
                    }
                });
                BluetoothManagerOld.getInstance().enableBluetooth(m_Activity);
            } else {
                if (callback != null) {
                    injectJavascript(callback + "(0)", null);
                }
            }
        }
    }

    private void bluetoothEnabled(ArrayList<String> arguments) {
        if (arguments.size() > 0 && m_html5WebView != null) {
            String callback = trimString(arguments.get(0), true);
            if (callback != null && !TextUtils.isEmpty(callback) && !callback.equalsIgnoreCase("null")) {
                callback = callback.replace("(", "").replace(")", "");
            }
            // Replies 1 when Bluetooth is on and 0 when it is off.
            injectJavascript(callback + "(" + (BluetoothManagerOld.getInstance().isBluetoothEnabled() ? 1 : 0) + ")", null);
        }
    }

    private void getBeaconMonitoringStatus(ArrayList<String> arguments) {
        if (arguments.size() > 0) {
            String callback = trimString(arguments.get(0), true);
            if (callback != null && !TextUtils.isEmpty(callback) && !callback.equalsIgnoreCase("null")) {
                callback = callback.replace("(", "").replace(")", "");
            }

            String status = "";
            int iStatus = 0;
            // Checks run in a fixed order and the first failing one decides: API below 18 gives 2,
            // the disabled preference 3, Bluetooth off 5, no configured beacons 1, otherwise 0.
            // Example: preference disabled and Bluetooth off reports 3.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                status = "System doesn't support beacons";
                iStatus = 2;
            } else if (!Preferences.getPreference(SlitteApp.Companion.getAppContext(), "PREF_ENABLE_BLUETOOTH", true)) {
                status = "Authorization denied";
                iStatus = 3;
            } else if (!SlitteApp.Companion.isBluetoothOn()) {
                status = "Monitoring not started";
                iStatus = 5;
            } else if (!DBBeaconManager.getInstance().hasBeacons()) {
                status = "No beacons configured for location";
                iStatus = 1;
            } else {
                status = "Monitoring running";
            }
            JSONObject retObj = new JSONObject();
            try {
                retObj.put("Status", iStatus);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                retObj.put("StatusDescription", status);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The page receives one object, for example
            // cb({"Status":5,"StatusDescription":"Monitoring not started"}).
            injectJavascript(callback + "(" + retObj + ")", null);
        }
    }

    public Activity getActivity() {
        return m_Activity;
    }

    /**
     * Checks the activity types in this order and returns the first match's callback manager; any
     * other activity yields null, which is passed on to the login manager unchanged.
     */
    public CallbackManager getFacebookCallbackManager() {
        if ((m_Activity instanceof SlittePreferenceActivity)) {
            return ((SlittePreferenceActivity)m_Activity).getCallbackManager();
        } else if (m_Activity instanceof BaseActivity) {
            return ((BaseActivity)m_Activity).getCallbackManager();
        } else if (m_Activity instanceof BaseFragmentActivity) {
            return ((BaseFragmentActivity)m_Activity).getCallbackManager();
        }
        return null;
    }

    public ChaynsWebView getWebView() {
        return this.m_html5WebView;
    }

    public String getJSONString(Object obj) {
        return m_gson.toJson(obj);

    }

    /**
     * Returns the web view's tag when it is a Tab, otherwise null, including when no web view is
     * set.
     */
    public Tab getTab() {
        Tab tab = null;
        if (m_html5WebView != null && m_html5WebView.getTag() instanceof Tab)
            tab = (Tab) m_html5WebView.getTag();
        return tab;
    }

    /**
     * Removes every single and double quote anywhere in the string, not only at the ends, and with
     * the flag also every space. Example: " 'my cb()' " becomes "mycb()" with the flag and " my
     * cb() " without; null passes through as null.
     */
    private String trimString(String string, boolean trimSpaces) {
        if (string != null) {
            string = string.replace("'", "").replace("\"", "");
            if (trimSpaces) {
                string = string.replace(" ", "");
            }
        }
        return string;
    }

    /**
     * Shorthand that always removes spaces as well as quotes.
     */
    private String trimString(String string) {
        return trimString(string, true);
    }

    /**
     * Each call in this class passes a null result callback, so injected scripts are
     * fire-and-forget; without a web view the script is dropped.
     */
    private void injectJavascript(final String script, final ValueCallback<String> resultCallback){
        if(m_html5WebView != null){
            // Posting to the view moves evaluation onto the UI thread, since evaluateJavascript
            // must be called there; the Looper check skips the call if the runnable runs anywhere
            // else.
            m_html5WebView.post(new Runnable() {
                @Override
                public void run() {
                    if (Looper.myLooper() == Looper.getMainLooper()) {
                        m_html5WebView.evaluateJavascript(script, resultCallback);
                    }
                }
            });
        }
    }
}
