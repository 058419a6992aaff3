/*
 * Takes JSON call strings from script in a WebView, finds a payload type for each one from its
 * action constant, and passes the string and that type on to be executed. The constructor
 * registers the instance as a JavaScript interface, so page script enters through jsonCall, which
 * forwards to call. call drops null or empty input, asks the inherited getBaseCall for an
 * ActionBaseCall to read the action from, and then looks up a generic Type in getType. Only when
 * both the base call and the Type are non-null does it reach the inherited executeCall. Any
 * exception along the way is logged and dropped, so the calling script gets nothing back from this
 * path.
 */
package com.Renrivo.android.chayns.calls;

import android.util.Log;
import android.webkit.JavascriptInterface;

import com.Renrivo.android.chayns.calls.action.base.ActionBaseCall;
import com.Renrivo.android.chayns.calls.action.base.RegisterErrorListenerCall;
import com.Renrivo.android.chayns.calls.action.base.RootChaynsCall;
import com.Renrivo.android.chayns.calls.action.general.AccessTokenChangeCall;
import com.Renrivo.android.chayns.calls.action.general.AddErrorListenerCall;
import com.Renrivo.android.chayns.calls.action.general.AdvancedExternalLinkCall;
import com.Renrivo.android.chayns.calls.action.general.AirdentifyAdvertisedCall;
import com.Renrivo.android.chayns.calls.action.general.AssembleRedBearBeaconCall;
import com.Renrivo.android.chayns.calls.action.general.AssembleViansLockCall;
import com.Renrivo.android.chayns.calls.action.general.AuthProvidersLoginCall;
import com.Renrivo.android.chayns.calls.action.general.BackButtonCall;
import com.Renrivo.android.chayns.calls.action.general.BatteryStatusCall;
import com.Renrivo.android.chayns.calls.action.general.BeaconMonitoringStatusCall;
import com.Renrivo.android.chayns.calls.action.general.BikeControlCall;
import com.Renrivo.android.chayns.calls.action.general.BleClientScanCall;
import com.Renrivo.android.chayns.calls.action.general.BleLockActionCall;
import com.Renrivo.android.chayns.calls.action.general.BleLockActionCallV2;
import com.Renrivo.android.chayns.calls.action.general.BleWifiConnectCall;
import com.Renrivo.android.chayns.calls.action.general.BleWifiScanCall;
import com.Renrivo.android.chayns.calls.action.general.BluetoothConnectCall;
import com.Renrivo.android.chayns.calls.action.general.BluetoothConnectionListenerCall;
import com.Renrivo.android.chayns.calls.action.general.BluetoothEnabledCall;
import com.Renrivo.android.chayns.calls.action.general.BluetoothGetConnectedDeviceCall;
import com.Renrivo.android.chayns.calls.action.general.BluetoothPairCall;
import com.Renrivo.android.chayns.calls.action.general.BluetoothSearchCall;
import com.Renrivo.android.chayns.calls.action.general.BluetoothWriteCall;
import com.Renrivo.android.chayns.calls.action.general.CameraRecorderSnapCall;
import com.Renrivo.android.chayns.calls.action.general.CameraRecorderStartCall;
import com.Renrivo.android.chayns.calls.action.general.CaptionButtonCall;
import com.Renrivo.android.chayns.calls.action.general.ChaynsLocationBrowserLoginCall;
import com.Renrivo.android.chayns.calls.action.general.CheckGeoLocationPermissionCall;
import com.Renrivo.android.chayns.calls.action.general.CheckStoragePermissionCall;
import com.Renrivo.android.chayns.calls.action.general.CloseDialogCall;
import com.Renrivo.android.chayns.calls.action.general.CloseDialogWebviewCall;
import com.Renrivo.android.chayns.calls.action.general.CloseInternalURLCall;
import com.Renrivo.android.chayns.calls.action.general.CloseOrRemoveSubTapp;
import com.Renrivo.android.chayns.calls.action.general.CreateOrUpdateSubTapp;
import com.Renrivo.android.chayns.calls.action.general.CreateShortCutCall;
import com.Renrivo.android.chayns.calls.action.general.DateTimePickerCall;
import com.Renrivo.android.chayns.calls.action.general.DavidServerListenerCall;
import com.Renrivo.android.chayns.calls.action.general.DesignSettingsChanged;
import com.Renrivo.android.chayns.calls.action.general.DetectBeaconsCall;
import com.Renrivo.android.chayns.calls.action.general.DeviceStateCall;
import com.Renrivo.android.chayns.calls.action.general.DisableSwipeBackGestureCall;
import com.Renrivo.android.chayns.calls.action.general.DisplayOnCall;
import com.Renrivo.android.chayns.calls.action.general.DownloadFileCall;
import com.Renrivo.android.chayns.calls.action.general.EnableBluetoothCall;
import com.Renrivo.android.chayns.calls.action.general.EnablePullToRefreshCall;
import com.Renrivo.android.chayns.calls.action.general.ExternalLinkCall;
import com.Renrivo.android.chayns.calls.action.general.FTLPlaySoundCall;
import com.Renrivo.android.chayns.calls.action.general.FTLSetVolumeCall;
import com.Renrivo.android.chayns.calls.action.general.FTLStartCall;
import com.Renrivo.android.chayns.calls.action.general.FileUploadCall;
import com.Renrivo.android.chayns.calls.action.general.FindBleAirdentifyCall;
import com.Renrivo.android.chayns.calls.action.general.ForceRerenderWebviewCall;
import com.Renrivo.android.chayns.calls.action.general.GetAccessStateCall;
import com.Renrivo.android.chayns.calls.action.general.GetBeaconHistoryCall;
import com.Renrivo.android.chayns.calls.action.general.GetBleDevicesCall;
import com.Renrivo.android.chayns.calls.action.general.GetCompassDataCall;
import com.Renrivo.android.chayns.calls.action.general.GetLastPushNotificationsCall;
import com.Renrivo.android.chayns.calls.action.general.GetLocationTrackingStateCall;
import com.Renrivo.android.chayns.calls.action.general.GetObjectAppCacheCall;
import com.Renrivo.android.chayns.calls.action.general.GetRadioInfoCall;
import com.Renrivo.android.chayns.calls.action.general.GetSharingApps;
import com.Renrivo.android.chayns.calls.action.general.GetSlitteDataCall;
import com.Renrivo.android.chayns.calls.action.general.GetWebViewOptionsCall;
import com.Renrivo.android.chayns.calls.action.general.GlobalDataCall;
import com.Renrivo.android.chayns.calls.action.general.HeaterControlCall;
import com.Renrivo.android.chayns.calls.action.general.HiddenQRScanCall;
import com.Renrivo.android.chayns.calls.action.general.IWeechDataCall;
import com.Renrivo.android.chayns.calls.action.general.IWeechSendActionCall;
import com.Renrivo.android.chayns.calls.action.general.InteractionIndicator;
import com.Renrivo.android.chayns.calls.action.general.IsNFCEnabledCall;
import com.Renrivo.android.chayns.calls.action.general.IsPTREnabledCall;
import com.Renrivo.android.chayns.calls.action.general.IsPermissionGrantedCall;
import com.Renrivo.android.chayns.calls.action.general.ListBeaconsCall;
import com.Renrivo.android.chayns.calls.action.general.LocationTrackingCall;
import com.Renrivo.android.chayns.calls.action.general.LogoutCall;
import com.Renrivo.android.chayns.calls.action.general.MokoPlugControlCall;
import com.Renrivo.android.chayns.calls.action.general.NFCScanCardRecognitionCall;
import com.Renrivo.android.chayns.calls.action.general.NavigateBackCall;
import com.Renrivo.android.chayns.calls.action.general.NotifyAutoLoginResult;
import com.Renrivo.android.chayns.calls.action.general.OnTappVisibilityChanged;
import com.Renrivo.android.chayns.calls.action.general.OpenCommunicationViewCall;
import com.Renrivo.android.chayns.calls.action.general.OpenDialogWebviewCall;
import com.Renrivo.android.chayns.calls.action.general.OpenPBAQRCodeCall;
import com.Renrivo.android.chayns.calls.action.general.OpenPDFCall;
import com.Renrivo.android.chayns.calls.action.general.OpenPhoneSettingsCall;
import com.Renrivo.android.chayns.calls.action.general.OpenSettingsCall;
import com.Renrivo.android.chayns.calls.action.general.OpenSlidingQRScannerCall;
import com.Renrivo.android.chayns.calls.action.general.OpenUserPageCall;
import com.Renrivo.android.chayns.calls.action.general.OrientationListenerCall;
import com.Renrivo.android.chayns.calls.action.general.OtaRequestPermissionsCall;
import com.Renrivo.android.chayns.calls.action.general.OtaSendCommandCall;
import com.Renrivo.android.chayns.calls.action.general.OtaSetServerTimeStampCall;
import com.Renrivo.android.chayns.calls.action.general.PageChangeListenerCall;
import com.Renrivo.android.chayns.calls.action.general.PlaySoundCall;
import com.Renrivo.android.chayns.calls.action.general.PlaybackControlCall;
import com.Renrivo.android.chayns.calls.action.general.PlaybackURLCall;
import com.Renrivo.android.chayns.calls.action.general.PsLockActionCall;
import com.Renrivo.android.chayns.calls.action.general.PushDataCall;
import com.Renrivo.android.chayns.calls.action.general.QRDetectedCall;
import com.Renrivo.android.chayns.calls.action.general.QRGenerateCall;
import com.Renrivo.android.chayns.calls.action.general.QRScanCall;
import com.Renrivo.android.chayns.calls.action.general.RefreshAccountDataCall;
import com.Renrivo.android.chayns.calls.action.general.RefreshDataCall;
import com.Renrivo.android.chayns.calls.action.general.RefreshRequestedCall;
import com.Renrivo.android.chayns.calls.action.general.RefreshViewCall;
import com.Renrivo.android.chayns.calls.action.general.RegisterNetworkListenerCall;
import com.Renrivo.android.chayns.calls.action.general.RequestGeoLocationCall;
import com.Renrivo.android.chayns.calls.action.general.RequestPermissionCall;
import com.Renrivo.android.chayns.calls.action.general.RequestRatingDialogCall;
import com.Renrivo.android.chayns.calls.action.general.RideDeviceActionCall;
import com.Renrivo.android.chayns.calls.action.general.SaveEventCall;
import com.Renrivo.android.chayns.calls.action.general.ScreenBlinkerCall;
import com.Renrivo.android.chayns.calls.action.general.ScreencastCall;
import com.Renrivo.android.chayns.calls.action.general.ScreenshotCall;
import com.Renrivo.android.chayns.calls.action.general.SelectAlbumCall;
import com.Renrivo.android.chayns.calls.action.general.SelectSmartClientCall;
import com.Renrivo.android.chayns.calls.action.general.SelectTappCall;
import com.Renrivo.android.chayns.calls.action.general.SetActionCallbackCall;
import com.Renrivo.android.chayns.calls.action.general.SetAppIconBadgeCall;
import com.Renrivo.android.chayns.calls.action.general.SetAppSettingsCall;
import com.Renrivo.android.chayns.calls.action.general.SetBeaconTxPowerCall;
import com.Renrivo.android.chayns.calls.action.general.SetBottomTappsCall;
import com.Renrivo.android.chayns.calls.action.general.SetDialogHiddenCall;
import com.Renrivo.android.chayns.calls.action.general.SetKioskTappCall;
import com.Renrivo.android.chayns.calls.action.general.SetLanConfigOnBlePeripheralCall;
import com.Renrivo.android.chayns.calls.action.general.SetLastUsedDavidServerCall;
import com.Renrivo.android.chayns.calls.action.general.SetLocationSettingsCall;
import com.Renrivo.android.chayns.calls.action.general.SetObjectAppCacheCall;
import com.Renrivo.android.chayns.calls.action.general.SetPersonDataCallbackCall;
import com.Renrivo.android.chayns.calls.action.general.SetRFIDNFCCallbackCall;
import com.Renrivo.android.chayns.calls.action.general.SetScreenOrientationCall;
import com.Renrivo.android.chayns.calls.action.general.SetWebViewOptionsCall;
import com.Renrivo.android.chayns.calls.action.general.ShareContentCall;
import com.Renrivo.android.chayns.calls.action.general.ShowARModelCall;
import com.Renrivo.android.chayns.calls.action.general.ShowAppInfoCall;
import com.Renrivo.android.chayns.calls.action.general.ShowDialogCall;
import com.Renrivo.android.chayns.calls.action.general.ShowFBFriendsSelectDialogCall;
import com.Renrivo.android.chayns.calls.action.general.ShowInputDialogCall;
import com.Renrivo.android.chayns.calls.action.general.ShowInternalURL;
import com.Renrivo.android.chayns.calls.action.general.ShowMyChaynsNotificationsDialogCall;
import com.Renrivo.android.chayns.calls.action.general.ShowPictureCall;
import com.Renrivo.android.chayns.calls.action.general.ShowSelectDialogCall;
import com.Renrivo.android.chayns.calls.action.general.ShowSnackbarCall;
import com.Renrivo.android.chayns.calls.action.general.ShowToast;
import com.Renrivo.android.chayns.calls.action.general.ShowVideoCall;
import com.Renrivo.android.chayns.calls.action.general.ShowWaitcursorCall;
import com.Renrivo.android.chayns.calls.action.general.SpeechToTextCall;
import com.Renrivo.android.chayns.calls.action.general.StartInternalActivityCall;
import com.Renrivo.android.chayns.calls.action.general.StoreIWeechBookingCall;
import com.Renrivo.android.chayns.calls.action.general.TakeHiddenPictureCall;
import com.Renrivo.android.chayns.calls.action.general.TakeUploadImageCall;
import com.Renrivo.android.chayns.calls.action.general.TappCommunicationCall;
import com.Renrivo.android.chayns.calls.action.general.TextToSpeechCall;
import com.Renrivo.android.chayns.calls.action.general.TobitAccessTokenRenewCall;
import com.Renrivo.android.chayns.calls.action.general.TobitFacebookLoginCall;
import com.Renrivo.android.chayns.calls.action.general.TobitLoginCall;
import com.Renrivo.android.chayns.calls.action.general.TobitWebtokenLoginCall;
import com.Renrivo.android.chayns.calls.action.general.ToggleTitleImageCall;
import com.Renrivo.android.chayns.calls.action.general.TransparencyBarcodeScanCall;
import com.Renrivo.android.chayns.calls.action.general.UpdateChaynsIDCall;
import com.Renrivo.android.chayns.calls.action.general.UpdateFloatingActionButtonCall;
import com.Renrivo.android.chayns.calls.action.general.UpdateTappCall;
import com.Renrivo.android.chayns.calls.action.general.UploadImageCall;
import com.Renrivo.android.chayns.calls.action.general.VibrateCall;
import com.Renrivo.android.chayns.calls.action.general.WatchdogCall;
import com.Renrivo.android.chayns.calls.action.general.ZimoGetDataCall;
import com.Renrivo.android.chayns.calls.action.general.ZimoScooterRequestPermissionCall;
import com.Renrivo.android.chayns.calls.action.general.ZimoSendActionCall;
import com.Renrivo.android.chayns.calls.commands.General;
import com.Renrivo.android.chayns.calls.data.All;
import com.Renrivo.android.chayns.calls.data.ICallsWebview;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

/**
 * Adds a script entry point under its own interface name on top of BaseCallsInterface and keeps
 * the inherited steps for reading and executing calls; what is specific to this class is the table
 * in getType that links actions to payload types.
 */
public class ChaynsLocationCallsInterface extends BaseCallsInterface {

    /**
     * Java requires super to run first, and only then is the inherited getWebView() used to
     * register this object with the webview. On Android, an object added with
     * addJavascriptInterface shows up in page script only after the next page load, so a page that
     * is already showing may need a reload before it can reach jsonCall.
     */
    public ChaynsLocationCallsInterface(All mAll, ICallsWebview webview) {
        super(mAll, webview);
        // The object is registered under the name in JS_INTERFACE_NEW, and script reaches only its
        // methods annotated with @JavascriptInterface; in this class that is jsonCall.
        getWebView().addJavascriptInterface(this, JS_INTERFACE_NEW);
    }

    /**
     * Log tag built from the class's simple name. call uses it for the info line written for each
     * action and for the error line when a call fails.
     */
    private static final String TAG = ChaynsLocationCallsInterface.class.getSimpleName();
    /**
     * Name under which page script sees this object; for example, a page would call
     * chaynsAppLocation.jsonCall(json). Renaming it breaks every page that still uses the old
     * name, since registration happens only in the constructor.
     */
    private static final String JS_INTERFACE_NEW = "chaynsAppLocation";

    /**
     * Default call method indirection
     *
     * @param callString call string
     */
    @JavascriptInterface
    public void jsonCall(String callString) {
        // Script enters here; this method adds nothing of its own and hands the raw string to call
        // unchanged. WebView runs methods exposed to JavaScript on a background thread of its own
        // rather than the main thread, so call, getBaseCall, getType and executeCall all begin on
        // that thread.
        call(callString);
    }

    /**
     * Overrides the inherited call so that strings arriving here are resolved against this class's
     * getType table before they reach executeCall.
     */
    @Override
    public void call(String callString) {
        // A null string returns at once, before the try block, and nothing is logged for it.
        if (callString == null) {
            return;
        }

        try {
            // An empty string also returns without any log line. length() is never negative, so <=
            // 0 here means exactly zero; for example, jsonCall("") ends at this check.
            if (callString.length() <= 0) {
                return;
            }

            // getBaseCall is inherited. Here its result supplies only the action constant; the
            // full callString is kept and passed on unchanged to executeCall below.
            ActionBaseCall baseCall = getBaseCall(callString);

            // A null base call ends processing with no log line, so a string that getBaseCall
            // can't turn into a base call leaves no trace from this method.
            if (baseCall == null) {
                return;
            }

            // The action constant drives both the log line and the type lookup that follow.
            General general = baseCall.getAction();
            // Written at info level for every call that gets this far, including actions that
            // getType can't resolve and that are therefore never executed; the constant is shown
            // through its string form.
            Log.i(TAG, "ChaynsCall: " + general);

            // getType returns null both for a null action and for any constant that has no case in
            // its switch.
            Type callType = getType(general);

            // Only a resolved Type leads to execution; an action with no case is logged by the
            // line above and then dropped without an error. Example: an action of SHOW_TOAST gives
            // the Type RootChaynsCall<ShowToast>, and executeCall receives the base call, the
            // untouched string and that Type.
            if (callType != null) {
                // executeCall gets the original text, not only baseCall, together with the generic
                // Type to read it against.
                executeCall(baseCall, callString, callType);
            }

        } catch (Exception e) {
            // The catch covers failures in getBaseCall, getType and executeCall alike. They are
            // logged with their stack trace and not rethrown, so no exception reaches the script
            // that called jsonCall. Errors, as opposed to Exceptions, are not caught here.
            Log.e(TAG, "Error while executing chayns call", e);
        }
    }

    /**
     * Links an action constant to the generic Type RootChaynsCall<X>, where X is the payload class
     * for that action. Each case builds an anonymous TypeToken subclass because Java erases
     * generic arguments at runtime: the subclass records RootChaynsCall<X> as its generic
     * superclass, and getType() reads it back. Without the trailing {} only the raw RootChaynsCall
     * could be named. A new token object is made on every lookup, and nothing is cached between
     * calls.
     */
    private Type getType(General general) {
        // The guard is needed because a switch on a null enum reference throws
        // NullPointerException. Here null returns null instead, and call then skips execution
        // without logging an error.
        if (general == null) return null;

        // Starts as null and stays null for any constant without a case, because the switch has no
        // default branch. A constant added to General without a case here makes its calls get
        // logged and then do nothing.
        Type type = null;

        // Each case assigns one Type and then breaks. A missing break would fall through and
        // replace type with the next case's token, so that action would be executed against the
        // wrong payload class.
        switch (general) {
            // The pairing between constants and classes is set by this table, not by any naming
            // rule. ENABLE_PTR pairs with EnablePullToRefreshCall, and IS_PTR_ENABLED further down
            // pairs with a separate IsPTREnabledCall.
            case ENABLE_PTR:
                type = new TypeToken<RootChaynsCall<EnablePullToRefreshCall>>() {
                }.getType();
                break;
            case SHOW_WAITCURSOR:
                type = new TypeToken<RootChaynsCall<ShowWaitcursorCall>>() {
                }.getType();
                break;
            // SELECT_TAB pairs with SelectTappCall, so a search for a class named after the
            // constant will not find it.
            case SELECT_TAB:
                type = new TypeToken<RootChaynsCall<SelectTappCall>>() {
                }.getType();
                break;
            // SELECT_ALBUM and SHOW_PICTURE each map to their own class; neither shares a payload
            // with the image upload constants further down.
            case SELECT_ALBUM:
                type = new TypeToken<RootChaynsCall<SelectAlbumCall>>() {
                }.getType();
                break;
            case SHOW_PICTURE:
                type = new TypeToken<RootChaynsCall<ShowPictureCall>>() {
                }.getType();
                break;
            // SHOW_CAPTIONBUTTON maps to CaptionButtonCall and SHOW_BACKBUTTON to BackButtonCall;
            // the SHOW_ prefix of the constant is dropped from the class name.
            case SHOW_CAPTIONBUTTON:
                type = new TypeToken<RootChaynsCall<CaptionButtonCall>>() {
                }.getType();
                break;
            // EXTERNAL_LINK and ADVANCED_EXTERNAL_LINK further down map to separate classes,
            // ExternalLinkCall and AdvancedExternalLinkCall, so a page picks the payload shape
            // through the constant it sends.
            case EXTERNAL_LINK:
                type = new TypeToken<RootChaynsCall<ExternalLinkCall>>() {
                }.getType();
                break;
            case SHOW_BACKBUTTON:
                type = new TypeToken<RootChaynsCall<BackButtonCall>>() {
                }.getType();
                break;
            case REQUEST_GEO_LOCATION:
                type = new TypeToken<RootChaynsCall<RequestGeoLocationCall>>() {
                }.getType();
                break;
            case SHOW_VIDEO:
                type = new TypeToken<RootChaynsCall<ShowVideoCall>>() {
                }.getType();
                break;
            case SHOW_DIALOG:
                type = new TypeToken<RootChaynsCall<ShowDialogCall>>() {
                }.getType();
                break;
            // GET_GLOBAL_INFORMATION pairs with GlobalDataCall, a class name that doesn't repeat
            // the constant's wording.
            case GET_GLOBAL_INFORMATION:
                type = new TypeToken<RootChaynsCall<GlobalDataCall>>() {
                }.getType();
                break;
            case VIBRATE:
                type = new TypeToken<RootChaynsCall<VibrateCall>>() {
                }.getType();
                break;
            case NAVIGATEBACK:
                type = new TypeToken<RootChaynsCall<NavigateBackCall>>() {
                }.getType();
                break;
            // FILE_CHOOSER resolves to UploadImageCall. FILE_UPLOAD below resolves to
            // FileUploadCall and TAKE_PHOTO to TakeUploadImageCall, so these three constants lead
            // to three different payload types.
            case FILE_CHOOSER:
                type = new TypeToken<RootChaynsCall<UploadImageCall>>() {
                }.getType();
                break;
            // The two PLAYBACK_CONTROL constants share a prefix but not a class: SET_STREAMURL
            // gives PlaybackURLCall and PLAYPAUSE gives PlaybackControlCall.
            case PLAYBACK_CONTROL_SET_STREAMURL:
                type = new TypeToken<RootChaynsCall<PlaybackURLCall>>() {
                }.getType();
                break;
            case PLAYBACK_CONTROL_PLAYPAUSE:
                type = new TypeToken<RootChaynsCall<PlaybackControlCall>>() {
                }.getType();
                break;
            case SET_APP_SETTINGS:
                type = new TypeToken<RootChaynsCall<SetAppSettingsCall>>() {
                }.getType();
                break;
            case SAVE_EVENT:
                type = new TypeToken<RootChaynsCall<SaveEventCall>>() {
                }.getType();
                break;
            case DATETIME_PICKER:
                type = new TypeToken<RootChaynsCall<DateTimePickerCall>>() {
                }.getType();
                break;
            // SHOW_URL pairs with ShowInternalURL and CLOSE_INTERNAL_URL below pairs with
            // CloseInternalURLCall. Like OnTappVisibilityChanged, GetSharingApps,
            // InteractionIndicator and ShowToast, ShowInternalURL lacks the Call suffix that many
            // payload classes here carry.
            case SHOW_URL:
                type = new TypeToken<RootChaynsCall<ShowInternalURL>>() {
                }.getType();
                break;
            case GET_SLITTE_DATA:
                type = new TypeToken<RootChaynsCall<GetSlitteDataCall>>() {
                }.getType();
                break;
            // CREATE_QR_CODE gives QRGenerateCall and SCAN_QR_CODE gives QRScanCall.
            // HIDDEN_QR_SCAN, DETECT_QR_CODE, OPEN_SLIDING_QR_SCANNER, OPEN_PBA_QR_CODE and
            // TRANSPARENCY_BARCODE_SCAN further down each have a class of their own.
            case CREATE_QR_CODE:
                type = new TypeToken<RootChaynsCall<QRGenerateCall>>() {
                }.getType();
                break;
            case SCAN_QR_CODE:
                type = new TypeToken<RootChaynsCall<QRScanCall>>() {
                }.getType();
                break;
            case GET_BEACONHISTORY:
                type = new TypeToken<RootChaynsCall<GetBeaconHistoryCall>>() {
                }.getType();
                break;
            // The two NFC callback constants map to separate classes: PERSONID to
            // SetPersonDataCallbackCall and RFID to SetRFIDNFCCallbackCall.
            case NFC_CALLBACK_PERSONID:
                type = new TypeToken<RootChaynsCall<SetPersonDataCallbackCall>>() {
                }.getType();
                break;
            case NFC_CALLBACK_RFID:
                type = new TypeToken<RootChaynsCall<SetRFIDNFCCallbackCall>>() {
                }.getType();
                break;
            // GET_BEACONS pairs with ListBeaconsCall. GET_BEACONHISTORY, BEACON_MONITORING_STATUS
            // and DETECT_BEACONS each use a different class.
            case GET_BEACONS:
                type = new TypeToken<RootChaynsCall<ListBeaconsCall>>() {
                }.getType();
                break;

            // The classic Bluetooth constants (search, connect, write, pair, connection listener
            // and connected device) each resolve to their own class; BLUETOOTH_PAIR and the two
            // listener-related ones sit further down the switch.
            case BLUETOOTH_SEARCH:
                type = new TypeToken<RootChaynsCall<BluetoothSearchCall>>() {
                }.getType();
                break;
            case BLUETOOTH_CONNECT:
                type = new TypeToken<RootChaynsCall<BluetoothConnectCall>>() {
                }.getType();
                break;
            case BLUETOOTH_WRITE:
                type = new TypeToken<RootChaynsCall<BluetoothWriteCall>>() {
                }.getType();
                break;
            // BLUETOOTH_ENABLE and BLUETOOTH_ENABLED differ by one letter but map to
            // EnableBluetoothCall and BluetoothEnabledCall. Swapping the two cases would hand
            // executeCall the other payload type for each.
            case BLUETOOTH_ENABLE:
                type = new TypeToken<RootChaynsCall<EnableBluetoothCall>>() {
                }.getType();
                break;
            case BLUETOOTH_ENABLED:
                type = new TypeToken<RootChaynsCall<BluetoothEnabledCall>>() {
                }.getType();
                break;
            case BEACON_MONITORING_STATUS:
                type = new TypeToken<RootChaynsCall<BeaconMonitoringStatusCall>>() {
                }.getType();
                break;

            // The three FTL constants map one to one to FTLStartCall, FTLPlaySoundCall and
            // FTLSetVolumeCall. FTL_SET_VOLUME is listed much further down, and a second case for
            // any constant would fail to compile, since Java rejects duplicate case labels.
            case FTL_START:
                type = new TypeToken<RootChaynsCall<FTLStartCall>>() {
                }.getType();
                break;
            case FTL_PLAY_SOUND:
                type = new TypeToken<RootChaynsCall<FTLPlaySoundCall>>() {
                }.getType();
                break;

            // SHOW_SELECT_DIALOG, SHOW_DIALOG, SHOW_INPUT_DIALOG and the friends select dialog
            // constant each resolve to a separate dialog class; none of them share a payload type.
            case SHOW_SELECT_DIALOG:
                type = new TypeToken<RootChaynsCall<ShowSelectDialogCall>>() {
                }.getType();
                break;
            case SHOW_FB_FRIENDS_SELECT_DIALOG:
                type = new TypeToken<RootChaynsCall<ShowFBFriendsSelectDialogCall>>() {
                }.getType();
                break;

            // The login constants in this group and AUTH_PROVIDER_LOGIN and CHAYNS_LOCATION_LOGIN
            // further down each pair with their own class; there is no shared login payload.
            case TOBIT_WEBTOKEN_LOGIN:
                type = new TypeToken<RootChaynsCall<TobitWebtokenLoginCall>>() {
                }.getType();
                break;
            case TOBIT_FACEBOOK_LOGIN:
                type = new TypeToken<RootChaynsCall<TobitFacebookLoginCall>>() {
                }.getType();
                break;
            case TOBIT_LOGIN:
                type = new TypeToken<RootChaynsCall<TobitLoginCall>>() {
                }.getType();
                break;
            case TOBIT_ACCESSTOKEN_RENEW:
                type = new TypeToken<RootChaynsCall<TobitAccessTokenRenewCall>>() {
                }.getType();
                break;
            case LOGOUT:
                type = new TypeToken<RootChaynsCall<LogoutCall>>() {
                }.getType();
                break;
            // REFRESH_ACCOUNTDATA is one of four refresh constants; REFRESH_DATA, REFRESH_VIEW and
            // REFRESH_REQUESTED below map to RefreshDataCall, RefreshViewCall and
            // RefreshRequestedCall.
            case REFRESH_ACCOUNTDATA:
                type = new TypeToken<RootChaynsCall<RefreshAccountDataCall>>() {
                }.getType();
                break;
            case OPEN_USER_PAGE:
                type = new TypeToken<RootChaynsCall<OpenUserPageCall>>() {
                }.getType();
                break;
            case CREATE_TAPP_SHORTCUT:
                type = new TypeToken<RootChaynsCall<CreateShortCutCall>>() {
                }.getType();
                break;
            case ON_TAPP_VISIBILITY_CHANGED:
                type = new TypeToken<RootChaynsCall<OnTappVisibilityChanged>>() {
                }.getType();
                break;
            case OPEN_PBA_QR_CODE:
                type = new TypeToken<RootChaynsCall<OpenPBAQRCodeCall>>() {
                }.getType();
                break;
            case CLOSE_INTERNAL_URL:
                type = new TypeToken<RootChaynsCall<CloseInternalURLCall>>() {
                }.getType();
                break;
            // ACCESSTOKEN_STATUS_CHANGED pairs with AccessTokenChangeCall.
            case ACCESSTOKEN_STATUS_CHANGED:
                type = new TypeToken<RootChaynsCall<AccessTokenChangeCall>>() {
                }.getType();
                break;
            // ADD_ERROR_LISTENER uses AddErrorListenerCall from the general package, while
            // REGISTER_ERROR_LISTENER below uses RegisterErrorListenerCall imported from the base
            // package; both reach executeCall in the same way.
            case ADD_ERROR_LISTENER:
                type = new TypeToken<RootChaynsCall<AddErrorListenerCall>>() {
                }.getType();
                break;
            // Creating or updating a sub tapp and closing or removing one are separate constants
            // with separate classes, CreateOrUpdateSubTapp and CloseOrRemoveSubTapp.
            case CREATE_OR_UPDATE_SUBTAPP:
                type = new TypeToken<RootChaynsCall<CreateOrUpdateSubTapp>>() {
                }.getType();
                break;
            case CLOSE_OR_REMOVE_SUBTAPP:
                type = new TypeToken<RootChaynsCall<CloseOrRemoveSubTapp>>() {
                }.getType();
                break;
            case UPDATE_FLOATING_ACTION_BUTTON:
                type = new TypeToken<RootChaynsCall<UpdateFloatingActionButtonCall>>() {
                }.getType();
                break;
            // Writing to and reading from the object app cache use separate classes,
            // SetObjectAppCacheCall and GetObjectAppCacheCall, so each direction has its own
            // payload shape.
            case SET_OBJECT_APP_CACHE:
                type = new TypeToken<RootChaynsCall<SetObjectAppCacheCall>>() {
                }.getType();
                break;
            case GET_OBJECT_APP_CACHE:
                type = new TypeToken<RootChaynsCall<GetObjectAppCacheCall>>() {
                }.getType();
                break;
            case REGISTER_ERROR_LISTENER:
                type = new TypeToken<RootChaynsCall<RegisterErrorListenerCall>>() {
                }.getType();
                break;
            // REGISTER_NETWORK_LISTENER maps to RegisterNetworkListenerCall from the general
            // package, unlike REGISTER_ERROR_LISTENER just above.
            case REGISTER_NETWORK_LISTENER:
                type = new TypeToken<RootChaynsCall<RegisterNetworkListenerCall>>() {
                }.getType();
                break;

            // GET_SHARING_APPS pairs with GetSharingApps and SHARE_CONTENT with ShareContentCall,
            // two separate payload types.
            case GET_SHARING_APPS:
                type = new TypeToken<RootChaynsCall<GetSharingApps>>() {
                }.getType();
                break;
            case SHARE_CONTENT:
                type = new TypeToken<RootChaynsCall<ShareContentCall>>() {
                }.getType();
                break;
            // The speech constants run in opposite directions and map to SpeechToTextCall and
            // TextToSpeechCall; the names are easy to swap by mistake.
            case SPEECH_TO_TEXT:
                type = new TypeToken<RootChaynsCall<SpeechToTextCall>>() {
                }.getType();
                break;
            case TEXT_TO_SPEECH:
                type = new TypeToken<RootChaynsCall<TextToSpeechCall>>() {
                }.getType();
                break;
            case TOGGLE_TITLE_IMAGE:
                type = new TypeToken<RootChaynsCall<ToggleTitleImageCall>>() {
                }.getType();
                break;
            case NFC_SCAN_CARD_RECOGNITION:
                type = new TypeToken<RootChaynsCall<NFCScanCardRecognitionCall>>() {
                }.getType();
                break;
            case UPDATE_CHAYNS_ID:
                type = new TypeToken<RootChaynsCall<UpdateChaynsIDCall>>() {
                }.getType();
                break;
            case DISPLAY_ON:
                type = new TypeToken<RootChaynsCall<DisplayOnCall>>() {
                }.getType();
                break;
            case SET_KIOSK_TAPP:
                type = new TypeToken<RootChaynsCall<SetKioskTappCall>>() {
                }.getType();
                break;
            case SET_SCREEN_ORIENTATION:
                type = new TypeToken<RootChaynsCall<SetScreenOrientationCall>>() {
                }.getType();
                break;

            case SCREEN_BLINKER:
                type = new TypeToken<RootChaynsCall<ScreenBlinkerCall>>() {
                }.getType();
                break;

            case PLAY_SOUND:
                type = new TypeToken<RootChaynsCall<PlaySoundCall>>() {
                }.getType();
                break;
            // Setting and reading webview options use SetWebViewOptionsCall and
            // GetWebViewOptionsCall, one class for each direction.
            case SET_WEBVIEW_OPTIONS:
                type = new TypeToken<RootChaynsCall<SetWebViewOptionsCall>>() {
                }.getType();
                break;
            case GET_WEBVIEW_OPTIONS:
                type = new TypeToken<RootChaynsCall<GetWebViewOptionsCall>>() {
                }.getType();
                break;
            case SHOW_INPUT_DIALOG:
                type = new TypeToken<RootChaynsCall<ShowInputDialogCall>>() {
                }.getType();
                break;
            case SET_APP_ICON_BADGE:
                type = new TypeToken<RootChaynsCall<SetAppIconBadgeCall>>() {
                }.getType();
                break;
            case WATCHDOG:
                type = new TypeToken<RootChaynsCall<WatchdogCall>>() {
                }.getType();
                break;
            case UPDATE_TAPP:
                type = new TypeToken<RootChaynsCall<UpdateTappCall>>() {
                }.getType();
                break;
            case FTL_SET_VOLUME:
                type = new TypeToken<RootChaynsCall<FTLSetVolumeCall>>() {
                }.getType();
                break;
            case SHOW_SNACKBAR:
                type = new TypeToken<RootChaynsCall<ShowSnackbarCall>>() {
                }.getType();
                break;
            case FILE_UPLOAD:
                type = new TypeToken<RootChaynsCall<FileUploadCall>>() {
                }.getType();
                break;

            // CLOSE_DIALOG gives CloseDialogCall, while CLOSE_DIALOG_WEBVIEW and
            // OPEN_DIALOG_WEBVIEW below give CloseDialogWebviewCall and OpenDialogWebviewCall.
            case CLOSE_DIALOG:
                type = new TypeToken<RootChaynsCall<CloseDialogCall>>() {
                }.getType();
                break;

            case INTERACTION_INDICATOR:
                type = new TypeToken<RootChaynsCall<InteractionIndicator>>() {
                }.getType();
                break;
            case IS_NFC_ENABLED:
                type = new TypeToken<RootChaynsCall<IsNFCEnabledCall>>() {
                }.getType();
                break;
            // GET_LAST_PUSH_NOTIFICATION_ITEMS pairs with GetLastPushNotificationsCall, and
            // GET_PUSH_INFORMATION further down pairs with PushDataCall.
            case GET_LAST_PUSH_NOTIFICATION_ITEMS:
                type = new TypeToken<RootChaynsCall<GetLastPushNotificationsCall>>() {
                }.getType();
                break;
            case TAKE_HIDDEN_PICTURE:
                type = new TypeToken<RootChaynsCall<TakeHiddenPictureCall>>() {
                }.getType();
                break;
            case HIDDEN_QR_SCAN:
                type = new TypeToken<RootChaynsCall<HiddenQRScanCall>>() {
                }.getType();
                break;
            // LOCATION_TRACKING and GET_LOCATION_TRACKING_STATE map to LocationTrackingCall and
            // GetLocationTrackingStateCall, one class for each constant.
            case LOCATION_TRACKING:
                type = new TypeToken<RootChaynsCall<LocationTrackingCall>>() {
                }.getType();
                break;
            case GET_LOCATION_TRACKING_STATE:
                type = new TypeToken<RootChaynsCall<GetLocationTrackingStateCall>>() {
                }.getType();
                break;
            case REFRESH_DATA:
                type = new TypeToken<RootChaynsCall<RefreshDataCall>>() {
                }.getType();
                break;
            case REFRESH_VIEW:
                type = new TypeToken<RootChaynsCall<RefreshViewCall>>() {
                }.getType();
                break;
            // START_CAMERARECORDER gives CameraRecorderStartCall and CAPTURE_CAMERARECORDER gives
            // CameraRecorderSnapCall.
            case START_CAMERARECORDER:
                type = new TypeToken<RootChaynsCall<CameraRecorderStartCall>>() {
                }.getType();
                break;
            case CAPTURE_CAMERARECORDER:
                type = new TypeToken<RootChaynsCall<CameraRecorderSnapCall>>() {
                }.getType();
                break;
            // The three OTA constants map one to one to OtaRequestPermissionsCall,
            // OtaSetServerTimeStampCall and OtaSendCommandCall.
            case OTA_REQUEST_PERMISSION:
                type = new TypeToken<RootChaynsCall<OtaRequestPermissionsCall>>() {
                }.getType();
                break;
            case OTA_SET_SERVER_TIMESTAMP:
                type = new TypeToken<RootChaynsCall<OtaSetServerTimeStampCall>>() {
                }.getType();
                break;
            case OTA_SEND_COMMAND:
                type = new TypeToken<RootChaynsCall<OtaSendCommandCall>>() {
                }.getType();
                break;
            case GET_BATTERY_STATE:
                type = new TypeToken<RootChaynsCall<BatteryStatusCall>>() {
                }.getType();
                break;
            case GET_DEVICE_STATE:
                type = new TypeToken<RootChaynsCall<DeviceStateCall>>() {
                }.getType();
                break;
            case BLUETOOTH_PAIR:
                type = new TypeToken<RootChaynsCall<BluetoothPairCall>>() {
                }.getType();
                break;
            // TAKE_PHOTO resolves to TakeUploadImageCall, not to UploadImageCall, which
            // FILE_CHOOSER uses.
            case TAKE_PHOTO:
                type = new TypeToken<RootChaynsCall<TakeUploadImageCall>>() {
                }.getType();
                break;
            case ADVANCED_EXTERNAL_LINK:
                type = new TypeToken<RootChaynsCall<AdvancedExternalLinkCall>>() {
                }.getType();
                break;
            case SHOW_MYCHAYNS_NOTIFICATIONS_DIALOG:
                type = new TypeToken<RootChaynsCall<ShowMyChaynsNotificationsDialogCall>>() {
                }.getType();
                break;
            case BLUETOOTH_CONNECTION_LISTENER:
                type = new TypeToken<RootChaynsCall<BluetoothConnectionListenerCall>>() {
                }.getType();
                break;
            case BLUETOOTH_GET_CONNECTED_DEVICE:
                type = new TypeToken<RootChaynsCall<BluetoothGetConnectedDeviceCall>>() {
                }.getType();
                break;
            // BLE_SCAN pairs with BleClientScanCall. The BLE Wi-Fi scan and connect constants just
            // below have classes of their own.
            case BLE_SCAN:
                type = new TypeToken<RootChaynsCall<BleClientScanCall>>() {
                }.getType();
                break;
            case BLE_WIFI_SCAN:
                type = new TypeToken<RootChaynsCall<BleWifiScanCall>>() {
                }.getType();
                break;
            case BLE_WIFI_CONNECT:
                type = new TypeToken<RootChaynsCall<BleWifiConnectCall>>() {
                }.getType();
                break;

            case SHOW_APP_INFO:
                type = new TypeToken<RootChaynsCall<ShowAppInfoCall>>() {
                }.getType();
                break;
            // CHECK_GEO_PERMISSION, CHECK_STORAGE_PERMISSION, REQUEST_APP_PERMISSION and
            // IS_PERMISSION_GRANTED are spread through the switch and each resolve to a separate
            // permission class.
            case CHECK_GEO_PERMISSION:
                type = new TypeToken<RootChaynsCall<CheckGeoLocationPermissionCall>>() {
                }.getType();
                break;
            case REFRESH_REQUESTED:
                type = new TypeToken<RootChaynsCall<RefreshRequestedCall>>() {
                }.getType();
                break;
            case FORCE_RERENDER_WEBVIEW:
                type = new TypeToken<RootChaynsCall<ForceRerenderWebviewCall>>() {
                }.getType();
                break;
            case CHAYNS_LOCATION_LOGIN:
                type = new TypeToken<RootChaynsCall<ChaynsLocationBrowserLoginCall>>() {
                }.getType();
                break;

            case IS_PTR_ENABLED:
                type = new TypeToken<RootChaynsCall<IsPTREnabledCall>>() {
                }.getType();
                break;

            // FIND_BLE_PERSONS and BLE_PERSONS_ADVERTISED pair with FindBleAirdentifyCall and
            // AirdentifyAdvertisedCall, class names that don't repeat the constants' wording.
            case FIND_BLE_PERSONS:
                type = new TypeToken<RootChaynsCall<FindBleAirdentifyCall>>() {
                }.getType();
                break;
            case BLE_PERSONS_ADVERTISED:
                type = new TypeToken<RootChaynsCall<AirdentifyAdvertisedCall>>() {
                }.getType();
                break;

            case REQUEST_APP_PERMISSION:
                type = new TypeToken<RootChaynsCall<RequestPermissionCall>>() {
                }.getType();
                break;
            case START_INTERNAL_ACTIVITY:
                type = new TypeToken<RootChaynsCall<StartInternalActivityCall>>() {
                }.getType();
                break;
            case OPEN_DIALOG_WEBVIEW:
                type = new TypeToken<RootChaynsCall<OpenDialogWebviewCall>>() {
                }.getType();
                break;
            case CLOSE_DIALOG_WEBVIEW:
                type = new TypeToken<RootChaynsCall<CloseDialogWebviewCall>>() {
                }.getType();
                break;
            case AUTH_PROVIDER_LOGIN:
                type = new TypeToken<RootChaynsCall<AuthProvidersLoginCall>>() {
                }.getType();
                break;
            case GET_BLE_DEVICES:
                type = new TypeToken<RootChaynsCall<GetBleDevicesCall>>() {
                }.getType();
                break;
            // OPEN_PHONE_SETTINGS gives OpenPhoneSettingsCall, while OPEN_APP_SETTINGS further
            // down gives OpenSettingsCall.
            case OPEN_PHONE_SETTINGS:
                type = new TypeToken<RootChaynsCall<OpenPhoneSettingsCall>>() {
                }.getType();
                break;
            case GET_RADIO_INFO:
                type = new TypeToken<RootChaynsCall<GetRadioInfoCall>>() {
                }.getType();
                break;
            case GET_ACCESS_STATE:
                type = new TypeToken<RootChaynsCall<GetAccessStateCall>>() {
                }.getType();
                break;
            // TAPP_DIALOG_COMMUNICATION pairs with TappCommunicationCall.
            case TAPP_DIALOG_COMMUNICATION:
                type = new TypeToken<RootChaynsCall<TappCommunicationCall>>() {
                }.getType();
                break;
            case GET_PUSH_INFORMATION:
                type = new TypeToken<RootChaynsCall<PushDataCall>>() {
                }.getType();
                break;
            case SET_ACTION_CALLBACK:
                type = new TypeToken<RootChaynsCall<SetActionCallbackCall>>() {
                }.getType();
                break;
            case ORIENTATION_LISTENER:
                type = new TypeToken<RootChaynsCall<OrientationListenerCall>>() {
                }.getType();
                break;
            case REQUEST_ZIMO_PERMISSION:
                type = new TypeToken<RootChaynsCall<ZimoScooterRequestPermissionCall>>() {
                }.getType();
                break;
            // The SEND_*_ACTION constants, this one and those for the lock and ride device below,
            // each map to a separate action class; no payload class is shared between them.
            case SEND_ZIMO_ACTION:
                type = new TypeToken<RootChaynsCall<ZimoSendActionCall>>() {
                }.getType();
                break;
            case GET_ZIMO_DATA:
                type = new TypeToken<RootChaynsCall<ZimoGetDataCall>>() {
                }.getType();
                break;
            case SEND_PSLOCK_ACTION:
                type = new TypeToken<RootChaynsCall<PsLockActionCall>>() {
                }.getType();
                break;
            case SEND_RIDE_DEVICE_ACTION:
                type = new TypeToken<RootChaynsCall<RideDeviceActionCall>>() {
                }.getType();
                break;
            case SEND_IWEECH_ACTION:
                type = new TypeToken<RootChaynsCall<IWeechSendActionCall>>() {
                }.getType();
                break;
            case GET_IWEECH_DATA:
                type = new TypeToken<RootChaynsCall<IWeechDataCall>>() {
                }.getType();
                break;
            case CHECK_STORAGE_PERMISSION:
                type = new TypeToken<RootChaynsCall<CheckStoragePermissionCall>>() {
                }.getType();
                break;
            case PAGE_CHANGE_LISTENER:
                type = new TypeToken<RootChaynsCall<PageChangeListenerCall>>() {
                }.getType();
                break;
            case OPEN_APP_SETTINGS:
                type = new TypeToken<RootChaynsCall<OpenSettingsCall>>() {
                }.getType();
                break;
            case SET_BOTTOM_TAPPS:
                type = new TypeToken<RootChaynsCall<SetBottomTappsCall>>() {
                }.getType();
                break;
            // DETECT_QR_CODE pairs with QRDetectedCall, which is separate from QRScanCall used by
            // SCAN_QR_CODE.
            case DETECT_QR_CODE:
                type = new TypeToken<RootChaynsCall<QRDetectedCall>>() {
                }.getType();
                break;
            case SET_LOCATION_SETTINGS:
                type = new TypeToken<RootChaynsCall<SetLocationSettingsCall>>() {
                }.getType();
                break;
            case DOWNLOAD_FILE:
                type = new TypeToken<RootChaynsCall<DownloadFileCall>>() {
                }.getType();
                break;
            case SET_DIALOG_HIDDEN:
                type = new TypeToken<RootChaynsCall<SetDialogHiddenCall>>() {
                }.getType();
                break;
            case DISABLE_SWIPEBACK_GESTURE:
                type = new TypeToken<RootChaynsCall<DisableSwipeBackGestureCall>>() {
                }.getType();
                break;
            case SET_LAST_USED_DAVID_SERVER:
                type = new TypeToken<RootChaynsCall<SetLastUsedDavidServerCall>>() {
                }.getType();
                break;
            case STORE_IWEECH_BOOKING:
                type = new TypeToken<RootChaynsCall<StoreIWeechBookingCall>>() {
                }.getType();
                break;
            // SEND_BLE_LOCK_ACTION and SEND_BLE_LOCK_ACTION_V2 sit apart in the switch and map to
            // BleLockActionCall and BleLockActionCallV2. Both stay reachable, so the constant a
            // page sends decides which payload type is used.
            case SEND_BLE_LOCK_ACTION:
                type = new TypeToken<RootChaynsCall<BleLockActionCall>>() {
                }.getType();
                break;
            case OPEN_COMMUNICATION_VIEW:
                type = new TypeToken<RootChaynsCall<OpenCommunicationViewCall>>() {
                }.getType();
                break;
            case DESIGN_SETTINGS_CHANGED:
                type = new TypeToken<RootChaynsCall<DesignSettingsChanged>>() {
                }.getType();
                break;
            case OPEN_SLIDING_QR_SCANNER:
                type = new TypeToken<RootChaynsCall<OpenSlidingQRScannerCall>>() {
                }.getType();
                break;
            // NOTIFIY_AUTOLOGIN_RESULT maps to NotifyAutoLoginResult, a payload class without the
            // Call suffix.
            case NOTIFIY_AUTOLOGIN_RESULT:
                type = new TypeToken<RootChaynsCall<NotifyAutoLoginResult>>() {
                }.getType();
                break;
            // SCREENSHOT and SCREENCAST are separate constants with separate classes,
            // ScreenshotCall and ScreencastCall.
            case SCREENSHOT:
                type = new TypeToken<RootChaynsCall<ScreenshotCall>>() {
                }.getType();
                break;
            case SCREENCAST:
                type = new TypeToken<RootChaynsCall<ScreencastCall>>() {
                }.getType();
                break;
            case SEND_BLE_LOCK_ACTION_V2:
                type = new TypeToken<RootChaynsCall<BleLockActionCallV2>>() {
                }.getType();
                break;
            case DETECT_BEACONS:
                type = new TypeToken<RootChaynsCall<DetectBeaconsCall>>() {
                }.getType();
                break;
            case ASSEMBLE_REDBEAR_BEACON:
                type = new TypeToken<RootChaynsCall<AssembleRedBearBeaconCall>>() {
                }.getType();
                break;
            case MOKOPLUG_CONTROL:
                type = new TypeToken<RootChaynsCall<MokoPlugControlCall>>() {
                }.getType();
                break;
            case SET_BEACON_TX_POWER:
                type = new TypeToken<RootChaynsCall<SetBeaconTxPowerCall>>() {
                }.getType();
                break;
            case TRANSPARENCY_BARCODE_SCAN:
                type = new TypeToken<RootChaynsCall<TransparencyBarcodeScanCall>>() {
                }.getType();
                break;
            case ASSEMBLE_VIANS_LOCK:
                type = new TypeToken<RootChaynsCall<AssembleViansLockCall>>() {
                }.getType();
                break;
            case IS_PERMISSION_GRANTED:
                type = new TypeToken<RootChaynsCall<IsPermissionGrantedCall>>() {
                }.getType();
                break;
            case BIKE_CONTROL:
                type = new TypeToken<RootChaynsCall<BikeControlCall>>() {
                }.getType();
                break;
            case DAVID_SERVER_LISTENER:
                type = new TypeToken<RootChaynsCall<DavidServerListenerCall>>() {
                }.getType();
                break;
            case SELECT_SMARTCLIENT:
                type = new TypeToken<RootChaynsCall<SelectSmartClientCall>>() {
                }.getType();
                break;
            case SHOW_AR_MODEL:
                type = new TypeToken<RootChaynsCall<ShowARModelCall>>() {
                }.getType();
                break;
            case REQUEST_RATING_DIALOG:
                type = new TypeToken<RootChaynsCall<RequestRatingDialogCall>>() {
                }.getType();
                break;
            case OPEN_PDF:
                type = new TypeToken<RootChaynsCall<OpenPDFCall>>() {
                }.getType();
                break;
            case SET_LAN_CONFIG_ON_BLE_PERIPHERAL:
                type = new TypeToken<RootChaynsCall<SetLanConfigOnBlePeripheralCall>>() {
                }.getType();
                break;
            // SHOW_TOAST pairs with ShowToast, while SHOW_SNACKBAR above uses ShowSnackbarCall.
            case SHOW_TOAST:
                type = new TypeToken<RootChaynsCall<ShowToast>>() {
                }.getType();
                break;
            case HEATER_CONTROL:
                type = new TypeToken<RootChaynsCall<HeaterControlCall>>() {
                }.getType();
                break;
            // Last case in the switch. A constant added to General later needs its own case with a
            // TypeToken of the same shape, or its calls stop at the null check in call.
            case GET_COMPASS_DATA:
                type = new TypeToken<RootChaynsCall<GetCompassDataCall>>() {
                }.getType();
                break;
        }

        // Returns null for an unmatched or null constant. call treats that as nothing to do rather
        // than as an error, so no exception is logged for it.
        return type;
    }
}
