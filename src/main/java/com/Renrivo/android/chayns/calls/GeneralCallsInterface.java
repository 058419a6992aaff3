/*
 * Receives JSON call strings that page JavaScript sends through two registered bridge names, reads
 * the action each one names, and picks the Gson generic type its payload should be parsed into.
 * The constructor registers one instance under both names, so either spelling reaches jsonCall,
 * which forwards to call. call asks the base class to turn the string into an ActionBaseCall,
 * reads its General action, asks getType for a matching RootChaynsCall<...> type and, only when
 * one exists, passes the call, the raw string and that type to executeCall. Null, empty, unmapped
 * or throwing input ends without reaching executeCall, leaving at most a log entry.
 */
package com.Renrivo.android.chayns.calls;

import android.util.Log;
import android.webkit.JavascriptInterface;

import com.Renrivo.android.chayns.calls.action.base.ActionBaseCall;
import com.Renrivo.android.chayns.calls.action.base.RegisterErrorListenerCall;
import com.Renrivo.android.chayns.calls.action.base.RootChaynsCall;
import com.Renrivo.android.chayns.calls.action.general.AccessTokenChangeCall;
import com.Renrivo.android.chayns.calls.action.general.AddErrorListenerCall;
import com.Renrivo.android.chayns.calls.action.general.AddToCacheCall;
import com.Renrivo.android.chayns.calls.action.general.AdvancedExternalLinkCall;
import com.Renrivo.android.chayns.calls.action.general.AirdentifyAdvertisedCall;
import com.Renrivo.android.chayns.calls.action.general.AssembleRedBearBeaconCall;
import com.Renrivo.android.chayns.calls.action.general.AssembleViansLockCall;
import com.Renrivo.android.chayns.calls.action.general.AuthProvidersLoginCall;
import com.Renrivo.android.chayns.calls.action.general.BackButtonCall;
import com.Renrivo.android.chayns.calls.action.general.BarforceGetDisplayStorageInfo;
import com.Renrivo.android.chayns.calls.action.general.BarforcePrintCall;
import com.Renrivo.android.chayns.calls.action.general.BarforcePrintStatusCall;
import com.Renrivo.android.chayns.calls.action.general.BarforceSetDisplayCall;
import com.Renrivo.android.chayns.calls.action.general.BatteryStatusCall;
import com.Renrivo.android.chayns.calls.action.general.BeaconMonitoringStatusCall;
import com.Renrivo.android.chayns.calls.action.general.BikeControlCall;
import com.Renrivo.android.chayns.calls.action.general.BleClientScanCall;
import com.Renrivo.android.chayns.calls.action.general.BleLockActionCall;
import com.Renrivo.android.chayns.calls.action.general.BleLockActionCallV2;
import com.Renrivo.android.chayns.calls.action.general.BleServerCall;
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
import com.Renrivo.android.chayns.calls.action.general.ChangeBottomTabIconCall;
import com.Renrivo.android.chayns.calls.action.general.CheckGeoLocationPermissionCall;
import com.Renrivo.android.chayns.calls.action.general.CheckStoragePermissionCall;
import com.Renrivo.android.chayns.calls.action.general.CloseDialogCall;
import com.Renrivo.android.chayns.calls.action.general.CloseDialogWebviewCall;
import com.Renrivo.android.chayns.calls.action.general.CloseInternalURLCall;
import com.Renrivo.android.chayns.calls.action.general.CloseOrRemoveSubTapp;
import com.Renrivo.android.chayns.calls.action.general.ControlVolumeCall;
import com.Renrivo.android.chayns.calls.action.general.CreateOrUpdateSubTapp;
import com.Renrivo.android.chayns.calls.action.general.CreateShortCutCall;
import com.Renrivo.android.chayns.calls.action.general.DateTimePickerCall;
import com.Renrivo.android.chayns.calls.action.general.DavidServerListenerCall;
import com.Renrivo.android.chayns.calls.action.general.DesignSettingsChanged;
import com.Renrivo.android.chayns.calls.action.general.DetectBeaconsCall;
import com.Renrivo.android.chayns.calls.action.general.DeviceStateCall;
import com.Renrivo.android.chayns.calls.action.general.DisableOfflineViewCall;
import com.Renrivo.android.chayns.calls.action.general.DisableSwipeBackGestureCall;
import com.Renrivo.android.chayns.calls.action.general.DisplayBrightnessCall;
import com.Renrivo.android.chayns.calls.action.general.DisplayOnCall;
import com.Renrivo.android.chayns.calls.action.general.DownloadFileCall;
import com.Renrivo.android.chayns.calls.action.general.EnableAdminSwitchCall;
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
import com.Renrivo.android.chayns.calls.action.general.GetCachedFilesCall;
import com.Renrivo.android.chayns.calls.action.general.GetCompassDataCall;
import com.Renrivo.android.chayns.calls.action.general.GetLastPushNotificationsCall;
import com.Renrivo.android.chayns.calls.action.general.GetLocationTrackingStateCall;
import com.Renrivo.android.chayns.calls.action.general.GetObjectAppCacheCall;
import com.Renrivo.android.chayns.calls.action.general.GetQrScanConnectionCall;
import com.Renrivo.android.chayns.calls.action.general.GetRadioInfoCall;
import com.Renrivo.android.chayns.calls.action.general.GetSharingApps;
import com.Renrivo.android.chayns.calls.action.general.GetSlitteDataCall;
import com.Renrivo.android.chayns.calls.action.general.GetTappsCall;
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
import com.Renrivo.android.chayns.calls.action.general.ListFlicCall;
import com.Renrivo.android.chayns.calls.action.general.LocationTrackingCall;
import com.Renrivo.android.chayns.calls.action.general.LogcatReaderCall;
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
import com.Renrivo.android.chayns.calls.action.general.PairFlicCall;
import com.Renrivo.android.chayns.calls.action.general.PlayPromotionCall;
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
import com.Renrivo.android.chayns.calls.action.general.RemoveFromCacheCall;
import com.Renrivo.android.chayns.calls.action.general.RemoveOldPromotionCall;
import com.Renrivo.android.chayns.calls.action.general.RequestGeoLocationCall;
import com.Renrivo.android.chayns.calls.action.general.RequestPermissionCall;
import com.Renrivo.android.chayns.calls.action.general.RequestRatingDialogCall;
import com.Renrivo.android.chayns.calls.action.general.RideDeviceActionCall;
import com.Renrivo.android.chayns.calls.action.general.SaveEventCall;
import com.Renrivo.android.chayns.calls.action.general.ScreenBlinkerCall;
import com.Renrivo.android.chayns.calls.action.general.ScreencastCall;
import com.Renrivo.android.chayns.calls.action.general.ScreenshotCall;
import com.Renrivo.android.chayns.calls.action.general.SelectAlbumCall;
import com.Renrivo.android.chayns.calls.action.general.SelectBottomTappCall;
import com.Renrivo.android.chayns.calls.action.general.SelectSmartClientCall;
import com.Renrivo.android.chayns.calls.action.general.SelectTappCall;
import com.Renrivo.android.chayns.calls.action.general.SetActionCallbackCall;
import com.Renrivo.android.chayns.calls.action.general.SetAdminSwitchCall;
import com.Renrivo.android.chayns.calls.action.general.SetAppIconBadgeCall;
import com.Renrivo.android.chayns.calls.action.general.SetAppSettingsCall;
import com.Renrivo.android.chayns.calls.action.general.SetBeaconTxPowerCall;
import com.Renrivo.android.chayns.calls.action.general.SetBottomTappsCall;
import com.Renrivo.android.chayns.calls.action.general.SetCurrentPromotionSettingsCall;
import com.Renrivo.android.chayns.calls.action.general.SetDialogHiddenCall;
import com.Renrivo.android.chayns.calls.action.general.SetKioskTappCall;
import com.Renrivo.android.chayns.calls.action.general.SetLanConfigOnBlePeripheralCall;
import com.Renrivo.android.chayns.calls.action.general.SetLastUsedDavidServerCall;
import com.Renrivo.android.chayns.calls.action.general.SetLocationSettingsCall;
import com.Renrivo.android.chayns.calls.action.general.SetObjectAppCacheCall;
import com.Renrivo.android.chayns.calls.action.general.SetPersonDataCallbackCall;
import com.Renrivo.android.chayns.calls.action.general.SetRFIDNFCCallbackCall;
import com.Renrivo.android.chayns.calls.action.general.SetScreenBrigthnessCall;
import com.Renrivo.android.chayns.calls.action.general.SetScreenOrientationCall;
import com.Renrivo.android.chayns.calls.action.general.SetSettingsRadioCall;
import com.Renrivo.android.chayns.calls.action.general.SetTappActionCallbackCall;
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
import com.Renrivo.android.chayns.calls.action.general.ShowTutorialCall;
import com.Renrivo.android.chayns.calls.action.general.ShowVideoCall;
import com.Renrivo.android.chayns.calls.action.general.ShowWaitcursorCall;
import com.Renrivo.android.chayns.calls.action.general.SlidingQRScanCall;
import com.Renrivo.android.chayns.calls.action.general.SpeechToTextCall;
import com.Renrivo.android.chayns.calls.action.general.SpotifyAddRemoveFromLibrary;
import com.Renrivo.android.chayns.calls.action.general.SpotifyConfigureOfflineListsCall;
import com.Renrivo.android.chayns.calls.action.general.SpotifyForceRenewToken;
import com.Renrivo.android.chayns.calls.action.general.SpotifyGetLibrary;
import com.Renrivo.android.chayns.calls.action.general.SpotifyGetPlaybackFocusCall;
import com.Renrivo.android.chayns.calls.action.general.SpotifyGetStatus;
import com.Renrivo.android.chayns.calls.action.general.SpotifyInitCall;
import com.Renrivo.android.chayns.calls.action.general.SpotifyLogoutCall;
import com.Renrivo.android.chayns.calls.action.general.SpotifyModifyQueueCall;
import com.Renrivo.android.chayns.calls.action.general.SpotifyPauseCall;
import com.Renrivo.android.chayns.calls.action.general.SpotifyPlayCall;
import com.Renrivo.android.chayns.calls.action.general.SpotifySetCallbacksCall;
import com.Renrivo.android.chayns.calls.action.general.SpotifySetConfigCall;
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

public class GeneralCallsInterface extends BaseCallsInterface {

	/**
	 * Log tag shared by the info line written for each parsed call and the error line written when
	 * a call throws.
	 */
	private static final String TAG = GeneralCallsInterface.class.getSimpleName();

	/**
	 * The two bridge names differ only in the case of their first letter. JavaScript globals are
	 * case-sensitive, so pages using either spelling reach this same object.
	 */
	private static final String JS_INTERFACE_OLD = "ChaynsApp";
	private static final String JS_INTERFACE_NEW = "chaynsApp";

	/**
	 * Registration runs after super(...) so the base class is set up before getWebView() is used.
	 * Android exposes an injected object to pages loaded after the registration, not to a page
	 * already showing.
	 */
	public GeneralCallsInterface(All all, ICallsWebview webview) {
		super(all, webview);

		// Both names point at one instance, so calls through either name run the same jsonCall and
		// share whatever state the base class holds.
		getWebView().addJavascriptInterface(this, JS_INTERFACE_OLD);
		getWebView().addJavascriptInterface(this, JS_INTERFACE_NEW);

	}

	/**
	 * WebView lets JavaScript call only methods carrying this annotation. It invokes them on its
	 * own background bridge thread rather than the UI thread, so everything call reaches runs on
	 * that thread unless it switches threads itself.
	 */
	@JavascriptInterface
	public void jsonCall(final String json) {
		// Forwarding keeps the JavaScript entry point apart from call, which overrides the base
		// class and can also be invoked from Java code directly.
		call(json);
	}

	/**
	 * Nothing is returned to JavaScript; the page sees an outcome only through what executeCall
	 * does. Example: a string whose parsed action is SHOW_TOAST gives the type
	 * RootChaynsCall<ShowToast>, and executeCall then receives the parsed call, the same string
	 * and that type.
	 */
	@Override
	public void call(final String caller) {
		// A null argument returns at once, before the try block, so nothing is logged for it.
		if (caller == null) {
			return;
		}

		// Any Exception thrown while parsing, looking up the type or executing is caught below, so
		// a malformed call never propagates back into the bridge thread. Errors, which are not
		// Exceptions, are not caught.
		try {
			// An empty string skips all work silently, just like null, and getBaseCall is never
			// asked to parse it.
			if (caller.length() > 0) {
				// Get Call
				ActionBaseCall actionCall = getBaseCall(caller);

				// Check call
				if (actionCall == null) {
					// A null from getBaseCall ends the call with no log line, because the info log
					// comes only after a call object exists.
					return;
				}

				// The action is read once and reused for both the log line and the type lookup.
				final General action = actionCall.getAction();
				// Written for every call that parsed, including actions with no case in getType. A
				// null action prints as "null" and then finds no type.
				Log.i(TAG, "ChaynsCall: " + action);

				// getType decides whether this interface handles the action at all. A null result
				// means "no mapping", not a failure.
				Type type = getType(action);

				// Unmapped actions stop here with no error log. A constant added to General but
				// not to getType is therefore ignored, and the info line above is its only trace.
				if(type != null){
					// The raw string travels with the resolved type, so executeCall has both the
					// original text and the concrete generic target for this action's payload.
					executeCall(actionCall, caller, type);
				}
			}
		} catch (Exception ex) {
			// The exception is logged with its stack trace and then swallowed, so the calling
			// JavaScript gets no error signal from this method.
			Log.e(TAG, "Error while executing chayns call", ex);
		}
	}

	/**
	 * Maps each handled General constant to a Gson Type for RootChaynsCall, parameterized with
	 * that action's payload class. Each case creates an anonymous TypeToken subclass, because Java
	 * erases generic arguments at runtime and only a subclass's declared superclass keeps
	 * RootChaynsCall<X> readable by reflection. A new Type object is built on every lookup;
	 * nothing is cached.
	 */
	private Type getType(final General action){
		// Switching on a null enum throws NullPointerException, so null is answered first with the
		// same "no mapping" result as an unlisted constant.
		if (action == null) {
			return null;
		}

		// There is no default branch: constants without a case fall out of the switch to the final
		// return null. Case order has no effect, and the region comments only group related
		// actions for reading.
		switch (action) {
			// To add an action, add its constant to General and a case here. The braces after each
			// TypeToken<...>() must stay: without them no subclass exists, and Gson's TypeToken
			// constructor is protected, so the code would not compile.
			case SHOW_CAPTIONBUTTON:
				return new TypeToken<RootChaynsCall<CaptionButtonCall>>() {
				}.getType();
			case EXTERNAL_LINK:
				return new TypeToken<RootChaynsCall<ExternalLinkCall>>() {
				}.getType();
			case REFRESH_VIEW:
				return new TypeToken<RootChaynsCall<RefreshViewCall>>() {
				}.getType();
			case REFRESH_DATA:
				return new TypeToken<RootChaynsCall<RefreshDataCall>>() {
				}.getType();
			case SELECT_ALBUM:
				return new TypeToken<RootChaynsCall<SelectAlbumCall>>() {
				}.getType();
			// FILE_CHOOSER is parsed as UploadImageCall, whose name does not follow the constant.
			// TAKE_PHOTO further down uses the separate TakeUploadImageCall, and FILE_UPLOAD uses
			// FileUploadCall.
			case FILE_CHOOSER:
				return new TypeToken<RootChaynsCall<UploadImageCall>>() {
				}.getType();
			case SHOW_VIDEO:
				return new TypeToken<RootChaynsCall<ShowVideoCall>>() {
				}.getType();
			case SHOW_PICTURE:
				return new TypeToken<RootChaynsCall<ShowPictureCall>>() {
				}.getType();
			case TOGGLE_TITLE_IMAGE:
				return new TypeToken<RootChaynsCall<ToggleTitleImageCall>>() {
				}.getType();
			case ENABLE_PTR:
				return new TypeToken<RootChaynsCall<EnablePullToRefreshCall>>() {
				}.getType();
			case SHOW_WAITCURSOR:
				return new TypeToken<RootChaynsCall<ShowWaitcursorCall>>() {
				}.getType();
			// GET_GLOBAL_INFORMATION resolves to GlobalDataCall. When searching for a payload
			// class, go by this switch rather than by the constant's wording.
			case GET_GLOBAL_INFORMATION:
				return new TypeToken<RootChaynsCall<GlobalDataCall>>() {
				}.getType();
			// The three FTL constants each get their own payload class, so changing the fields of
			// one leaves the other two unaffected. PLAY_SOUND further down is a separate action
			// with its own PlaySoundCall.
			case FTL_START:
				return new TypeToken<RootChaynsCall<FTLStartCall>>() {
				}.getType();
			case FTL_PLAY_SOUND:
				return new TypeToken<RootChaynsCall<FTLPlaySoundCall>>() {
				}.getType();
			case FTL_SET_VOLUME:
				return new TypeToken<RootChaynsCall<FTLSetVolumeCall>>() {
				}.getType();
			case GET_SLITTE_DATA:
				return new TypeToken<RootChaynsCall<GetSlitteDataCall>>() {
				}.getType();
			case CREATE_QR_CODE:
				return new TypeToken<RootChaynsCall<QRGenerateCall>>() {
				}.getType();
			// QR-related actions are spread across the switch: SCAN_QR_CODE, HIDDEN_QR_SCAN,
			// OPEN_SLIDING_QR_SCANNER, DETECT_QR_CODE, SLIDING_SCAN_QR_CODE and
			// GET_QR_READER_CONNECTION each resolve to a distinct class.
			case SCAN_QR_CODE:
				return new TypeToken<RootChaynsCall<QRScanCall>>() {
				}.getType();
			case HIDDEN_QR_SCAN:
				return new TypeToken<RootChaynsCall<HiddenQRScanCall>>() {
				}.getType();
			case TAKE_HIDDEN_PICTURE:
				return new TypeToken<RootChaynsCall<TakeHiddenPictureCall>>() {
				}.getType();
			case GET_BEACONHISTORY:
				return new TypeToken<RootChaynsCall<GetBeaconHistoryCall>>() {
				}.getType();
			// Both NFC callback constants resolve to Set...CallbackCall classes. PERSONID resolves
			// to SetPersonDataCallbackCall, whose name leaves out the NFC prefix.
			case NFC_CALLBACK_PERSONID:
				return new TypeToken<RootChaynsCall<SetPersonDataCallbackCall>>() {
				}.getType();
			case NFC_CALLBACK_RFID:
				return new TypeToken<RootChaynsCall<SetRFIDNFCCallbackCall>>() {
				}.getType();
			case NFC_SCAN_CARD_RECOGNITION:
				return new TypeToken<RootChaynsCall<NFCScanCardRecognitionCall>>() {
				}.getType();
			case BLUETOOTH_SEARCH:
				return new TypeToken<RootChaynsCall<BluetoothSearchCall>>() {
				}.getType();
			case BLUETOOTH_CONNECT:
				return new TypeToken<RootChaynsCall<BluetoothConnectCall>>() {
				}.getType();
			// BLUETOOTH_ENABLE and BLUETOOTH_ENABLED differ by one letter but resolve to
			// EnableBluetoothCall and BluetoothEnabledCall respectively. Swapping the two cases
			// would parse each payload into the other class.
			case BLUETOOTH_ENABLE:
				return new TypeToken<RootChaynsCall<EnableBluetoothCall>>() {
				}.getType();
			case BLUETOOTH_ENABLED:
				return new TypeToken<RootChaynsCall<BluetoothEnabledCall>>() {
				}.getType();
			// BLUETOOTH_WRITE and BLUETOOTH_PAIR are separate from the BLE_* and
			// BLUETOOTH_CONNECTION_LISTENER cases further down, which use their own classes.
			case BLUETOOTH_WRITE:
				return new TypeToken<RootChaynsCall<BluetoothWriteCall>>() {
				}.getType();
			case BLUETOOTH_PAIR:
				return new TypeToken<RootChaynsCall<BluetoothPairCall>>() {
				}.getType();
			case DISPLAY_ON:
				return new TypeToken<RootChaynsCall<DisplayOnCall>>() {
				}.getType();
			case UPDATE_CHAYNS_ID:
				return new TypeToken<RootChaynsCall<UpdateChaynsIDCall>>() {
				}.getType();
			case BEACON_MONITORING_STATUS:
				return new TypeToken<RootChaynsCall<BeaconMonitoringStatusCall>>() {
				}.getType();
			// GET_BEACONS resolves to ListBeaconsCall. Other beacon actions (GET_BEACONHISTORY,
			// BEACON_MONITORING_STATUS, DETECT_BEACONS, SET_BEACON_TX_POWER,
			// ASSEMBLE_REDBEAR_BEACON) each have their own class elsewhere in the switch.
			case GET_BEACONS:
				return new TypeToken<RootChaynsCall<ListBeaconsCall>>() {
				}.getType();
			// SELECT_TAB resolves to SelectTappCall, while SELECT_BOTTOM_TAPP on the next case has
			// its own class. The two are not interchangeable.
			case SELECT_TAB:
				return new TypeToken<RootChaynsCall<SelectTappCall>>() {
				}.getType();
			case SELECT_BOTTOM_TAPP:
				return new TypeToken<RootChaynsCall<SelectBottomTappCall>>() {
				}.getType();
			case GET_TAPPS:
				return new TypeToken<RootChaynsCall<GetTappsCall>>() {
				}.getType();
			case CONTROL_VOLUME:
				return new TypeToken<RootChaynsCall<ControlVolumeCall>>() {
				}.getType();
			// SHOW_URL resolves to ShowInternalURL, a class without the Call suffix. Its
			// counterpart CLOSE_INTERNAL_URL uses CloseInternalURLCall.
			case SHOW_URL:
				return new TypeToken<RootChaynsCall<ShowInternalURL>>() {
				}.getType();
			// The login actions below (webtoken, Facebook, token renewal, plain login, auth
			// provider) and LOGOUT each parse into a distinct class, so no payload shape is shared
			// among them.
			case TOBIT_WEBTOKEN_LOGIN:
				return new TypeToken<RootChaynsCall<TobitWebtokenLoginCall>>() {
				}.getType();
			case TOBIT_FACEBOOK_LOGIN:
				return new TypeToken<RootChaynsCall<TobitFacebookLoginCall>>() {
				}.getType();
			case TOBIT_ACCESSTOKEN_RENEW:
				return new TypeToken<RootChaynsCall<TobitAccessTokenRenewCall>>() {
				}.getType();
			case TOBIT_LOGIN:
				return new TypeToken<RootChaynsCall<TobitLoginCall>>() {
				}.getType();
			case AUTH_PROVIDER_LOGIN:
				return new TypeToken<RootChaynsCall<AuthProvidersLoginCall>>() {
				}.getType();
			case LOGOUT:
				return new TypeToken<RootChaynsCall<LogoutCall>>() {
				}.getType();
			case REFRESH_ACCOUNTDATA:
				return new TypeToken<RootChaynsCall<RefreshAccountDataCall>>() {
				}.getType();
			// ADD_ERROR_LISTENER and REGISTER_ERROR_LISTENER are separate actions. The latter's
			// RegisterErrorListenerCall comes from the action.base package rather than
			// action.general.
			case ADD_ERROR_LISTENER:
				return new TypeToken<RootChaynsCall<AddErrorListenerCall>>() {
				}.getType();
			case OPEN_USER_PAGE:
				return new TypeToken<RootChaynsCall<OpenUserPageCall>>() {
				}.getType();
			case NAVIGATEBACK:
				return new TypeToken<RootChaynsCall<NavigateBackCall>>() {
				}.getType();
			// The one-line form TypeToken<...>(){}.getType() is the same anonymous subclass as the
			// split form above; only the layout differs.
			case SET_BOTTOM_TAPPS:
				return new TypeToken<RootChaynsCall<SetBottomTappsCall>>(){}.getType();
			case SET_APP_SETTINGS:
				return new TypeToken<RootChaynsCall<SetAppSettingsCall>>() {
				}.getType();
			// OPEN_APP_SETTINGS resolves to OpenSettingsCall. OPEN_PHONE_SETTINGS below is a
			// different action with its own class.
			case OPEN_APP_SETTINGS:
				return new TypeToken<RootChaynsCall<OpenSettingsCall>>(){}.getType();
			case SET_LOCATION_SETTINGS:
				return new TypeToken<RootChaynsCall<SetLocationSettingsCall>>(){}.getType();
			case OPEN_PHONE_SETTINGS:
				return new TypeToken<RootChaynsCall<OpenPhoneSettingsCall>>(){}.getType();
			case OPEN_SLIDING_QR_SCANNER:
				return new TypeToken<RootChaynsCall<OpenSlidingQRScannerCall>>(){}.getType();
			case DESIGN_SETTINGS_CHANGED:
				return new TypeToken<RootChaynsCall<DesignSettingsChanged>>(){}.getType();
			// The constant is matched exactly as General spells it. Renaming it there requires
			// renaming this case as well, or compilation fails.
			case NOTIFIY_AUTOLOGIN_RESULT:
				return new TypeToken<RootChaynsCall<NotifyAutoLoginResult>>(){}.getType();
			case DOWNLOAD_FILE:
				return new TypeToken<RootChaynsCall<DownloadFileCall>>(){}.getType();
			case SET_SETTINGS_RADIO:
				return new TypeToken<RootChaynsCall<SetSettingsRadioCall>>(){}.getType();
			case GET_RADIO_INFO:
				return new TypeToken<RootChaynsCall<GetRadioInfoCall>>(){}.getType();
			case SAVE_EVENT:
				return new TypeToken<RootChaynsCall<SaveEventCall>>() {}.getType();
			case DATETIME_PICKER:
				return new TypeToken<RootChaynsCall<DateTimePickerCall>>() {}.getType();
			// SHOW_BACKBUTTON resolves to BackButtonCall, which has no Show prefix.
			case SHOW_BACKBUTTON:
				return new TypeToken<RootChaynsCall<BackButtonCall>>() {}.getType();
			case VIBRATE:
				return new TypeToken<RootChaynsCall<VibrateCall>>() {}.getType();
			case SHOW_INPUT_DIALOG:
				return new TypeToken<RootChaynsCall<ShowInputDialogCall>>() {}.getType();
			case REQUEST_GEO_LOCATION:
				return new TypeToken<RootChaynsCall<RequestGeoLocationCall>>() {}.getType();
			case SHOW_DIALOG:
				return new TypeToken<RootChaynsCall<ShowDialogCall>>() {}.getType();
			case SHOW_SELECT_DIALOG:
				return new TypeToken<RootChaynsCall<ShowSelectDialogCall>>() {}.getType();
			case SHOW_FB_FRIENDS_SELECT_DIALOG:
				return new TypeToken<RootChaynsCall<ShowFBFriendsSelectDialogCall>>() {
				}.getType();
			// The two playback constants resolve to PlaybackURLCall and PlaybackControlCall, not
			// to classes named after the constants.
			case PLAYBACK_CONTROL_SET_STREAMURL:
				return new TypeToken<RootChaynsCall<PlaybackURLCall>>() {}.getType();
			case PLAYBACK_CONTROL_PLAYPAUSE:
				return new TypeToken<RootChaynsCall<PlaybackControlCall>>() {}.getType();
			case GET_SHARING_APPS:
				return new TypeToken<RootChaynsCall<GetSharingApps>>() {}.getType();
			case SHARE_CONTENT:
				return new TypeToken<RootChaynsCall<ShareContentCall>>() {}.getType();
			case SPEECH_TO_TEXT:
				return new TypeToken<RootChaynsCall<SpeechToTextCall>>() {}.getType();
			case TEXT_TO_SPEECH:
				return new TypeToken<RootChaynsCall<TextToSpeechCall>>() {}.getType();
			case CREATE_TAPP_SHORTCUT:
				return new TypeToken<RootChaynsCall<CreateShortCutCall>>() {}.getType();
			case OPEN_PBA_QR_CODE:
				return new TypeToken<RootChaynsCall<OpenPBAQRCodeCall>>() {}.getType();
			// The SET and GET object app cache actions form a pair. The ADD_TO_CACHE,
			// REMOVE_FROM_CACHE and GET_CACHED_FILES actions in the administration region use
			// other classes.
			case SET_OBJECT_APP_CACHE:
				return new TypeToken<RootChaynsCall<SetObjectAppCacheCall>>() {}.getType();
			case GET_OBJECT_APP_CACHE:
				return new TypeToken<RootChaynsCall<GetObjectAppCacheCall>>() {}.getType();
			case REGISTER_ERROR_LISTENER:
				return new TypeToken<RootChaynsCall<RegisterErrorListenerCall>>() {}.getType();
			case REGISTER_NETWORK_LISTENER:
				return new TypeToken<RootChaynsCall<RegisterNetworkListenerCall>>() {}.getType();
			// PAIR_FLIC and LIST_FLIC further down are the two Flic actions, each with its own
			// class.
			case PAIR_FLIC:
				return new TypeToken<RootChaynsCall<PairFlicCall>>() {}.getType();
			case FILE_UPLOAD:
				return new TypeToken<RootChaynsCall<FileUploadCall>>() {}.getType();
			// CLOSE_DIALOG is separate from CLOSE_DIALOG_WEBVIEW, which pairs with
			// OPEN_DIALOG_WEBVIEW further down.
			case CLOSE_DIALOG:
				return new TypeToken<RootChaynsCall<CloseDialogCall>>() {}.getType();
			case GET_LAST_PUSH_NOTIFICATION_ITEMS:
				return new TypeToken<RootChaynsCall<GetLastPushNotificationsCall>>() {}.getType();
			case LOCATION_TRACKING:
				return new TypeToken<RootChaynsCall<LocationTrackingCall>>() {}.getType();
			// LOCATION_TRACKING and GET_LOCATION_TRACKING_STATE resolve to two classes, so the
			// state query does not share the tracking payload type.
			case GET_LOCATION_TRACKING_STATE:
				return new TypeToken<RootChaynsCall<GetLocationTrackingStateCall>>() {}.getType();
			case SHOW_APP_INFO:
				return new TypeToken<RootChaynsCall<ShowAppInfoCall>>() {}.getType();
			case LIST_FLIC:
				return new TypeToken<RootChaynsCall<ListFlicCall>>() {}.getType();
			case BLE_SERVER:
				return new TypeToken<RootChaynsCall<BleServerCall>>() {}.getType();
			case CHECK_GEO_PERMISSION:
				return new TypeToken<RootChaynsCall<CheckGeoLocationPermissionCall>>() {}.getType();
			case INTERACTION_INDICATOR:
				return new TypeToken<RootChaynsCall<InteractionIndicator>>() {}.getType();
			case IS_NFC_ENABLED:
				return new TypeToken<RootChaynsCall<IsNFCEnabledCall>>() {}.getType();
			case ON_TAPP_VISIBILITY_CHANGED:
				return new TypeToken<RootChaynsCall<OnTappVisibilityChanged>>() {}.getType();
			// BLE_SCAN resolves to BleClientScanCall. BLE_SERVER above uses BleServerCall, and the
			// BLE Wi-Fi scan and connect actions below use their own classes.
			case BLE_SCAN:
				return new TypeToken<RootChaynsCall<BleClientScanCall>>(){}.getType();
			case UPDATE_FLOATING_ACTION_BUTTON:
				return new TypeToken<RootChaynsCall<UpdateFloatingActionButtonCall>>(){}.getType();
			case CREATE_OR_UPDATE_SUBTAPP:
				return new TypeToken<RootChaynsCall<CreateOrUpdateSubTapp>>(){}.getType();
			case BLE_WIFI_SCAN:
				return new TypeToken<RootChaynsCall<BleWifiScanCall>>(){}.getType();
			case BLE_WIFI_CONNECT:
				return new TypeToken<RootChaynsCall<BleWifiConnectCall>>(){}.getType();
			case BLUETOOTH_CONNECTION_LISTENER:
				return new TypeToken<RootChaynsCall<BluetoothConnectionListenerCall>>(){}.getType();
			case BLUETOOTH_GET_CONNECTED_DEVICE:
				return new TypeToken<RootChaynsCall<BluetoothGetConnectedDeviceCall>>(){}.getType();
			case CLOSE_INTERNAL_URL:
				return new TypeToken<RootChaynsCall<CloseInternalURLCall>>(){}.getType();
			// CREATE_OR_UPDATE_SUBTAPP and CLOSE_OR_REMOVE_SUBTAPP both resolve to classes without
			// the Call suffix.
			case CLOSE_OR_REMOVE_SUBTAPP:
				return new TypeToken<RootChaynsCall<CloseOrRemoveSubTapp>>(){}.getType();
			case REFRESH_REQUESTED:
				return new TypeToken<RootChaynsCall<RefreshRequestedCall>>(){}.getType();
			case FORCE_RERENDER_WEBVIEW:
				return new TypeToken<RootChaynsCall<ForceRerenderWebviewCall>>(){}.getType();
			case REQUEST_APP_PERMISSION:
				return new TypeToken<RootChaynsCall<RequestPermissionCall>>(){}.getType();
			case CHANGE_BOTTOMTAB_ICON:
				return new TypeToken<RootChaynsCall<ChangeBottomTabIconCall>>(){}.getType();
			case START_INTERNAL_ACTIVITY:
				return new TypeToken<RootChaynsCall<StartInternalActivityCall>>(){}.getType();
			// ACCESSTOKEN_STATUS_CHANGED resolves to AccessTokenChangeCall.
			case ACCESSTOKEN_STATUS_CHANGED:
				return new TypeToken<RootChaynsCall<AccessTokenChangeCall>>(){}.getType();
			// SET_ADMIN_SWITCH_CALLBACK resolves to SetAdminSwitchCall, and ENABLE_ADMINSWITCH on
			// the next case to EnableAdminSwitchCall, so these are two separate payloads.
			case SET_ADMIN_SWITCH_CALLBACK:
				return new TypeToken<RootChaynsCall<SetAdminSwitchCall>>(){}.getType();
			case ENABLE_ADMINSWITCH:
				return new TypeToken<RootChaynsCall<EnableAdminSwitchCall>>(){}.getType();
			case OPEN_DIALOG_WEBVIEW:
				return new TypeToken<RootChaynsCall<OpenDialogWebviewCall>>(){}.getType();
			case CLOSE_DIALOG_WEBVIEW:
				return new TypeToken<RootChaynsCall<CloseDialogWebviewCall>>(){}.getType();
			case ADVANCED_EXTERNAL_LINK:
				return new TypeToken<RootChaynsCall<AdvancedExternalLinkCall>>(){}.getType();
			case SHOW_MYCHAYNS_NOTIFICATIONS_DIALOG:
				return new TypeToken<RootChaynsCall<ShowMyChaynsNotificationsDialogCall>>(){}.getType();
			// SET_ACTION_CALLBACK is distinct from SET_TAPP_ACTION_CALLBACK further down, which
			// has its own class.
			case SET_ACTION_CALLBACK:
				return new TypeToken<RootChaynsCall<SetActionCallbackCall>>(){}.getType();
			case SCREEN_BLINKER:
				return new TypeToken<RootChaynsCall<ScreenBlinkerCall>>(){}.getType();
			case UPDATE_TAPP:
				return new TypeToken<RootChaynsCall<UpdateTappCall>>(){}.getType();
			// BON_PRINT and BON_PRINT_STATUS, like the two display cases after them, resolve to
			// Barforce-named classes. Search for Barforce to find their payloads.
			case BON_PRINT:
				return new TypeToken<RootChaynsCall<BarforcePrintCall>>(){}.getType();
			case BON_PRINT_STATUS:
				return new TypeToken<RootChaynsCall<BarforcePrintStatusCall>>(){}.getType();
			case SET_BARFORCE_DISPLAY:
				return new TypeToken<RootChaynsCall<BarforceSetDisplayCall>>(){}.getType();
			case GET_BARFORCE_DISPLAYSTORAGE_INFO:
				// BarforceGetDisplayStorageInfo lacks the Call suffix that most classes here
				// carry.
				return new TypeToken<RootChaynsCall<BarforceGetDisplayStorageInfo>>(){}.getType();
			case SET_KIOSK_TAPP:
				return new TypeToken<RootChaynsCall<SetKioskTappCall>>(){}.getType();
			case SET_SCREEN_ORIENTATION:
				return new TypeToken<RootChaynsCall<SetScreenOrientationCall>>(){}.getType();
			// PLAY_SOUND is separate from FTL_PLAY_SOUND near the top; each parses into its own
			// class.
			case PLAY_SOUND:
				return new TypeToken<RootChaynsCall<PlaySoundCall>>(){}.getType();
			// The SET and GET web view option actions use two classes, so a getter payload is not
			// parsed with the setter's fields.
			case SET_WEBVIEW_OPTIONS:
				return new TypeToken<RootChaynsCall<SetWebViewOptionsCall>>(){}.getType();
			case GET_WEBVIEW_OPTIONS:
				return new TypeToken<RootChaynsCall<GetWebViewOptionsCall>>(){}.getType();
			case SET_APP_ICON_BADGE:
				return new TypeToken<RootChaynsCall<SetAppIconBadgeCall>>(){}.getType();
			case WATCHDOG:
				return new TypeToken<RootChaynsCall<WatchdogCall>>(){}.getType();
			case ASSEMBLE_REDBEAR_BEACON:
				return new TypeToken<RootChaynsCall<AssembleRedBearBeaconCall>>(){}.getType();
			case MOKOPLUG_CONTROL:
				return new TypeToken<RootChaynsCall<MokoPlugControlCall>>(){}.getType();
			case SHOW_SNACKBAR:
				return new TypeToken<RootChaynsCall<ShowSnackbarCall>>(){}.getType();
			case REQUEST_RATING_DIALOG:
				return new TypeToken<RootChaynsCall<RequestRatingDialogCall>>(){}.getType();
			case SHOW_AR_MODEL:
				return new TypeToken<RootChaynsCall<ShowARModelCall>>(){}.getType();
			case OPEN_PDF:
				return new TypeToken<RootChaynsCall<OpenPDFCall>>(){}.getType();
			case SHOW_TOAST:
				// ShowToast is the payload class for SHOW_TOAST, matching the example traced in
				// call: the resolved type is RootChaynsCall<ShowToast>.
				return new TypeToken<RootChaynsCall<ShowToast>>(){}.getType();
			case DETECT_QR_CODE:
				// DETECT_QR_CODE resolves to QRDetectedCall, not to a class named after the
				// constant.
				return new TypeToken<RootChaynsCall<QRDetectedCall>>(){}.getType();
			case GET_COMPASS_DATA:
				return new TypeToken<RootChaynsCall<GetCompassDataCall>>() {}.getType();


			// region CAMERARECODER_ACTIONS
			case START_CAMERARECORDER:
				// The two camera recorder actions resolve to CameraRecorderStartCall for START and
				// CameraRecorderSnapCall for CAPTURE.
				return new TypeToken<RootChaynsCall<CameraRecorderStartCall>>() {}.getType();
			case CAPTURE_CAMERARECORDER:
				return new TypeToken<RootChaynsCall<CameraRecorderSnapCall>>() {}.getType();
			// endregion

			// region OTA CALLS ALL
			case OTA_REQUEST_PERMISSION:
				// The three OTA actions each parse into their own class. The permission request is
				// separate from REQUEST_APP_PERMISSION and IS_PERMISSION_GRANTED elsewhere.
				return new TypeToken<RootChaynsCall<OtaRequestPermissionsCall>>() {
				}.getType();
			case OTA_SET_SERVER_TIMESTAMP:
				return new TypeToken<RootChaynsCall<OtaSetServerTimeStampCall>>() {
				}.getType();
			case OTA_SEND_COMMAND:
				return new TypeToken<RootChaynsCall<OtaSendCommandCall>>() {
				}.getType();
			// endregion


			// region TAPP_COMMUNICATION

			case GET_BATTERY_STATE:
				// Although grouped under tapp communication, the battery and device state actions
				// resolve to BatteryStatusCall and DeviceStateCall, which are independent of
				// TappCommunicationCall.
				return new TypeToken<RootChaynsCall<BatteryStatusCall>>() {
				}.getType();
			case GET_DEVICE_STATE:
				return new TypeToken<RootChaynsCall<DeviceStateCall>>() {
				}.getType();

			case TAPP_DIALOG_COMMUNICATION:
				// TAPP_DIALOG_COMMUNICATION resolves to TappCommunicationCall, whose name omits
				// "Dialog".
				return new TypeToken<RootChaynsCall<TappCommunicationCall>>() {
				}.getType();
			case GET_BLE_DEVICES:
				return new TypeToken<RootChaynsCall<GetBleDevicesCall>>() {
				}.getType();
			// endregion

			// region CHAYNS ACTIONS
			case PLAY_PROMOTIONS:
				// The three promotion actions each have their own class. DELETE_OLD_PROMOTION
				// resolves to RemoveOldPromotionCall, which says "Remove" rather than "Delete".
				return new TypeToken<RootChaynsCall<PlayPromotionCall>>() {
				}.getType();

			case SET_CURRENT_PROMOTION_SETTINGS:
				return new TypeToken<RootChaynsCall<SetCurrentPromotionSettingsCall>>() {
				}.getType();

			case DELETE_OLD_PROMOTION:
				return new TypeToken<RootChaynsCall<RemoveOldPromotionCall>>() {
				}.getType();
			// endregion

			// region CAMERA_ACTIONS

			case TAKE_PHOTO:
				// TAKE_PHOTO resolves to TakeUploadImageCall. The similar FILE_CHOOSER case uses
				// UploadImageCall instead.
				return new TypeToken<RootChaynsCall<TakeUploadImageCall>>() {
				}.getType();

			// endregion

			// region SPOTIFY ACTIONS
			case SPOTIFY_INIT:
				// The Spotify region holds thirteen actions, each resolving to its own class. Some
				// class names, such as SpotifyGetLibrary and SpotifyGetStatus, lack the Call
				// suffix.
				return new TypeToken<RootChaynsCall<SpotifyInitCall>>() {
				}.getType();
			case SPOTIFY_SETCONFIG:
				return new TypeToken<RootChaynsCall<SpotifySetConfigCall>>() {
				}.getType();
			case SPOTIFY_SETCALLBACKS:
				return new TypeToken<RootChaynsCall<SpotifySetCallbacksCall>>() {
				}.getType();
			case SPOTIFY_PLAY:
				return new TypeToken<RootChaynsCall<SpotifyPlayCall>>() {
				}.getType();
			case SPOTIFY_PAUSE:
				return new TypeToken<RootChaynsCall<SpotifyPauseCall>>() {
				}.getType();
			case SPOTIFY_MODIFYQUEUE:
				return new TypeToken<RootChaynsCall<SpotifyModifyQueueCall>>() {
				}.getType();
			case SPOTIFY_ADD_REMOVE_FROM_LIBRARY:
				return new TypeToken<RootChaynsCall<SpotifyAddRemoveFromLibrary>>() {
				}.getType();
			case SPOTIFY_GET_LIBRARY:
				return new TypeToken<RootChaynsCall<SpotifyGetLibrary>>() {
				}.getType();
			case SPOTIFY_GET_STATUS:
				return new TypeToken<RootChaynsCall<SpotifyGetStatus>>() {
				}.getType();
			// SPOTIFY_LOGOUT is separate from the general LOGOUT action and its LogoutCall.
			case SPOTIFY_LOGOUT:
				return new TypeToken<RootChaynsCall<SpotifyLogoutCall>>() {
				}.getType();
			case SPOTIFY_FORCE_RENEW_TOKEN:
				return new TypeToken<RootChaynsCall<SpotifyForceRenewToken>>() {
				}.getType();
			case SPOTIFY_GET_PLAYBACK_FOCUS:
				return new TypeToken<RootChaynsCall<SpotifyGetPlaybackFocusCall>>() {
				}.getType();
			case SPOTIFY_CONFIGURE_OFFLINE_LISTS:
				return new TypeToken<RootChaynsCall<SpotifyConfigureOfflineListsCall>>() {
				}.getType();
			// endregion

			// region isPTREnabled
			case IS_PTR_ENABLED:
				// IS_PTR_ENABLED is a query with its own class, separate from ENABLE_PTR, which
				// resolves to EnablePullToRefreshCall.
				return new TypeToken<RootChaynsCall<IsPTREnabledCall>>() {
				}.getType();
			// endregion

			// region AIRDENTIFY ACTIONS
			case FIND_BLE_PERSONS:
				// FIND_BLE_PERSONS and BLE_PERSONS_ADVERTISED resolve to Airdentify-named classes,
				// not to classes named after the constants.
				return new TypeToken<RootChaynsCall<FindBleAirdentifyCall>>() {
				}.getType();

			case BLE_PERSONS_ADVERTISED:
				return new TypeToken<RootChaynsCall<AirdentifyAdvertisedCall>>() {
				}.getType();
			// endregion

			// region ADMINISTRATION
			case GET_CACHED_FILES:
				// The three cache actions resolve to three classes. The object app cache pair
				// earlier in the switch is a different mechanism with different payloads.
				return new TypeToken<RootChaynsCall<GetCachedFilesCall>>() {
				}.getType();
			case ADD_TO_CACHE:
				return new TypeToken<RootChaynsCall<AddToCacheCall>>() {
				}.getType();
			case REMOVE_FROM_CACHE:
				return new TypeToken<RootChaynsCall<RemoveFromCacheCall>>() {
				}.getType();

			// LOGCAT_READER sits in the same administration group and resolves to
			// LogcatReaderCall.
			case LOGCAT_READER:
				return new TypeToken<RootChaynsCall<LogcatReaderCall>>() {
				}.getType();
			// endregion

			// region getAccessState
			case GET_ACCESS_STATE:
				return new TypeToken<RootChaynsCall<GetAccessStateCall>>() {
				}.getType();
			// endregion

			// region disableOfflineView
			case DISABLE_OFFLINE_VIEWS:
				// DISABLE_OFFLINE_VIEWS (plural) resolves to DisableOfflineViewCall (singular).
				return new TypeToken<RootChaynsCall<DisableOfflineViewCall>>() {
				}.getType();
			// endregion

			// region setTappActionCallback
			case SET_TAPP_ACTION_CALLBACK:
				return new TypeToken<RootChaynsCall<SetTappActionCallbackCall>>() {
				}.getType();
			// endregion

			// region openQrReader
			case SLIDING_SCAN_QR_CODE:
				// SLIDING_SCAN_QR_CODE resolves to SlidingQRScanCall, while
				// OPEN_SLIDING_QR_SCANNER resolves to OpenSlidingQRScannerCall. These are two
				// separate actions.
				return new TypeToken<RootChaynsCall<SlidingQRScanCall>>() {
				}.getType();
			//endregion

			// region showTutorial
			case SHOW_TUTORIAL:
				return new TypeToken<RootChaynsCall<ShowTutorialCall>>() {
				}.getType();
			//endregion

			// region setScreenBrightness
			case SET_SCREEN_BRIGHTNESS:
				// SET_SCREEN_BRIGHTNESS and SET_DISPLAY_BRIGHTNESS below resolve to different
				// classes. A payload valid for one is parsed only into its own class.
				return new TypeToken<RootChaynsCall<SetScreenBrigthnessCall>>() {
				}.getType();
			//endregion

			// region displayBrightness
			case SET_DISPLAY_BRIGHTNESS:
				return new TypeToken<RootChaynsCall<DisplayBrightnessCall>>() {
				}.getType();
			//endregion

			// region getPushInformation
			case GET_PUSH_INFORMATION:
				// GET_PUSH_INFORMATION resolves to PushDataCall. GET_LAST_PUSH_NOTIFICATION_ITEMS
				// uses GetLastPushNotificationsCall.
				return new TypeToken<RootChaynsCall<PushDataCall>>() {
				}.getType();
			//endregion

			// region orientationListener
			case ORIENTATION_LISTENER:
				return new TypeToken<RootChaynsCall<OrientationListenerCall>>(){}.getType();
			//endregion

			// region zimo
			case REQUEST_ZIMO_PERMISSION:
				// The three zimo actions each parse into their own class; REQUEST_ZIMO_PERMISSION
				// resolves to ZimoScooterRequestPermissionCall.
				return new TypeToken<RootChaynsCall<ZimoScooterRequestPermissionCall>>(){}.getType();
			case SEND_ZIMO_ACTION:
				return new TypeToken<RootChaynsCall<ZimoSendActionCall>>(){}.getType();
			case GET_ZIMO_DATA:
				return new TypeToken<RootChaynsCall<ZimoGetDataCall>>(){}.getType();
			// endregion

			// region PSLock
			case SEND_PSLOCK_ACTION:
				return new TypeToken<RootChaynsCall<PsLockActionCall>>(){}.getType();
			// endregion

			// region Ride Device bikes
			case SEND_RIDE_DEVICE_ACTION:
				// SEND_RIDE_DEVICE_ACTION is separate from BIKE_CONTROL further down, which
				// resolves to BikeControlCall.
				return new TypeToken<RootChaynsCall<RideDeviceActionCall>>(){}.getType();
			// endregion

			// region iWeech
			case SEND_IWEECH_ACTION:
				// SEND and GET iWeech actions are here, while STORE_IWEECH_BOOKING sits in its own
				// region below with StoreIWeechBookingCall.
				return new TypeToken<RootChaynsCall<IWeechSendActionCall>>(){}.getType();
			case GET_IWEECH_DATA:
				return new TypeToken<RootChaynsCall<IWeechDataCall>>(){}.getType();
			// endregion

			// region checkStoragePermission
			case CHECK_STORAGE_PERMISSION:
				// CHECK_STORAGE_PERMISSION is one of several permission actions;
				// CHECK_GEO_PERMISSION, REQUEST_APP_PERMISSION and IS_PERMISSION_GRANTED each use
				// their own class.
				return new TypeToken<RootChaynsCall<CheckStoragePermissionCall>>() {
				}.getType();
			// endregion

			// region getQrScanConnection
			case GET_QR_READER_CONNECTION:
				// GET_QR_READER_CONNECTION resolves to GetQrScanConnectionCall, whose name says
				// "Scan" rather than "Reader".
				return new TypeToken<RootChaynsCall<GetQrScanConnectionCall>>() {
				}.getType();
			// endregion

			// region pageChangeListener
			case PAGE_CHANGE_LISTENER:
				return new TypeToken<RootChaynsCall<PageChangeListenerCall>>() {
				}.getType();
			// endregion

			// region setDialogHidden
			case SET_DIALOG_HIDDEN:
				return new TypeToken<RootChaynsCall<SetDialogHiddenCall>>() {
				}.getType();
			//endregion

			//region disableSwipeBackGesture
			case DISABLE_SWIPEBACK_GESTURE:
				return new TypeToken<RootChaynsCall<DisableSwipeBackGestureCall>>() {
				}.getType();
			//endregion

			//region setLastUsedDavidServer
			case SET_LAST_USED_DAVID_SERVER:
				// SET_LAST_USED_DAVID_SERVER is separate from DAVID_SERVER_LISTENER near the end,
				// which resolves to DavidServerListenerCall.
				return new TypeToken<RootChaynsCall<SetLastUsedDavidServerCall>>() {
				}.getType();
			//endregion

			//region storeIWeechBooking
			case STORE_IWEECH_BOOKING:
				return new TypeToken<RootChaynsCall<StoreIWeechBookingCall>>() {
				}.getType();
			//endregion

			// region sendBleLockAction
			case SEND_BLE_LOCK_ACTION:
				// SEND_BLE_LOCK_ACTION and SEND_BLE_LOCK_ACTION_V2 are distinct constants
				// resolving to BleLockActionCall and BleLockActionCallV2. Each keeps its own
				// payload shape.
				return new TypeToken<RootChaynsCall<BleLockActionCall>>() {
				}.getType();
			//endregion

			//region openCommunicationView
			case OPEN_COMMUNICATION_VIEW:
				return new TypeToken<RootChaynsCall<OpenCommunicationViewCall>>() {
				}.getType();
			//endregion

			// region detectBeacons
			case DETECT_BEACONS:
				// DETECT_BEACONS is distinct from GET_BEACONS, which resolves to ListBeaconsCall.
				return new TypeToken<RootChaynsCall<DetectBeaconsCall>>(){}.getType();
			//endregion

			// region screenshot
			case SCREENSHOT:
				// SCREENSHOT and SCREENCAST below resolve to two classes.
				return new TypeToken<RootChaynsCall<ScreenshotCall>>() {}.getType();
			//endregion

			// region screencast
			case SCREENCAST:
				return new TypeToken<RootChaynsCall<ScreencastCall>>() {}.getType();
			//endregion

			// region sendBleLockActionV2
			case SEND_BLE_LOCK_ACTION_V2:
				return new TypeToken<RootChaynsCall<BleLockActionCallV2>>() {
				}.getType();
			///endregion

			// region setBeaconTxPower
			case SET_BEACON_TX_POWER:
				// SET_BEACON_TX_POWER resolves to SetBeaconTxPowerCall, separate from the other
				// beacon actions.
				return new TypeToken<RootChaynsCall<SetBeaconTxPowerCall>>() {
				}.getType();
			///endregion

			// region setLanConfigOnBlePeripheral
			case SET_LAN_CONFIG_ON_BLE_PERIPHERAL:
				// This BLE peripheral LAN configuration action has its own class, unrelated to the
				// BLE Wi-Fi scan and connect cases earlier.
				return new TypeToken<RootChaynsCall<SetLanConfigOnBlePeripheralCall>>() {
				}.getType();
			///endregion

			//region transparencyBarcodeScan
			case TRANSPARENCY_BARCODE_SCAN:
				// TRANSPARENCY_BARCODE_SCAN resolves to TransparencyBarcodeScanCall, distinct from
				// every QR scan case.
				return new TypeToken<RootChaynsCall<TransparencyBarcodeScanCall>>() {
				}.getType();
			///endregion


			//region Vians
			case ASSEMBLE_VIANS_LOCK:
				// ASSEMBLE_VIANS_LOCK pairs with ASSEMBLE_REDBEAR_BEACON earlier only by naming;
				// each has its own class.
				return new TypeToken<RootChaynsCall<AssembleViansLockCall>>() {
				}.getType();
			///endregion

			//region isPermissionGranted
			case IS_PERMISSION_GRANTED:
				// IS_PERMISSION_GRANTED queries state with IsPermissionGrantedCall.
				// REQUEST_APP_PERMISSION uses RequestPermissionCall.
				return new TypeToken<RootChaynsCall<IsPermissionGrantedCall>>() {
				}.getType();
			///endregion

			//region Bike control
			case BIKE_CONTROL:
				return new TypeToken<RootChaynsCall<BikeControlCall>>() {
				}.getType();
			///endregion

			//region Heater control
			case HEATER_CONTROL:
				// HEATER_CONTROL resolves to HeaterControlCall, and MOKOPLUG_CONTROL earlier to
				// MokoPlugControlCall. These device-control payloads share no type.
				return new TypeToken<RootChaynsCall<HeaterControlCall>>() {
				}.getType();
			///endregion

			//region David server listener
			case DAVID_SERVER_LISTENER:
				return new TypeToken<RootChaynsCall<DavidServerListenerCall>>() {
				}.getType();
			///endregion

			//region Select smart client
			case SELECT_SMARTCLIENT:
				// SELECT_SMARTCLIENT is the last mapped case. Constants added after it still need
				// their own case above the closing brace to be handled.
				return new TypeToken<RootChaynsCall<SelectSmartClientCall>>() {
				}.getType();
			///endregion

		}

		// Reached for any constant without a case. call reads null as "not handled here" and skips
		// executeCall, so the only trace of the call is the info log line.
		return null;
	}
}
