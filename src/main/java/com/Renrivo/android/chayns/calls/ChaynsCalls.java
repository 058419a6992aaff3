/*
 * Routes each bridge call declared by the All interface to one of several optional feature
 * factories, which are picked out of a mixed list when the object is built. The constructor sorts
 * every list element into the field whose factory type it implements. No method assigns those
 * fields again, so they are only read from then on. Each method checks one factory field for null
 * and, if it is set, forwards its arguments unchanged. If the factory is absent, the method does
 * one of three things: nothing, return a neutral value such as false, null, -1 or 0, or answer the
 * callback at once with null, false, -1L or CANCEL. Methods without a fallback never invoke their
 * callback when their factory is missing.
 */
package com.Renrivo.android.chayns.calls;

import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;

import com.Renrivo.android.chayns.calls.action.general.AddErrorListenerCall;
import com.Renrivo.android.chayns.calls.action.general.AddToCacheCall;
import com.Renrivo.android.chayns.calls.action.general.AssembleRedBearBeaconCall;
import com.Renrivo.android.chayns.calls.action.general.AssembleViansLockCall;
import com.Renrivo.android.chayns.calls.action.general.AuthProvidersLoginCall;
import com.Renrivo.android.chayns.calls.action.general.BarforcePrintCall;
import com.Renrivo.android.chayns.calls.action.general.BarforcePrintStatusCall;
import com.Renrivo.android.chayns.calls.action.general.BarforceSetDisplayCall;
import com.Renrivo.android.chayns.calls.action.general.BatteryStatusCall;
import com.Renrivo.android.chayns.calls.action.general.BikeControlCall;
import com.Renrivo.android.chayns.calls.action.general.BleLockActionCall;
import com.Renrivo.android.chayns.calls.action.general.BleLockActionCallV2;
import com.Renrivo.android.chayns.calls.action.general.BleWifiConnectCall;
import com.Renrivo.android.chayns.calls.action.general.CameraRecorderStartCall;
import com.Renrivo.android.chayns.calls.action.general.CloseInternalURLCall;
import com.Renrivo.android.chayns.calls.action.general.DeviceStateCall;
import com.Renrivo.android.chayns.calls.action.general.FTLPlaySoundCall;
import com.Renrivo.android.chayns.calls.action.general.FTLStartCall;
import com.Renrivo.android.chayns.calls.action.general.FileUploadCall;
import com.Renrivo.android.chayns.calls.action.general.FindBleAirdentifyCall;
import com.Renrivo.android.chayns.calls.action.general.GetAccessStateCall;
import com.Renrivo.android.chayns.calls.action.general.GetBleDevicesCall;
import com.Renrivo.android.chayns.calls.action.general.GetCompassDataCall;
import com.Renrivo.android.chayns.calls.action.general.GetLocationTrackingStateCall;
import com.Renrivo.android.chayns.calls.action.general.GetQrScanConnectionCall;
import com.Renrivo.android.chayns.calls.action.general.GetRadioInfoCall;
import com.Renrivo.android.chayns.calls.action.general.GetTappsCall;
import com.Renrivo.android.chayns.calls.action.general.HeaterControlCall;
import com.Renrivo.android.chayns.calls.action.general.IWeechDataCall;
import com.Renrivo.android.chayns.calls.action.general.IWeechSendActionCall;
import com.Renrivo.android.chayns.calls.action.general.IsPermissionGrantedCall;
import com.Renrivo.android.chayns.calls.action.general.ListFlicCall;
import com.Renrivo.android.chayns.calls.action.general.LocationTrackingCall;
import com.Renrivo.android.chayns.calls.action.general.MokoPlugControlCall;
import com.Renrivo.android.chayns.calls.action.general.NFCScanCardRecognitionCall;
import com.Renrivo.android.chayns.calls.action.general.OnTappVisibilityChanged;
import com.Renrivo.android.chayns.calls.action.general.OrientationListenerCall;
import com.Renrivo.android.chayns.calls.action.general.OtaRequestPermissionsCall;
import com.Renrivo.android.chayns.calls.action.general.OtaSendCommandCall;
import com.Renrivo.android.chayns.calls.action.general.PageChangeListenerCall;
import com.Renrivo.android.chayns.calls.action.general.PairFlicCall;
import com.Renrivo.android.chayns.calls.action.general.PlayPromotionCall;
import com.Renrivo.android.chayns.calls.action.general.PsLockActionCall;
import com.Renrivo.android.chayns.calls.action.general.QRScanCall;
import com.Renrivo.android.chayns.calls.action.general.RefreshDataCall;
import com.Renrivo.android.chayns.calls.action.general.RegisterNetworkListenerCall;
import com.Renrivo.android.chayns.calls.action.general.RequestGeoLocationCall;
import com.Renrivo.android.chayns.calls.action.general.RequestPermissionCall;
import com.Renrivo.android.chayns.calls.action.general.RequestRatingDialogCall;
import com.Renrivo.android.chayns.calls.action.general.RideDeviceActionCall;
import com.Renrivo.android.chayns.calls.action.general.ScreencastCall;
import com.Renrivo.android.chayns.calls.action.general.ScreenshotCall;
import com.Renrivo.android.chayns.calls.action.general.SetActionCallbackCall;
import com.Renrivo.android.chayns.calls.action.general.SetBeaconTxPowerCall;
import com.Renrivo.android.chayns.calls.action.general.SetBottomTappsCall;
import com.Renrivo.android.chayns.calls.action.general.SetCurrentPromotionSettingsCall;
import com.Renrivo.android.chayns.calls.action.general.SetLanConfigOnBlePeripheralCall;
import com.Renrivo.android.chayns.calls.action.general.ShowARModelCall;
import com.Renrivo.android.chayns.calls.action.general.ShowDialogCall;
import com.Renrivo.android.chayns.calls.action.general.ShowFBFriendsSelectDialogCall;
import com.Renrivo.android.chayns.calls.action.general.ShowInputDialogCall;
import com.Renrivo.android.chayns.calls.action.general.ShowInternalURL;
import com.Renrivo.android.chayns.calls.action.general.ShowPictureCall;
import com.Renrivo.android.chayns.calls.action.general.ShowSelectDialogCall;
import com.Renrivo.android.chayns.calls.action.general.ShowSnackbarCall;
import com.Renrivo.android.chayns.calls.action.general.ShowToast;
import com.Renrivo.android.chayns.calls.action.general.SlidingQRScanCall;
import com.Renrivo.android.chayns.calls.action.general.SpotifyForceRenewToken;
import com.Renrivo.android.chayns.calls.action.general.SpotifySetCallbacksCall;
import com.Renrivo.android.chayns.calls.action.general.StoreIWeechBookingCall;
import com.Renrivo.android.chayns.calls.action.general.TakeHiddenPictureCall;
import com.Renrivo.android.chayns.calls.action.general.TransparencyBarcodeScanCall;
import com.Renrivo.android.chayns.calls.action.general.UpdateFloatingActionButtonCall;
import com.Renrivo.android.chayns.calls.action.general.UploadImageCall;
import com.Renrivo.android.chayns.calls.action.general.WatchdogCall;
import com.Renrivo.android.chayns.calls.action.general.ZimoGetDataCall;
import com.Renrivo.android.chayns.calls.action.general.ZimoScooterRequestPermissionCall;
import com.Renrivo.android.chayns.calls.action.general.ZimoSendActionCall;
import com.Renrivo.android.chayns.calls.action.payment.GooglePayAvailableCall;
import com.Renrivo.android.chayns.calls.action.payment.GooglePayPaymentCall;
import com.Renrivo.android.chayns.calls.action.payment.PaylevenPaymentCall;
import com.Renrivo.android.chayns.calls.action.payment.SumupPaymentCall;
import com.Renrivo.android.chayns.calls.data.All;
import com.Renrivo.android.chayns.calls.data.Beacon;
import com.Renrivo.android.chayns.calls.data.BluetoothEnabledCallResponse;
import com.Renrivo.android.chayns.calls.data.Callback;
import com.Renrivo.android.chayns.calls.data.GlobalInformation;
import com.Renrivo.android.chayns.calls.data.Intercom.IntercomHeader;
import com.Renrivo.android.chayns.calls.data.PushTokenInformation;
import com.Renrivo.android.chayns.calls.data.SelectDialogListItem;
import com.Renrivo.android.chayns.calls.data.Tapp;
import com.Renrivo.android.chayns.calls.data.ZimoScooterBooking;
import com.Renrivo.android.chayns.calls.data.push.JsonPushEventModel;
import com.Renrivo.android.chayns.calls.factories.ARFactory;
import com.Renrivo.android.chayns.calls.factories.AudioFactory;
import com.Renrivo.android.chayns.calls.factories.BarforceFactory;
import com.Renrivo.android.chayns.calls.factories.BatteryFactory;
import com.Renrivo.android.chayns.calls.factories.BeaconFactory;
import com.Renrivo.android.chayns.calls.factories.BleDevicesFactory;
import com.Renrivo.android.chayns.calls.factories.BluetoothFactory;
import com.Renrivo.android.chayns.calls.factories.CameraRecorderFactory;
import com.Renrivo.android.chayns.calls.factories.CompassFactory;
import com.Renrivo.android.chayns.calls.factories.DataFactory;
import com.Renrivo.android.chayns.calls.factories.DeviceFactory;
import com.Renrivo.android.chayns.calls.factories.DialogFactory;
import com.Renrivo.android.chayns.calls.factories.FTLFactory;
import com.Renrivo.android.chayns.calls.factories.FlicFactory;
import com.Renrivo.android.chayns.calls.factories.GeoLocationFactory;
import com.Renrivo.android.chayns.calls.factories.LoginFactory;
import com.Renrivo.android.chayns.calls.factories.NFCFactory;
import com.Renrivo.android.chayns.calls.factories.NetworkFactory;
import com.Renrivo.android.chayns.calls.factories.OtaFactory;
import com.Renrivo.android.chayns.calls.factories.PaymentFactory;
import com.Renrivo.android.chayns.calls.factories.QRCodeFactory;
import com.Renrivo.android.chayns.calls.factories.SpotifyFactory;
import com.Renrivo.android.chayns.calls.factories.SumupPaymentFactory;
import com.Renrivo.android.chayns.calls.factories.TappFactory;
import com.Renrivo.android.chayns.calls.factories.UIFactory;
import com.Renrivo.android.chayns.calls.factories.UiActionFactory;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements All by pure delegation. The only state is the set of factory references. Arguments
 * are not checked here, and no call is wrapped in a try block, so any exception a factory throws
 * reaches the caller unchanged.
 */
public class ChaynsCalls implements All {

	/**
	 * Each factory field stays null unless the constructor's list held an object of that type.
	 * Every method below treats null as the feature being unavailable.
	 */
	private BluetoothFactory bluetoothFactory;
	private BeaconFactory beaconFactory;
	private UIFactory uiFactory;
	private DialogFactory dialogFactory;
	private UiActionFactory uiActionFactory;
	private AudioFactory audioFactory;
	private DataFactory dataFactory;
	private LoginFactory loginFactory;
	private NFCFactory nfcFactory;
	private TappFactory tappFactory;
	private QRCodeFactory qrCodeFactory;
	private NetworkFactory networkFactory;
	private GeoLocationFactory geoLocationFactory;
	private FTLFactory ftlFactory;
	private SumupPaymentFactory sumupPaymentFactory;
	private CameraRecorderFactory cameraRecorderFactory;
	private OtaFactory otaFactory;
	private FlicFactory flicFactory;
	private BatteryFactory batteryFactory;
	private DeviceFactory deviceFactory;
	private BarforceFactory barforceFactory;
	private PaymentFactory paymentFactory;
	private SpotifyFactory spotifyFactory;
	/**
	 * Assigned the same way as the other fields even though its name differs from its type. It
	 * serves the lock, scooter, ride device, beacon assembly, plug, bike and heater calls further
	 * down.
	 */
	private BleDevicesFactory chaynsBleDevicesFactory;
	private ARFactory arFactory;
	private CompassFactory compassFactory;

	/**
	 * Fields are matched by runtime type, not by position, so the list may be in any order and may
	 * contain unrelated objects, which are ignored. A null element fails every instanceof test and
	 * is skipped. If two elements implement the same factory type, the later one overwrites the
	 * earlier. The list itself must not be null, because the for-each loop would throw
	 * NullPointerException.
	 */
	public ChaynsCalls(ArrayList<Object> factories) {
		for (Object factory : factories) {
			// The checks are independent ifs, not else-ifs. One object is therefore tested against
			// every type, and an object that implements, say, both UIFactory and DialogFactory is
			// stored in both fields.
			if (factory instanceof BluetoothFactory) {
				bluetoothFactory = (BluetoothFactory) factory;
			}
			if (factory instanceof BeaconFactory) {
				beaconFactory = (BeaconFactory) factory;
			}
			if (factory instanceof UIFactory) {
				uiFactory = (UIFactory) factory;
			}
			if (factory instanceof DialogFactory) {
				dialogFactory = (DialogFactory) factory;
			}
			if (factory instanceof UiActionFactory) {
				uiActionFactory = (UiActionFactory) factory;
			}
			if (factory instanceof AudioFactory) {
				audioFactory = (AudioFactory) factory;
			}
			if (factory instanceof DataFactory) {
				dataFactory = (DataFactory) factory;
			}
			if (factory instanceof LoginFactory) {
				loginFactory = (LoginFactory) factory;
			}
			if (factory instanceof NFCFactory) {
				nfcFactory = (NFCFactory) factory;
			}
			if (factory instanceof TappFactory) {
				tappFactory = (TappFactory) factory;
			}
			if (factory instanceof QRCodeFactory) {
				qrCodeFactory = (QRCodeFactory) factory;
			}
			if (factory instanceof NetworkFactory) {
				networkFactory = (NetworkFactory) factory;
			}
			if (factory instanceof GeoLocationFactory) {
				geoLocationFactory = (GeoLocationFactory) factory;
			}
			if (factory instanceof FTLFactory) {
				ftlFactory = (FTLFactory) factory;
			}
			if (factory instanceof SumupPaymentFactory) {
				sumupPaymentFactory = (SumupPaymentFactory) factory;
			}
			if (factory instanceof CameraRecorderFactory) {
				cameraRecorderFactory = (CameraRecorderFactory) factory;
			}
			if (factory instanceof OtaFactory) {
				otaFactory = (OtaFactory) factory;
			}
			if (factory instanceof FlicFactory) {
				flicFactory = (FlicFactory) factory;
			}
			if (factory instanceof BatteryFactory) {
				batteryFactory = (BatteryFactory) factory;
			}
			if (factory instanceof DeviceFactory) {
				deviceFactory = (DeviceFactory) factory;
			}
			if (factory instanceof BarforceFactory) {
				barforceFactory = (BarforceFactory) factory;
			}
			if (factory instanceof PaymentFactory) {
				paymentFactory = (PaymentFactory) factory;
			}
			if (factory instanceof SpotifyFactory) {
				spotifyFactory = (SpotifyFactory) factory;
			}
			if (factory instanceof BleDevicesFactory) {
				chaynsBleDevicesFactory = (BleDevicesFactory) factory;
			}
			if (factory instanceof ARFactory) {
				arFactory = (ARFactory) factory;
			}
			if (factory instanceof CompassFactory) {
				compassFactory = (CompassFactory) factory;
			}
		}
	}

	/**
	 * Without a LoginFactory the registration is dropped and the callback is never invoked, so no
	 * token change will ever be reported to it.
	 */
	@Override
	public void registerAccessTokenChange(Callback<Object> callback) {
		if (loginFactory != null) {
			loginFactory.registerAccessTokenChange(callback);
		}
	}

	/**
	 * Takes no argument. Which listener is removed is decided inside LoginFactory, not here.
	 */
	@Override
	public void unregisterAccessTokenChange() {
		if (loginFactory != null) {
			loginFactory.unregisterAccessTokenChange();
		}
	}

	/**
	 * With no DataFactory the callback receives null synchronously, on the calling thread, before
	 * this method returns.
	 */
	@Override
	public void getAppCache(String key, int accessMode, Callback<Object> callback) {
		if (dataFactory != null) {
			dataFactory.getAppCache(key, accessMode, callback);
		} else {
			callback.callback(null);
		}
	}

	/**
	 * There is no callback, so with no DataFactory the value is lost without any signal. A later
	 * getAppCache would then also yield null through its own fallback.
	 */
	@Override
	public void setAppCache(String key, Object value, int accessMode, ArrayList<Integer> tappIds) {
		if (dataFactory != null) {
			dataFactory.setAppCache(key, value, accessMode, tappIds);
		}
	}

	@Override
	public void onBackButtonPressed() {
		if (uiFactory != null) {
			uiFactory.onBackButtonPressed();
		}
	}

	/**
	 * The callback comes first and the flag second. Without a UIFactory the callback is not
	 * called.
	 */
	@Override
	public void disableSwipeBackGesture(Callback<Void> callback, boolean disable) {
		if (uiFactory != null) {
			uiFactory.disableSwipeBackGesture(callback, disable);
		}
	}

	/**
	 * Only the UIFactory receives the callback. Whether a repeated registration replaces or adds a
	 * listener is decided there.
	 */
	@Override
	public void registerRefreshRequest(Callback<Void> callback) {
		if (uiFactory != null) {
			uiFactory.registerRefreshRequest(callback);
		}
	}

	@Override
	public void forceRerenderWebview() {
		if (uiFactory != null) {
			uiFactory.forceRerenderWebview();
		}
	}

	/**
	 * Takes a boxed Integer and passes it through as is, so a null reaches UIFactory unchanged.
	 * Compare setScreenBrightness, which takes a primitive int and goes to DeviceFactory instead.
	 */
	@Override
	public void setDisplayBrightness(Integer brightness) {
		if (uiFactory != null) {
			uiFactory.setDisplayBrightness(brightness);
		}
	}

	@Override
	public void registerSetAdminSwitch(Callback<Integer> callback) {
		if (uiFactory != null) {
			uiFactory.registerSetAdminSwitch(callback);
		}
	}

	@Override
	public void registerBackButtonClick(Callback<Void> callback) {
		if (uiFactory != null) {
			uiFactory.registerBackButtonClick(callback);
		}
	}

	@Override
	public void unregisterBackButtonClick() {
		if (uiFactory != null) {
			uiFactory.unregisterBackButtonClick();
		}
	}

	/**
	 * Both badge methods go to DataFactory, not UIFactory, so a setup without DataFactory applies
	 * no badge changes at all.
	 */
	@Override
	public void setBadge(int badge) {
		if (dataFactory != null) {
			dataFactory.setBadge(badge);
		}
	}

	@Override
	public void clearBadge() {
		if (dataFactory != null) {
			dataFactory.clearBadge();
		}
	}

	/**
	 * Unlike getAppCache, this callback has no fallback: with no DataFactory it is never invoked.
	 */
	@Override
	public void setLastUsedDavidServer(String server, Callback<String> callback) {
		if (dataFactory != null) {
			dataFactory.setLastUsedDavidServer(server, callback);
		}
	}

	/**
	 * All four arguments pass through untouched. No URL, MIME type or file name check is made at
	 * this level.
	 */
	@Override
	public void downloadFile(String url, String mimeType, String fileName, boolean openFile) {
		if (dataFactory != null) {
			dataFactory.downloadFile(url, mimeType, fileName, openFile);
		}
	}

	/**
	 * Returns false both when Bluetooth is off and when no BluetoothFactory exists, so callers
	 * cannot tell the two apart from this value.
	 */
	@Override
	public boolean isBluetoothEnabled() {
		if (bluetoothFactory != null) {
			return bluetoothFactory.isBluetoothEnabled();
		} else {
			return false;
		}
	}

	/**
	 * Answered by BeaconFactory, not BluetoothFactory. If only a BluetoothFactory was supplied,
	 * this returns false even though isBluetoothEnabled may return true.
	 */
	@Override
	public boolean isBluetoothAvailable() {
		if (beaconFactory != null) {
			return beaconFactory.isBluetoothAvailable();
		}
		return false;
	}

	@Override
	public boolean hasBeacons() {
		if (beaconFactory != null) {
			return beaconFactory.hasBeacons();
		}
		return false;
	}

	/**
	 * The limit is forwarded as given, including zero or negative values. Without a BeaconFactory
	 * the callback receives null, not an empty list.
	 */
	@Override
	public void getBeaconHistory(int limit, Callback<ArrayList<Beacon>> callback) {
		if (beaconFactory != null) {
			beaconFactory.getBeaconHistory(limit, callback);
		} else {
			callback.callback(null);
		}
	}

	/**
	 * Returns null rather than an empty list when no BeaconFactory exists, so callers must
	 * null-check before iterating.
	 */
	@Override
	public ArrayList<Beacon> getBeacons() {
		if (beaconFactory != null) {
			return beaconFactory.getBeacons();
		} else {
			return null;
		}
	}

	/**
	 * No fallback: without a BluetoothFactory the Boolean callback is never called. Compare
	 * enabledBluetooth, which answers false in that case.
	 */
	@Override
	public void connectBluetoothDevice(String macAddress, String uuid, String pin, Callback<Boolean> callback) {
		if (bluetoothFactory != null) {
			bluetoothFactory.connectBluetoothDevice(macAddress, uuid, pin, callback);
		}
	}

	@Override
	public void disconnectBluetoothDevice(Callback<Boolean> callback) {
		if (bluetoothFactory != null) {
			bluetoothFactory.disconnectBluetoothDevice(callback);
		}
	}

	/**
	 * A null result is the only sign that scanning is unavailable, and it is delivered
	 * synchronously before this method returns.
	 */
	@Override
	public void scanForBluetoothDevices(Callback<Object> callback) {
		if (bluetoothFactory != null) {
			bluetoothFactory.scanForBluetoothDevices(callback);
		} else {
			callback.callback(null);
		}
	}

	@Override
	public void stopBluetoothScan() {
		if (bluetoothFactory != null) {
			bluetoothFactory.stopBluetoothScan();
		}
	}

	/**
	 * The data string goes to BluetoothFactory unchanged; this class does not check for a
	 * connection first. With no factory the callback receives null.
	 */
	@Override
	public void writeToBluetoothDevice(String data, Callback<Object> callback) {
		if (bluetoothFactory != null) {
			bluetoothFactory.writeToBluetoothDevice(data, callback);
		} else {
			callback.callback(null);
		}
	}

	@Override
	public void showCaptionButton(String text, Callback<Void> callback) {
		if (uiFactory != null) {
			uiFactory.showCaptionButton(text, callback);
		}
	}

	@Override
	public void hideCaptionButton() {
		if (uiFactory != null) {
			uiFactory.hideCaptionButton();
		}
	}

	@Override
	public void updateChaynsIdArea(int areaId) {
		if (dataFactory != null) {
			dataFactory.updateChaynsIdArea(areaId);
		}
	}

	/**
	 * One of two closeCurrentView overloads. The no-argument one below calls its own
	 * UiActionFactory method; it does not call this one with default values.
	 */
	@Override
	public void closeCurrentView(CloseInternalURLCall.CloseInternalURLCallData data, boolean animate) {
		if (uiActionFactory != null) {
			uiActionFactory.closeCurrentView(data, animate);
		}
	}

	@Override
	public void removeSubTapp(int tappId) {
		if (uiActionFactory != null) {
			uiActionFactory.removeSubTapp(tappId);
		}
	}

	@Override
	public void closeCurrentView() {
		if (uiActionFactory != null) {
			uiActionFactory.closeCurrentView();
		}
	}

	/**
	 * The Tapp here is the calls.data type, not the api.models Tapp that selectTapp and
	 * setBottomTapps take.
	 */
	@Override
	public void createOrUpdateSubTapp(Tapp data) {
		if (uiActionFactory != null) {
			uiActionFactory.createOrUpdateSubTapp(data);
		}
	}

	@Override
	public void createTappShortcut(String name, String siteId) {
		if (uiActionFactory != null) {
			uiActionFactory.createTappShortcut(name, siteId);
		}
	}

	/**
	 * Both iconUrl and iconBase64 are forwarded. Which one is used, and whether a null tappId is
	 * accepted, is left to UiActionFactory.
	 */
	@Override
	public void createShortcut(String siteId, Integer tappId, String iconUrl, String name, String iconBase64) {
		if (uiActionFactory != null) {
			uiActionFactory.createShortcut(siteId, tappId, iconUrl, name, iconBase64);
		}
	}

	/**
	 * Without a DialogFactory the callback receives -1L at once. showDateDialog uses the same
	 * value in that case, so one check covers both dialogs.
	 */
	@Override
	public void showTimeDialog(long selectedDate, long minDate, long maxDate, boolean is24HourView, String title, String message, Callback<Long> callback, int minuteInterval) {
		if (dialogFactory != null) {
			dialogFactory.showTimeDialog(selectedDate, minDate, maxDate, is24HourView, title, message, callback, minuteInterval);
		} else {
			callback.callback(-1L);
		}
	}

	/**
	 * minuteInterval is forwarded unchanged, as in showTimeDialog. The missing-factory answer is
	 * also -1L.
	 */
	@Override
	public void showDateDialog(long selectedDate, long minDate, long maxDate, String title, String message, Callback<Long> callback, int minuteInterval) {
		if (dialogFactory != null) {
			dialogFactory.showDateDialog(selectedDate, minDate, maxDate, title, message, callback, minuteInterval);
		} else {
			callback.callback(-1L);
		}
	}

	/**
	 * With no DialogFactory the callback is told CANCEL was pressed. Callers that branch on the
	 * button therefore take their cancel path instead of waiting.
	 */
	@Override
	public void showDialog(ShowDialogCall.Dialog dialog, Callback<ShowDialogCall.ButtonTypes> callback) {
		if (dialogFactory != null) {
			dialogFactory.showDialog(dialog, callback);
		} else {
			callback.callback(ShowDialogCall.ButtonTypes.CANCEL);
		}
	}

	/**
	 * presetFriends is forwarded as given. The fallback answer is null, not an empty response
	 * object.
	 */
	@Override
	public void showFBFriendsDialog(ShowDialogCall.Dialog dialog, ArrayList<String> presetFriends, Callback<ShowFBFriendsSelectDialogCall.ShowFBFriendsSelectDialogCallResponse> callback) {
		if (dialogFactory != null) {
			dialogFactory.showFBFriendsDialog(dialog, presetFriends, callback);
		} else {
			callback.callback(null);
		}
	}

	/**
	 * Like the other typed dialogs, this answers null when there is no DialogFactory. Callers must
	 * handle a null response as well as a real one.
	 */
	@Override
	public void showInputDialog(ShowDialogCall.Dialog dialog, Callback<ShowInputDialogCall.DialogInputResponse> callback) {
		if (dialogFactory != null) {
			dialogFactory.showInputDialog(dialog, callback);
		} else {
			callback.callback(null);
		}
	}

	/**
	 * The item list goes to DialogFactory unchanged, including an empty list. The fallback
	 * response is null.
	 */
	@Override
	public void showSelectDialog(ShowDialogCall.Dialog dialog, ArrayList<SelectDialogListItem> items, Callback<ShowSelectDialogCall.ShowSelectDialogCallResponse> callback) {
		if (dialogFactory != null) {
			dialogFactory.showSelectDialog(dialog, items, callback);
		} else {
			callback.callback(null);
		}
	}

	/**
	 * Colors and duration are plain ints, forwarded together with the permanent flag. How
	 * permanent and duration interact is handled inside DialogFactory. The fallback response is
	 * null.
	 */
	@Override
	public void showSnackbar(String message, int messageColor, String icon, int iconColor, String action, int actionColor, int backgroundColor, boolean permanent, int duration, Callback<ShowSnackbarCall.Response> callback) {
		if (dialogFactory != null) {
			dialogFactory.showSnackbar(message, messageColor, icon, iconColor, action, actionColor, backgroundColor, permanent, duration, callback);
		} else {
			callback.callback(null);
		}
	}

	@Override
	public void closeDialog() {
		if (dialogFactory != null) {
			dialogFactory.closeDialog();
		}
	}

	@Override
	public void setKeepScreenOn(boolean keepOn) {
		if (uiFactory != null) {
			uiFactory.setKeepScreenOn(keepOn);
		}
	}

	/**
	 * Six arguments are forwarded in order. Without a UIFactory the callback is not invoked.
	 */
	@Override
	public void showInteractionIndicator(int top, int speed, boolean fullscreen, String background, String visual, Callback<Void> callback) {
		if (uiFactory != null) {
			uiFactory.showInteractionIndicator(top, speed, fullscreen, background, visual, callback);
		}
	}

	@Override
	public void hideInteractionIndicator() {
		if (uiFactory != null) {
			uiFactory.hideInteractionIndicator();
		}
	}

	/**
	 * One of the few Bluetooth calls with a callback fallback: it answers false when no
	 * BluetoothFactory exists.
	 */
	@Override
	public void enabledBluetooth(Callback<Boolean> callback) {
		if (bluetoothFactory != null) {
			bluetoothFactory.enabledBluetooth(callback);
		} else {
			callback.callback(false);
		}
	}

	/**
	 * Pairing, unpairing and unpairing all have no fallback. Their Boolean callbacks stay silent
	 * without a BluetoothFactory.
	 */
	@Override
	public void pairBluetoothDevice(String macAddress, Callback<Boolean> callback) {
		if (bluetoothFactory != null) {
			bluetoothFactory.pairBluetoothDevice(macAddress, callback);
		}
	}

	@Override
	public void unpairBluetoothDevice(String macAddress, Callback<Boolean> callback) {
		if (bluetoothFactory != null) {
			bluetoothFactory.unpairBluetoothDevice(macAddress, callback);
		}
	}

	@Override
	public void unpairAllBluetoothDevices(Callback<Boolean> callback) {
		if (bluetoothFactory != null) {
			bluetoothFactory.unpairAllBluetoothDevices(callback);
		}
	}

	/**
	 * The filter string is forwarded unchanged to TappFactory, which decides which errors reach
	 * the callback.
	 */
	@Override
	public void registerJSErroListener(String filter, Callback<AddErrorListenerCall.AddErrorListenerCallResponse> callback) {
		if (tappFactory != null) {
			tappFactory.registerJSErroListener(filter, callback);
		}
	}

	@Override
	public void setWatchDog(WatchdogCall.WatchDogOptions options) {
		if (tappFactory != null) {
			tappFactory.setWatchDog(options);
		}
	}

	/**
	 * The early return behaves the same as the if-guards elsewhere: nothing happens and the
	 * callback is never invoked without a TappFactory.
	 */
	@Override
	public void setTappActionCallback(Callback<Map<String, Object>> callback) {
		if (tappFactory == null) {
			return;
		}
		tappFactory.setTappActionCallback(callback);
	}

	/**
	 * The ActionTypes value is forwarded together with the callback. Nothing in this class keeps
	 * callbacks apart by type.
	 */
	@Override
	public void setActionCallback(Callback<Map<String, Object>> callback, SetActionCallbackCall.ActionTypes type) {
		if (tappFactory == null) {
			return;
		}
		tappFactory.setActionCallback(callback, type);
	}

	/**
	 * data is an untyped Object and is forwarded without conversion. Its shape is a matter for
	 * TappFactory.
	 */
	@Override
	public void sendTappMessage(Object data) {
		if (tappFactory == null) {
			return;
		}
		tappFactory.sendTappMessage(data);
	}

	/**
	 * startTime and endTime are ints, not longs like the dialog timestamps, so they cover a
	 * narrower range than showTimeDialog's values.
	 */
	@Override
	public void saveEvent(String name, String location, String description, int startTime, int endTime) {
		if (dataFactory != null) {
			dataFactory.saveEvent(name, location, description, startTime, endTime);
		}
	}

	/**
	 * Returns false when no FTLFactory exists, the same value as an unregistered state.
	 */
	@Override
	public boolean isFTLRegistered() {
		if (ftlFactory != null) {
			return ftlFactory.isFTLRegistered();
		}
		return false;
	}

	/**
	 * Overloaded by playSound(String, boolean, Callback) further down, which goes to AudioFactory.
	 * This enum version reaches FTLFactory.
	 */
	@Override
	public void playSound(FTLPlaySoundCall.FTLSounds soundType) {
		if (ftlFactory != null) {
			ftlFactory.playSound(soundType);
		}
	}

	/**
	 * No fallback: without an FTLFactory the start callback never fires.
	 */
	@Override
	public void startFTLGame(Callback<FTLStartCall.FTLStartCallResponse> callback) {
		if (ftlFactory != null) {
			ftlFactory.startFTLGame(callback);
		}
	}

	@Override
	public void stopFTLGame() {
		if (ftlFactory != null) {
			ftlFactory.stopFTLGame();
		}
	}

	/**
	 * The float volume is forwarded without clamping at this level.
	 */
	@Override
	public void setFTLVolume(float volume) {
		if (ftlFactory != null) {
			ftlFactory.setFTLVolume(volume);
		}
	}

	/**
	 * Ten arguments are forwarded in order. The badge comes after the callback, so positional
	 * callers must keep that order.
	 */
	@Override
	public void showFABButton(String text, int size, String icon, String tappId, String color, UpdateFloatingActionButtonCall.Progress progressType, UpdateFloatingActionButtonCall.FAB_POSITION position, int progressLength, Callback<Void> callback, String badge) {
		if (uiFactory != null) {
			uiFactory.showFABButton(text, size, icon, tappId, color, progressType, position, progressLength, callback, badge);
		}
	}

	@Override
	public void hideFABButton() {
		if (uiFactory != null) {
			uiFactory.hideFABButton();
		}
	}

	/**
	 * permanent is forwarded as is. Without a GeoLocationFactory the callback is never invoked, so
	 * even a one-time request never completes.
	 */
	@Override
	public void registerGeoLocationChange(boolean permanent, Callback<RequestGeoLocationCall.GeoLocation> callback) {
		if (geoLocationFactory != null) {
			geoLocationFactory.registerGeoLocationChange(permanent, callback);
		}
	}

	@Override
	public void unregisterGeoLocationChange() {
		if (geoLocationFactory != null) {
			geoLocationFactory.unregisterGeoLocationChange();
		}
	}

	/**
	 * One of two overloads that differ only in the trailing result callback. Each forwards to the
	 * matching GeoLocationFactory overload; neither calls the other.
	 */
	@Override
	public void registerLocationTracking(int interval, float distance, String postUrl, LocationTrackingCall.TrackingType trackingType, int timeout) {
		if (geoLocationFactory != null) {
			geoLocationFactory.registerLocationTracking(interval, distance, postUrl, trackingType, timeout);
		}
	}

	/**
	 * Adds a callback for tracking results. It is never called when GeoLocationFactory is absent.
	 */
	@Override
	public void registerLocationTracking(int interval, float distance, String postUrl, LocationTrackingCall.TrackingType trackingType, int timeout, Callback<LocationTrackingCall.LocationTrackingResult> callback) {
		if (geoLocationFactory != null) {
			geoLocationFactory.registerLocationTracking(interval, distance, postUrl, trackingType, timeout, callback);
		}
	}

	@Override
	public void unregisterLocationTracking() {
		if (geoLocationFactory != null) {
			geoLocationFactory.unregisterLocationTracking();
		}
	}

	/**
	 * Returns null without a GeoLocationFactory, not a state object meaning "not tracking".
	 */
	@Override
	public GetLocationTrackingStateCall.LocationTrackingState getLocationTrackingState() {
		if (geoLocationFactory != null) {
			return geoLocationFactory.getLocationTrackingState();
		}
		return null;
	}

	@Override
	public void setIsChaynsTapp() {
		if (dataFactory != null) {
			dataFactory.setIsChaynsTapp();
		}
	}

	/**
	 * Null when no DataFactory exists, so callers must check before reading fields.
	 */
	@Override
	public GlobalInformation getGlobalInformation() {
		if (dataFactory != null) {
			return dataFactory.getGlobalInformation();
		}
		return null;
	}

	/**
	 * No fallback, unlike getAppCache: the tapp list callback stays silent without a DataFactory.
	 */
	@Override
	public void getTappList(Callback<ArrayList<GetTappsCall.Tapp>> callback) {
		if (dataFactory != null) {
			dataFactory.getTappList(callback);
		}
	}

	/**
	 * url and fileType go through unchanged. The response callback is not called if DataFactory is
	 * missing.
	 */
	@Override
	public void uploadFile(String url, String fileType, Callback<FileUploadCall.Response> callback) {
		if (dataFactory != null) {
			dataFactory.uploadFile(url, fileType, callback);
		}
	}

	/**
	 * Nine arguments pass through in order. The String callback is left uncalled without a
	 * UiActionFactory.
	 */
	@Override
	public void openInternalURL(String url, String title, boolean exclusive, ShowInternalURL.TYPE type, ShowInternalURL.ANIMATION animation, Callback<String> callback, boolean configInsets, boolean chaynsInternal, boolean sendAuthorization) {
		if (uiActionFactory != null) {
			uiActionFactory.openInternalURL(url, title, exclusive, type, animation, callback, configInsets, chaynsInternal, sendAuthorization);
		}
	}

	@Override
	public void silentFacebookConnect() {
		if (loginFactory != null) {
			loginFactory.silentFacebookConnect();
		}

	}

	/**
	 * Returns false when no LoginFactory exists, which looks the same as a logged-out user.
	 */
	@Override
	public boolean isLoggedIn() {
		if (loginFactory != null) {
			return loginFactory.isLoggedIn();
		} else {
			return false;
		}
	}

	@Override
	public boolean isFBLoggedIn() {
		if (loginFactory != null) {
			return loginFactory.isFBLoggedIn();
		} else {
			return false;
		}
	}

	/**
	 * Named in the plural and routed to LoginFactory. The singular requestPermission further down
	 * goes to UIFactory instead. No callback fallback.
	 */
	@Override
	public void requestPermissions(String extraParams, ArrayList<String> permissions, Callback<Boolean> callback) {
		if (loginFactory != null) {
			loginFactory.requestPermissions(extraParams, permissions, callback);
		}
	}

	@Override
	public void facebookLogin(String extraParams, ArrayList<String> permissions, Callback<Object> callback) {
		if (loginFactory != null) {
			loginFactory.facebookLogin(extraParams, permissions, callback);
		}
	}

	/**
	 * Among the methods here that start a login, only this one has a fallback. The Object callback
	 * receives Boolean false when no LoginFactory exists, so callers must accept a Boolean as well
	 * as whatever LoginFactory normally delivers.
	 */
	@Override
	public void login(String extraParams, Callback<Object> callback) {
		if (loginFactory != null) {
			loginFactory.login(extraParams, callback);
		} else {
			callback.callback(false);
		}
	}

	/**
	 * logout and logoutUser map to two different LoginFactory methods. This class adds nothing
	 * that tells them apart.
	 */
	@Override
	public void logout() {
		if (loginFactory != null) {
			loginFactory.logout();
		}
	}

	/**
	 * One of two overloads: this one takes separate id, key and extra parameters, the other a
	 * single JSON string. Each goes to the matching LoginFactory overload.
	 */
	@Override
	public void openTobitSession(String tid, String tkey, String extraParams) {
		if (loginFactory != null) {
			loginFactory.openTobitSession(tid, tkey, extraParams);
		}
	}

	@Override
	public void openTobitSession(String json) {
		if (loginFactory != null) {
			loginFactory.openTobitSession(json);
		}
	}

	@Override
	public void logoutUser() {
		if (loginFactory != null) {
			loginFactory.logoutUser();
		}
	}

	/**
	 * Both NFC queries return false without an NFCFactory, so "unavailable" and "disabled" look
	 * the same then.
	 */
	@Override
	public boolean isNFCAvailable() {
		if (nfcFactory != null) {
			return nfcFactory.isNFCAvailable();
		} else {
			return false;
		}
	}

	@Override
	public boolean isNFCEnabled() {
		if (nfcFactory != null) {
			return nfcFactory.isNFCEnabled();
		} else {
			return false;
		}
	}

	@Override
	public void enableNFC() {
		if (nfcFactory != null) {
			nfcFactory.enableNFC();
		}
	}

	@Override
	public void disableNFC() {
		if (nfcFactory != null) {
			nfcFactory.disableNFC();
		}
	}

	/**
	 * silentDisconnectCallback is a plain String forwarded alongside the typed callback. Neither
	 * fires without an NFCFactory.
	 */
	@Override
	public void registerNFCRecognition(int interval, boolean vibrate, String silentDisconnectCallback, Callback<NFCScanCardRecognitionCall.NFCRecognitionModel> callback) {
		if (nfcFactory != null) {
			nfcFactory.registerNFCRecognition(interval, vibrate, silentDisconnectCallback, callback);
		}
	}

	/**
	 * The callback receives null at once when no NFCFactory exists.
	 */
	@Override
	public void scanNFCPersonId(Callback<String> callback) {
		if (nfcFactory != null) {
			nfcFactory.scanNFCPersonId(callback);
		} else {
			callback.callback(null);
		}
	}

	/**
	 * cardTypes is forwarded as is and may be null or empty. The fallback is a null result.
	 */
	@Override
	public void scanNFCRfid(Callback<String> callback, int[] cardTypes) {
		if (nfcFactory != null) {
			nfcFactory.scanNFCRfid(callback, cardTypes);
		} else {
			callback.callback(null);
		}
	}

	/**
	 * Returns null, not a default network description, when no NetworkFactory exists.
	 */
	@Override
	public RegisterNetworkListenerCall.NetworkInfo getNetworkInfo() {
		if (networkFactory != null) {
			return networkFactory.getNetworkInfo();
		}
		return null;
	}

	@Override
	public void registerNetworkChange(Callback<RegisterNetworkListenerCall.NetworkInfo> callback) {
		if (networkFactory != null) {
			networkFactory.registerNetworkChange(callback);
		}
	}

	/**
	 * Routed to QRCodeFactory, while openOPMTapp just below goes to LoginFactory, so the two OPM
	 * calls depend on different factories.
	 */
	@Override
	public void showOPMQRCode() {
		if (qrCodeFactory != null) {
			qrCodeFactory.showOPMQRCode();
		}
	}

	@Override
	public void openOPMTapp(ArrayList<String> params) {
		if (loginFactory != null) {
			loginFactory.openOPMTapp(params);
		}
	}

	/**
	 * One of two openExternalUrl overloads: this one takes a ready URL. The other builds its
	 * target from siteId, color and the other fields. Each goes to its matching UiActionFactory
	 * overload.
	 */
	@Override
	public void openExternalUrl(String url, boolean modal, boolean longtimePressedHeadline) {
		if (uiActionFactory != null) {
			uiActionFactory.openExternalUrl(url, modal, longtimePressedHeadline);
		}
	}

	/**
	 * Nine arguments are forwarded in order; customDomain comes last.
	 */
	@Override
	public void openExternalUrl(String siteId, String color, int colorMode, String tappIdUrl, String title, boolean noPushCheck, boolean login, String param, String customDomain) {
		if (uiActionFactory != null) {
			uiActionFactory.openExternalUrl(siteId, color, colorMode, tappIdUrl, title, noPushCheck, login, param, customDomain);
		}
	}

	@Override
	public void setScreenOrientation(int orientation) {
		if (uiFactory != null) {
			uiFactory.setScreenOrientation(orientation);
		}
	}

	/**
	 * Returns -1 when there is no UIFactory. Otherwise the value is whatever UIFactory reports.
	 */
	@Override
	public int getScreenOrientation() {
		if (uiFactory != null) {
			return uiFactory.getScreenOrientation();
		} else {
			return -1;
		}
	}

	/**
	 * Reads the orientation stored through saveScreenOrientation, which is separate from the
	 * current one. It is also -1 without a UIFactory.
	 */
	@Override
	public int getSavedScreenOrientation() {
		if (uiFactory != null) {
			return uiFactory.getSavedScreenOrientation();
		} else {
			return -1;
		}
	}

	@Override
	public void saveScreenOrientation(int orientation) {
		if (uiFactory != null) {
			uiFactory.saveScreenOrientation(orientation);
		}
	}

	/**
	 * The radio and sound calls use AudioFactory. setSettingsRadio and getRadioInfo further down
	 * use UIFactory instead.
	 */
	@Override
	public void playSound(String source, boolean ignoreRingMode, Callback<Void> callback) {
		if (audioFactory != null) {
			audioFactory.playSound(source, ignoreRingMode, callback);
		}
	}

	/**
	 * Returns false without an AudioFactory, the same as a stopped stream.
	 */
	@Override
	public boolean isPlayingRadioStream() {
		if (audioFactory != null) {
			return audioFactory.isPlayingRadioStream();
		} else {
			return false;
		}
	}

	@Override
	public void startRadioStream() {
		if (audioFactory != null) {
			audioFactory.startRadioStream();
		}
	}

	@Override
	public void stopRadioStream() {
		if (audioFactory != null) {
			audioFactory.stopRadioStream();
		}
	}

	@Override
	public void setRadioStreamUrl(String url) {
		if (audioFactory != null) {
			audioFactory.setRadioStreamUrl(url);
		}
	}

	@Override
	public void setRadioStreamBackgroundPlaying(boolean isBackgroundAllowed) {
		if (audioFactory != null) {
			audioFactory.setRadioStreamBackgroundPlaying(isBackgroundAllowed);
		}
	}

	@Override
	public void showRadioStreamButton() {
		if (audioFactory != null) {
			audioFactory.showRadioStreamButton();
		}
	}

	@Override
	public void hideRadioStreamButton() {
		if (audioFactory != null) {
			audioFactory.hideRadioStreamButton();
		}
	}

	/**
	 * The matching query isPTREnabled further down also goes to UIFactory and returns false when
	 * it is absent.
	 */
	@Override
	public void enablePTR(boolean enabled) {
		if (uiFactory != null) {
			uiFactory.enablePTR(enabled);
		}
	}

	/**
	 * timeoutMilliseconds is a boxed Long, so null is forwarded as is.
	 */
	@Override
	public void showWaitCursor(boolean show, Long timeoutMilliseconds, String cursorText) {
		if (uiFactory == null) {
			return;
		}
		uiFactory.showWaitCursor(show, timeoutMilliseconds, cursorText);
	}

	@Override
	public void showQRCode(String text) {
		if (qrCodeFactory != null) {
			qrCodeFactory.showQRCode(text);
		}
	}

	/**
	 * Without a QRCodeFactory the callback receives null immediately.
	 */
	@Override
	public void generateQRCode(String text, Callback<String> callback) {
		if (qrCodeFactory != null) {
			qrCodeFactory.generateQRCode(text, callback);
		} else {
			callback.callback(null);
		}
	}

	/**
	 * Fourteen arguments are forwarded in order. codeFormats may be null. The fallback answer is a
	 * null response.
	 */
	@Override
	public void scanQRCode(QRScanCall.CameraType cameraType, Callback<QRScanCall.QRScanCallResponse> callback, int timeout, boolean cancel, boolean enableFlashToggle, boolean enableCameraSwitch, String dialogTitle, String dialogSubtitle, boolean ccAnimation, boolean geoLocation, boolean showInput, String searchFieldHint, QRScanCall.CodeType codeType, int[] codeFormats) {
		if (qrCodeFactory != null) {
			qrCodeFactory.scanQRCode(cameraType, callback, timeout, cancel, enableFlashToggle, enableCameraSwitch, dialogTitle, dialogSubtitle, ccAnimation, geoLocation, showInput, searchFieldHint, codeType, codeFormats);
		} else {
			callback.callback(null);
		}
	}

	/**
	 * The album and tapp selection calls all go to UiActionFactory and do nothing without it.
	 */
	@Override
	public void selectAlbumById(long id) {
		if (uiActionFactory != null) {
			uiActionFactory.selectAlbumById(id);
		}
	}

	@Override
	public void selectAlbumByName(String name) {
		if (uiActionFactory != null) {
			uiActionFactory.selectAlbumByName(name);
		}
	}

	@Override
	public void selectTappById(int id, String params) {
		if (uiActionFactory != null) {
			uiActionFactory.selectTappById(id, params);
		}
	}

	@Override
	public void selectTappByName(String name, String params) {
		if (uiActionFactory != null) {
			uiActionFactory.selectTappByName(name, params);
		}
	}

	@Override
	public void selectTappByShowName(String name, String params) {
		if (uiActionFactory != null) {
			uiActionFactory.selectTappByShowName(name, params);
		}
	}

	/**
	 * position is forwarded without a range check; out-of-range values are handled, or not, by
	 * UiActionFactory.
	 */
	@Override
	public void selectTappByPositition(int position, String params) {
		if (uiActionFactory != null) {
			uiActionFactory.selectTappByPositition(position, params);
		}
	}

	/**
	 * Takes the api.models Tapp type, unlike createOrUpdateSubTapp.
	 */
	@Override
	public void selectTapp(com.Renrivo.android.chayns.api.models.Tapp tapp, String params) {
		if (uiActionFactory != null) {
			uiActionFactory.selectTapp(tapp, params);
		}
	}

	/**
	 * The three update calls (server data, tapp, account data) go to DataFactory and have no
	 * callbacks, so nothing signals when they finish.
	 */
	@Override
	public void updateServerData(int serverId) {
		if (dataFactory != null) {
			dataFactory.updateServerData(serverId);
		}
	}

	@Override
	public void updateTapp(int tappId) {
		if (dataFactory != null) {
			dataFactory.updateTapp(tappId);
		}
	}

	@Override
	public void updateAccountData() {
		if (dataFactory != null) {
			dataFactory.updateAccountData();
		}
	}

	@Override
	public void setSetting(String key, String value) {
		if (dataFactory != null) {
			dataFactory.setSetting(key, value);
		}
	}

	/**
	 * The callback receives null at once without a DataFactory.
	 */
	@Override
	public void getShareImagePath(String url, Callback<String> callback) {
		if (dataFactory != null) {
			dataFactory.getShareImagePath(url, callback);
		} else {
			callback.callback(null);
		}
	}

	/**
	 * The Intent goes to DataFactory unchanged; this class does not copy or change it.
	 */
	@Override
	public void shareContent(Intent intent, boolean allowChooser) {
		if (dataFactory != null) {
			dataFactory.shareContent(intent, allowChooser);
		}
	}

	/**
	 * Returns null without a DataFactory, not an empty list.
	 */
	@Override
	public ArrayList<String> getSharingApps() {
		if (dataFactory != null) {
			return dataFactory.getSharingApps();
		} else {
			return null;
		}
	}

	/**
	 * index is forwarded without any bounds check against images or items.
	 */
	@Override
	public void showImageViewer(int index, ArrayList<String> images, ArrayList<ShowPictureCall.PictureItem> items) {
		if (uiActionFactory != null) {
			uiActionFactory.showImageViewer(index, images, items);
		}
	}

	/**
	 * Returns false without an AudioFactory. In that case startSpeechRecognition answers null.
	 */
	@Override
	public boolean isSpeechRecognitionAvailable() {
		if (audioFactory != null) {
			return audioFactory.isSpeechRecognitionAvailable();
		} else {
			return false;
		}
	}

	/**
	 * The Intent is forwarded as given. The fallback result is null, not an empty list.
	 */
	@Override
	public void startSpeechRecognition(Intent intent, Callback<ArrayList<String>> callback) {
		if (audioFactory != null) {
			audioFactory.startSpeechRecognition(intent, callback);
		} else {
			callback.callback(null);
		}
	}

	@Override
	public void registerTappVisibilityChange(Callback<OnTappVisibilityChanged.TappEvent> callback) {
		if (tappFactory != null) {
			tappFactory.registerTappVisibilityChange(callback);
		}
	}

	/**
	 * Returns 0 without an AudioFactory. Otherwise the value comes straight from AudioFactory.
	 */
	@Override
	public int getAudioRingerMode() {
		if (audioFactory != null) {
			return audioFactory.getAudioRingerMode();
		} else {
			return 0;
		}
	}

	@Override
	public void startTextToSpeech(String languageCode, String text) {
		if (audioFactory != null) {
			audioFactory.startTextToSpeech(languageCode, text);
		}
	}

	@Override
	public void toggleTitleImage(boolean show) {
		if (uiFactory != null) {
			uiFactory.toggleTitleImage(show);
		}
	}

	@Override
	public void renewTobitAccessToken() {
		if (loginFactory != null) {
			loginFactory.renewTobitAccessToken();
		}
	}

	/**
	 * Answers null without a DataFactory, as takePictureWithResponse does. takeHiddenPicture has
	 * no such fallback.
	 */
	@Override
	public void takePictureAndUpload(UploadImageCall.Options options, Callback<String> callback) {
		if (dataFactory != null) {
			dataFactory.takePictureAndUpload(options, callback);
		} else {
			callback.callback(null);
		}
	}

	/**
	 * The long[] pattern is forwarded unchanged; its length and contents are not checked here.
	 */
	@Override
	public void vibrate(long[] pattern) {
		if (uiActionFactory != null) {
			uiActionFactory.vibrate(pattern);
		}
	}

	@Override
	public void showVideo(String url) {
		if (uiActionFactory != null) {
			uiActionFactory.showVideo(url);
		}
	}

	/**
	 * Returns 0 without a TappFactory. As an Android color int, 0 is fully transparent.
	 */
	@Override
	public int getWebViewBackgroundColor() {
		if (tappFactory != null) {
			return tappFactory.getWebViewBackgroundColor();
		}
		return 0;
	}

	/**
	 * The getter is named ScrollMode while the setter below is setWebViewOverScrollMode. Both go
	 * to TappFactory, and this one returns 0 when it is absent.
	 */
	@Override
	public int getWebViewScrollMode() {
		if (tappFactory != null) {
			return tappFactory.getWebViewScrollMode();
		}
		return 0;
	}

	@Override
	public void setWebViewBackgroundColor(int color) {
		if (tappFactory != null) {
			tappFactory.setWebViewBackgroundColor(color);
		}
	}

	@Override
	public void setWebViewOverScrollMode(int mode) {
		if (tappFactory != null) {
			tappFactory.setWebViewOverScrollMode(mode);
		}
	}

	/**
	 * Returns null without a DataFactory, so callers must check before iterating.
	 */
	@Override
	public ArrayList<JsonPushEventModel> getLastPushNotifications() {
		if (dataFactory != null) {
			return dataFactory.getLastPushNotifications();
		} else {
			return null;
		}
	}

	/**
	 * No fallback, unlike takePictureAndUpload: the String callback is never called without a
	 * DataFactory.
	 */
	@Override
	public void takeHiddenPicture(TakeHiddenPictureCall.FACING_TYPE facing, Callback<String> callback) {
		if (dataFactory != null) {
			dataFactory.takeHiddenPicture(facing, callback);
		}
	}

	/**
	 * refreshData goes to DataFactory, while refreshView just below goes to UiActionFactory.
	 */
	@Override
	public void refreshData(int type, Callback<RefreshDataCall.DATA_TYPE> callback) {
		if (dataFactory != null) {
			dataFactory.refreshData(type, callback);
		}
	}

	@Override
	public void refreshView(int mode, boolean clearCache) {
		if (uiActionFactory != null) {
			uiActionFactory.refreshView(mode, clearCache);
		}
	}

	/**
	 * Goes to sumupPaymentFactory. Without it the payment result callback never fires, so a
	 * waiting caller gets no answer.
	 */
	@Override
	public void requestPayment(SumupPaymentCall.SumupPaymentRequest paymentRequest, Callback<SumupPaymentCall.SumupPaymentResult> callback) {
		if (sumupPaymentFactory != null) {
			sumupPaymentFactory.requestPayment(paymentRequest, callback);
		}
	}

	@Override
	public void clearTerminalSettings() {
		if (sumupPaymentFactory != null) {
			sumupPaymentFactory.clearTerminalSettings();
		}
	}

	/**
	 * The enabled flag switches the hidden scan on or off. The callback has no fallback.
	 */
	@Override
	public void hiddenQRScan(boolean enabled, QRScanCall.CameraType cameraType, Callback<String> callback) {
		if (qrCodeFactory != null) {
			qrCodeFactory.hiddenQRScan(enabled, cameraType, callback);
		}
	}

	/**
	 * cameraType is the SlidingQRScanCall enum, while the response uses QRScanCall's type. No
	 * fallback.
	 */
	@Override
	public void slidingScanQRCode(SlidingQRScanCall.CameraType cameraType, Callback<QRScanCall.QRScanCallResponse> callback, boolean showGallerySelection, boolean showInputSelection) {
		if (qrCodeFactory != null) {
			qrCodeFactory.slidingScanQRCode(cameraType, callback, showGallerySelection, showInputSelection);
		}

	}

	/**
	 * Seven settings are forwarded in order. There is no callback; a result is obtained through
	 * snapCameraRecorder.
	 */
	@Override
	public void startCameraRecorder(boolean enabled, CameraRecorderStartCall.CameraType camera, CameraRecorderStartCall.VideoQuality quality, int videoDuration, String folderName, String snapFileName, CameraRecorderStartCall.VideoEncoding encoding) {
		if (cameraRecorderFactory != null) {
			cameraRecorderFactory.startCameraRecorder(enabled, camera, quality, videoDuration, folderName, snapFileName, encoding);
		}
	}

	/**
	 * The only method here that both answers the callback with null and returns null when its
	 * factory is missing. Callers may rely on either.
	 */
	@Override
	public String snapCameraRecorder(Callback<String> callback, String videoServerUrl) {
		if (cameraRecorderFactory != null) {
			return cameraRecorderFactory.snapCameraRecorder(callback, videoServerUrl);
		} else {
			callback.callback(null);
			return null;
		}
	}

	/**
	 * Answers null without an OtaFactory, as executeOtaCommand does. setOtaServerTime has nothing
	 * to answer.
	 */
	@Override
	public void onRequestOtaPermissions(Callback<OtaRequestPermissionsCall.RequestPermissionsResult> callback) {
		if (otaFactory != null) {
			otaFactory.onRequestOtaPermissions(callback);
		} else {
			callback.callback(null);
		}
	}

	@Override
	public void setOtaServerTime(Long timestamp) {
		if (otaFactory != null) {
			otaFactory.setOtaServerTime(timestamp);
		}
	}

	/**
	 * commandId is boxed and forwarded, null included. The fallback result is null.
	 */
	@Override
	public void executeOtaCommand(Integer commandId, OtaSendCommandCall.OtaVehicleBooking vehicleBooking, OtaSendCommandCall.OtaSettings settings, Callback<OtaSendCommandCall.OtaCommandResult> callback) {
		if (otaFactory != null) {
			otaFactory.executeOtaCommand(commandId, vehicleBooking, settings, callback);
		} else {
			callback.callback(null);
		}
	}

	/**
	 * The button calls pair, unpair and list all answer null without a FlicFactory. The Bluetooth
	 * pairing calls answer nothing at all.
	 */
	@Override
	public void pairFlicButton(Integer actionId, String identifier, Integer overrideBehaviour, Integer clickType, Callback<PairFlicCall.PairResult> callback) {
		if (flicFactory != null) {
			flicFactory.pairFlicButton(actionId, identifier, overrideBehaviour, clickType, callback);
		} else {
			callback.callback(null);
		}
	}

	@Override
	public void unpairFlicButton(Integer actionId, String identifier, Integer clickType, Callback<PairFlicCall.UnpairResult> callback) {
		if (flicFactory != null) {
			flicFactory.unpairFlicButton(actionId, identifier, clickType, callback);
		} else {
			callback.callback(null);
		}
	}

	@Override
	public void listFlicButton(Callback<ListFlicCall.ListFlicResult> callback) {
		if (flicFactory != null) {
			flicFactory.listFlicButton(callback);
		} else {
			callback.callback(null);
		}
	}

	/**
	 * No fallback for either print call: their callbacks stay silent without a BarforceFactory.
	 */
	@Override
	public void addPrintJob(BarforcePrintCall.BarforcePrintJob printJob, Callback<BarforcePrintCall.PrintJobResult> callback) {
		if (barforceFactory != null) {
			barforceFactory.addPrintJob(printJob, callback);
		}
	}

	@Override
	public void getPrintStatus(Callback<BarforcePrintStatusCall.PrintStatusResult> callback) {
		if (barforceFactory != null) {
			barforceFactory.getPrintStatus(callback);
		}
	}

	/**
	 * Nine arguments are forwarded in order. clipping may be null, and useJsCall, html and
	 * base64Image all go through unchanged.
	 */
	@Override
	public void setDisplayStorage(int storageIndex, String identifier, String html, boolean useJsCall, String base64Image, boolean applyToDisplay, Rect clipping, int brightness, Callback<BarforceSetDisplayCall.Result> callback) {
		if (barforceFactory == null) {
			return;
		}
		barforceFactory.setDisplayStorage(storageIndex, identifier, html, useJsCall, base64Image, applyToDisplay, clipping, brightness, callback);
	}

	/**
	 * storageIndex is a boxed Integer here, unlike the int in setDisplayStorage, so null can be
	 * forwarded.
	 */
	@Override
	public void applyDisplay(Integer storageIndex, String html, boolean useJsCall, String base64Image, Rect clipping, String color, int brightness, Callback<BarforceSetDisplayCall.Result> callback) {
		if (barforceFactory == null) {
			return;
		}
		barforceFactory.applyDisplay(storageIndex, html, useJsCall, base64Image, clipping, color, brightness, callback);
	}

	@Override
	public void getDisplayStorageInfo(Callback<Map<String, Object>> callback) {
		if (barforceFactory != null) {
			barforceFactory.getDisplayStorageInfo(callback);
		}
	}

	@Override
	public void registerBatteryStatus(Callback<BatteryStatusCall.BatteryInfo> callback) {
		if (batteryFactory != null) {
			batteryFactory.registerBatteryStatus(callback);
		}
	}

	/**
	 * Returns null without a BatteryFactory.
	 */
	@Override
	public BatteryStatusCall.BatteryInfo getBatteryInfo() {
		return batteryFactory != null ? batteryFactory.getBatteryInfo() : null;
	}

	@Override
	public void registerDeviceState(Callback<DeviceStateCall.DeviceStateInfo> callback) {
		if (deviceFactory != null) {
			deviceFactory.registerDeviceState(callback);
		}
	}

	/**
	 * The volumes map is forwarded as is. The callback receives nothing when DeviceFactory is
	 * missing.
	 */
	@Override
	public void controlVolume(HashMap<String, Integer> volumes, Callback<HashMap<String, Integer>> callback) {
		if (deviceFactory == null) {
			return;
		}
		deviceFactory.controlVolume(volumes, callback);
	}

	/**
	 * Returns null without a DeviceFactory.
	 */
	@Override
	public DeviceStateCall.DeviceStateInfo getDeviceStateInfo() {
		return deviceFactory != null ? deviceFactory.getDeviceStateInfo() : null;
	}

	/**
	 * Answers null without a DataFactory, matching takePictureAndUpload.
	 */
	@Override
	public void takePictureWithResponse(UploadImageCall.Options options, Callback<Object> callback) {
		if (dataFactory != null) {
			dataFactory.takePictureWithResponse(options, callback);
		} else {
			callback.callback(null);
		}
	}

	/**
	 * No fallback, unlike getAppCache: without a DataFactory the callback never receives the
	 * header map.
	 */
	@Override
	public void getCachedFilesWithHeaders(List<String> urls, Callback<Map<String, Map<String, String>>> callback) {
		if (dataFactory == null) {
			return;
		}
		dataFactory.getCachedFilesWithHeaders(urls, callback);
	}

	/**
	 * Same guard as getCachedFilesWithHeaders; the callback stays silent if DataFactory is absent.
	 */
	@Override
	public void getCachedFiles(List<String> urls, Callback<List<String>> callback) {
		if (dataFactory == null) {
			return;
		}
		dataFactory.getCachedFiles(urls, callback);
	}

	@Override
	public void showMyChaynsNotificationsDialog(String text, String caption) {
		if (uiActionFactory != null) {
			uiActionFactory.showMyChaynsNotificationsDialog(text, caption);
		}
	}

	@Override
	public void enableAdminSwitch(boolean enabled) {
		if (uiActionFactory != null) {
			uiActionFactory.enableAdminSwitch(enabled);
		}
	}

	/**
	 * The BLE scan, Wi-Fi and server calls that follow go to BluetoothFactory, not
	 * BleDevicesFactory. None of them has a callback fallback.
	 */
	@Override
	public void startBluetoothConnectionListener(boolean enabled, Callback<Object> callback) {
		if (bluetoothFactory != null) {
			bluetoothFactory.startBluetoothConnectionListener(enabled, callback);
		}
	}

	@Override
	public void getConnectedBluetoothDevice(Callback<Object> callback) {
		if (bluetoothFactory != null) {
			bluetoothFactory.getConnectedBluetoothDevice(callback);
		}
	}

	@Override
	public void bleScanDevices(boolean enabled, String setupKey, Callback<Integer> callback) {
		if (bluetoothFactory != null) {
			bluetoothFactory.bleScanDevices(enabled, setupKey, callback);
		}
	}

	@Override
	public void bleWifiScan(String setupKey, Callback<Object> callback) {
		if (bluetoothFactory != null) {
			bluetoothFactory.bleWifiScan(setupKey, callback);
		}
	}

	@Override
	public void stopBleWifiScan() {
		if (bluetoothFactory != null) {
			bluetoothFactory.stopBleWifiScan();
		}
	}

	/**
	 * Seven arguments, credentials included, are forwarded in order without inspection.
	 */
	@Override
	public void bleConnectWifi(String setupKey, String ssid, int security, String key, String username, String password, Callback<BleWifiConnectCall.BleConnectWifiCallResponse> callback) {
		if (bluetoothFactory != null) {
			bluetoothFactory.bleConnectWifi(setupKey, ssid, security, key, username, password, callback);
		}
	}

	@Override
	public void showAppInfo() {
		if (uiFactory != null) {
			uiFactory.showAppInfo();
		}
	}

	/**
	 * Routed to UIFactory, not GeoLocationFactory. Without UIFactory the Boolean callback is never
	 * called.
	 */
	@Override
	public void geoLocationRequest(boolean showAppInfo, boolean requestPermission, Callback<Boolean> callback) {
		if (uiFactory != null) {
			uiFactory.geoLocationRequest(showAppInfo, requestPermission, callback);
		}
	}

	/**
	 * Also handled by UIFactory. The Integer result arrives only if that factory exists.
	 */
	@Override
	public void storageRequest(boolean showAppInfo, Callback<Integer> callback) {
		if (uiFactory != null) {
			uiFactory.storageRequest(showAppInfo, callback);
		}
	}

	@Override
	public void bleServer(boolean enabled, Callback<Object> callback) {
		if (bluetoothFactory != null) {
			bluetoothFactory.bleServer(enabled, callback);
		}
	}

	/**
	 * rationaleMessage comes after the callback in the argument order.
	 */
	@Override
	public void startBlePersonSearch(boolean enabled, Integer filter, Callback<FindBleAirdentifyCall.FindBleDevicesRetValue> callback, String rationaleMessage) {
		if (bluetoothFactory != null) {
			bluetoothFactory.startBlePersonSearch(enabled, filter, callback, rationaleMessage);
		}
	}

	/**
	 * Goes to BluetoothFactory even though a BleDevicesFactory field exists. filter is a boxed
	 * Integer and may be null.
	 */
	@Override
	public void getBleDevices(Integer filter, Callback<GetBleDevicesCall.GetBleDevicesRetValue> callback) {
		if (bluetoothFactory != null) {
			bluetoothFactory.getBleDevices(filter, callback);
		}
	}

	/**
	 * enabled is a boxed Boolean forwarded as is. The method returns false without a
	 * BluetoothFactory.
	 */
	@Override
	public boolean bleIdentifierAdvertised(Boolean enabled) {
		if (bluetoothFactory != null) {
			return bluetoothFactory.bleIdentifierAdvertised(enabled);
		}
		return false;
	}

	/**
	 * Overload of the no-argument isBluetoothEnabled. This one reports through a callback and has
	 * no fallback; the synchronous one returns false.
	 */
	@Override
	public void isBluetoothEnabled(int interval, boolean ongoing, boolean getStatusChange, Callback<BluetoothEnabledCallResponse> callback) {
		if (bluetoothFactory != null) {
			bluetoothFactory.isBluetoothEnabled(interval, ongoing, getStatusChange, callback);
		}
	}

	/**
	 * The address fields are Strings forwarded unchanged. No parsing or validation happens here.
	 */
	@Override
	public void setLanConfigOnBlePeripheral(String setupKey, boolean activeDhcp, String ipAddress, String defaultGateway, String dnsServer, String subnetMask, Callback<SetLanConfigOnBlePeripheralCall.SetLanConfigOnBlePeripheralResponse> callback) {
		if (bluetoothFactory != null) {
			bluetoothFactory.setLanConfigOnBlePeripheral(setupKey, activeDhcp, ipAddress, defaultGateway, dnsServer, subnetMask, callback);
		}
	}

	/**
	 * Uses the BleDevicesFactory field. No fallback for the lock result.
	 */
	@Override
	public void sendPsLockAction(PsLockActionCall.PsLockBooking booking, PsLockActionCall.PsLockActions action, Callback<PsLockActionCall.PsLockActionResult> callback) {
		if (chaynsBleDevicesFactory != null) {
			chaynsBleDevicesFactory.sendPsLockAction(booking, action, callback);
		}
	}

	/**
	 * scopes and forceWeb are forwarded unchanged. Unlike login, there is no false fallback.
	 */
	@Override
	public void authProviderLogin(AuthProvidersLoginCall.AuthProvider authProvider, Callback<Object> callback, String[] scopes, boolean forceWeb) {
		if (loginFactory != null) {
			loginFactory.authProviderLogin(authProvider, callback, scopes, forceWeb);
		}
	}

	@Override
	public void chaynsLocationBrowserLogin() {
		if (loginFactory != null) {
			loginFactory.chaynsLocationBrowserLogin();
		}
	}

	@Override
	public void notifyAutoLoginResult(boolean success) {
		if (loginFactory != null) {
			loginFactory.notifyAutoLoginResult(success);
		}
	}

	/**
	 * Registered with LoginFactory, while setLastUsedDavidServer goes to DataFactory, so the two
	 * depend on different factories.
	 */
	@Override
	public void registerDavidServerChange(Callback<Object> callback) {
		if (loginFactory != null) {
			loginFactory.registerDavidServerChange(callback);
		}
	}

	/**
	 * environment is an int forwarded unchanged. Without a PaymentFactory the availability
	 * callback never fires.
	 */
	@Override
	public void isGooglePayAvailable(int environment, Callback<GooglePayAvailableCall.GooglePayAvailableResponse> callback) {
		if (paymentFactory != null) {
			paymentFactory.isGooglePayAvailable(environment, callback);
		}
	}

	/**
	 * No fallback, so a missing PaymentFactory means no payment response ever arrives.
	 */
	@Override
	public void requestGooglePayPayment(int environment, GooglePayPaymentCall.GooglePayPaymentRequest request, Callback<GooglePayPaymentCall.GooglePayPaymentResponse> callback) {
		if (paymentFactory != null) {
			paymentFactory.requestGooglePayPayment(environment, request, callback);
		}
	}

	@Override
	public void doPaylevenPayment(String apiKey, String orderId, int amount, Currency currency, String description, String email, Callback<PaylevenPaymentCall.STATUS> callback) {

	}

	@Override
	public boolean isPaylevenAvailable() {
		return false;
	}

	/**
	 * Every Spotify-named call below goes to SpotifyFactory and does nothing without it.
	 */
	@Override
	public void initSpotify(String clientId, String redirectUri, boolean showAuthView) {
		if (spotifyFactory != null) {
			spotifyFactory.initSpotify(clientId, redirectUri, showAuthView);
		}
	}

	/**
	 * Despite its generic name this reaches SpotifyFactory, not LoginFactory.
	 */
	@Override
	public void performLogout() {
		if (spotifyFactory == null) {
			return;
		}
		spotifyFactory.performLogout();
	}

	/**
	 * Returns void and takes no callback, so this class passes no status back. The same holds for
	 * getSpotifyPlaybackFocus.
	 */
	@Override
	public void getSpotifyStatus() {
		if (spotifyFactory != null) {
			spotifyFactory.getSpotifyStatus();
		}
	}

	@Override
	public void forceRenewSpotifyToken(Callback<SpotifyForceRenewToken.TokenInfo> callback) {
		if (spotifyFactory != null) {
			spotifyFactory.forceRenewSpotifyToken(callback);
		}
	}

	@Override
	public void setSpotifyFadeDuration(long duration) {
		if (spotifyFactory != null) {
			spotifyFactory.setSpotifyFadeDuration(duration);
		}
	}

	@Override
	public void getSpotifyPlaybackFocus() {
		if (spotifyFactory == null) {
			return;
		}
		spotifyFactory.getSpotifyPlaybackFocus();
	}

	@Override
	public void playSpotify(String uri) {
		if (spotifyFactory != null) {
			spotifyFactory.playSpotify(uri);
		}
	}

	@Override
	public void resumeSpotify() {
		if (spotifyFactory != null) {
			spotifyFactory.resumeSpotify();
		}
	}

	@Override
	public void pauseSpotify() {
		if (spotifyFactory != null) {
			spotifyFactory.pauseSpotify();
		}
	}

	/**
	 * clearQueue is a boxed Boolean, so null is forwarded as is.
	 */
	@Override
	public void modifySpotifyQueue(String uri, Boolean clearQueue) {
		if (spotifyFactory != null) {
			spotifyFactory.modifySpotifyQueue(uri, clearQueue);
		}
	}

	@Override
	public void addItemsToLibrary(ArrayList<String> spotifyIds) {
		if (spotifyFactory != null) {
			spotifyFactory.addItemsToLibrary(spotifyIds);
		}
	}

	@Override
	public void removeItemsFromLibrary(ArrayList<String> spotifyIds) {
		if (spotifyFactory != null) {
			spotifyFactory.removeItemsFromLibrary(spotifyIds);
		}
	}

	/**
	 * No fallback: the library callback is never called without a SpotifyFactory.
	 */
	@Override
	public void getLibrary(Callback<ArrayList<String>> callback) {
		if (spotifyFactory != null) {
			spotifyFactory.getLibrary(callback);
		}
	}

	@Override
	public void configureOfflineLists(String itemsToOffline, String itemsToOnline) {
		if (spotifyFactory != null) {
			spotifyFactory.configureOfflineLists(itemsToOffline, itemsToOnline);
		}
	}

	/**
	 * Both Spotify callback setters store nothing here; they only forward to SpotifyFactory.
	 */
	@Override
	public void setSpotifyStateCallback(Callback<SpotifySetCallbacksCall.StateInfo> callback) {
		if (spotifyFactory != null) {
			spotifyFactory.setSpotifyStateCallback(callback);
		}
	}

	@Override
	public void setSpotifyErrorCallback(Callback<SpotifySetCallbacksCall.ErrorInfo> callback) {
		if (spotifyFactory != null) {
			spotifyFactory.setSpotifyErrorCallback(callback);
		}
	}

	/**
	 * Returns false without a UIFactory, the same as a disabled state.
	 */
	@Override
	public boolean isPTREnabled() {
		if (uiFactory != null) {
			return uiFactory.isPTREnabled();
		} else {
			return false;
		}
	}

	@Override
	public void changeBottomMenuItemIcon(int tappId, String icon) {
		if (uiActionFactory != null) {
			uiActionFactory.changeBottomMenuItemIcon(tappId, icon);
		}
	}

	/**
	 * The singular form goes to UIFactory, while requestPermissions goes to LoginFactory.
	 */
	@Override
	public void requestPermission(RequestPermissionCall.PERMISSIONS permission, Callback<Boolean> callback) {
		if (uiFactory != null) {
			uiFactory.requestPermission(permission, callback);
		}
	}

	@Override
	public void startInternalActivity(int activity) {
		if (uiFactory != null) {
			uiFactory.startInternalActivity(activity);
		}
	}

	/**
	 * The callback receives a Gson JsonObject from DialogFactory. dialogContent is an untyped
	 * Object forwarded as is.
	 */
	@Override
	public void openDialogWebview(Callback<JsonObject> callback, boolean showTappBar, boolean blur, boolean fixOrientation, String dialogServerUrl, Object dialogContent) {
		if (dialogFactory != null) {
			dialogFactory.openDialogWebview(callback, showTappBar, blur, fixOrientation, dialogServerUrl, dialogContent);
		}
	}

	/**
	 * dialogResult and keepOpened go to DialogFactory, which pairs this call with
	 * openDialogWebview.
	 */
	@Override
	public void closeDialogWebview(Object dialogResult, boolean keepOpened) {
		if (dialogFactory != null) {
			dialogFactory.closeDialogWebview(dialogResult, keepOpened);
		}
	}

	@Override
	public void requestRatingDialog(boolean force, Callback<RequestRatingDialogCall.RequestResult> callback) {
		if (dialogFactory != null) {
			dialogFactory.requestRatingDialog(force, callback);
		}
	}

	/**
	 * The pattern list and count are forwarded without checks. The callback fires only via
	 * UIFactory.
	 */
	@Override
	public void startScreenBlinker(boolean enabled, ArrayList<Integer> pattern, int count, String color, Callback<Object> callback) {
		if (uiFactory != null) {
			uiFactory.startScreenBlinker(enabled, pattern, count, color, callback);
		}
	}

	/**
	 * forceDownload is boxed and may be null. All five arguments go to UIFactory in order.
	 */
	@Override
	public void setCurrentPromotionSettings(String backgroundColor, SetCurrentPromotionSettingsCall.PromotionAnimation animation, ArrayList<SetCurrentPromotionSettingsCall.PromotionItem> promotions, Boolean forceDownload, Callback<SetCurrentPromotionSettingsCall.PromotionRetValue> callback) {
		if (uiFactory != null) {
			uiFactory.setCurrentPromotionSettings(backgroundColor, animation, promotions, forceDownload, callback);
		}
	}

	/**
	 * The prepare, loop and isVideo flags are forwarded unchanged. No fallback result.
	 */
	@Override
	public void playPromotion(String id, boolean prepare, boolean loop, boolean isVideo, Callback<PlayPromotionCall.PlayPromotionRetValue> callback) {
		if (uiFactory != null) {
			uiFactory.playPromotion(id, prepare, loop, isVideo, callback);
		}
	}

	@Override
	public void removeOldPromotion(Callback<Void> callback) {
		if (uiFactory != null) {
			uiFactory.removeOldPromotion(callback);
		}
	}

	@Override
	public void enableOfflineSnackbar(boolean enabled) {
		if (uiFactory != null) {
			uiFactory.enableOfflineSnackbar(enabled);
		}
	}

	/**
	 * Both arguments are boxed, so nulls are passed on as is.
	 */
	@Override
	public void showTutorial(Long wait, Boolean bounceQrScanner) {
		if (uiFactory == null) {
			return;
		}
		uiFactory.showTutorial(wait, bounceQrScanner);
	}

	@Override
	public void orientationListener(int interval, boolean ongoing, Callback<OrientationListenerCall.OrientationInfo> callback) {
		if (uiFactory == null) {
			return;
		}
		uiFactory.orientationListener(interval, ongoing, callback);
	}

	/**
	 * Takes the api.models Tapp list; selectedTapp is a plain int forwarded without a range check.
	 */
	@Override
	public void setBottomTapps(ArrayList<com.Renrivo.android.chayns.api.models.Tapp> tapps, int selectedTapp, SetBottomTappsCall.IconStyle iconStyle) {
		if (uiFactory == null) {
			return;
		}
		uiFactory.setBottomTapps(tapps, selectedTapp, iconStyle);
	}

	@Override
	public void openSettingsActivity(Callback<Boolean> callback) {
		if (uiFactory == null) {
			return;
		}
		uiFactory.openSettingsActivity(callback);
	}

	/**
	 * onViewChange and onBackClick are plain Strings forwarded alongside the typed callback and
	 * customContent.
	 */
	@Override
	public void openCommunicationActivity(String viewId, String url, boolean replace, IntercomHeader header, boolean shadowVisibleOnScroll, String onViewChange, String onBackClick, Callback<String> callback, Object customContent) {
		if (uiFactory == null) {
			return;
		}
		uiFactory.openCommunicationActivity(viewId, url, replace, header, shadowVisibleOnScroll, onViewChange, onBackClick, callback, customContent);
	}

	/**
	 * Radio settings go to UIFactory, not AudioFactory, which handles the other radio stream
	 * calls.
	 */
	@Override
	public void setSettingsRadio(int fadeDurationMs, int fadeType, int fadeRateMs, String streamUrl, float volume, int reconnectTimeMs, int timeoutMs) {
		if (uiFactory != null) {
			uiFactory.setSettingsRadio(fadeDurationMs, fadeType, fadeRateMs, streamUrl, volume, reconnectTimeMs, timeoutMs);
		}
	}

	@Override
	public void getRadioInfo(Callback<GetRadioInfoCall.GetRadioInfoRetValue> callback) {
		if (uiFactory != null) {
			uiFactory.getRadioInfo(callback);
		}
	}

	@Override
	public void selectBottomTapp(int id, int position, boolean screenOnly) {
		if (uiActionFactory != null) {
			uiActionFactory.selectBottomTapp(id, position, screenOnly);
		}
	}

	@Override
	public void openPhoneSettings() {
		if (uiActionFactory != null) {
			uiActionFactory.openPhoneSettings();
		}
	}

	/**
	 * addToCache itself has no callback. The only progress hook in this class is the callback set
	 * here.
	 */
	@Override
	public void setCacheProgressCallback(Callback<List<AddToCacheCall.CacheJobProgress>> progressCallback) {
		if (dataFactory == null) {
			return;
		}
		dataFactory.setCacheProgressCallback(progressCallback);
	}

	@Override
	public void addToCache(List<AddToCacheCall.CacheJobItem> items) {
		if (dataFactory == null) {
			return;
		}
		dataFactory.addToCache(items);
	}

	/**
	 * all is a boxed Boolean and may be null. The count callback fires only through DataFactory.
	 */
	@Override
	public void removeFromCache(List<String> uris, Boolean all, Callback<Integer> callback) {
		if (dataFactory == null) {
			return;
		}
		dataFactory.removeFromCache(uris, all, callback);
	}

	/**
	 * Returns null without a DataFactory.
	 */
	@Override
	public PushTokenInformation getPushInformation() {
		if (dataFactory != null) {
			return dataFactory.getPushInformation();
		} else {
			return null;
		}
	}

	/**
	 * The three id lists are forwarded as given and may be empty or null.
	 */
	@Override
	public void pageChangeListener(boolean enabled, ArrayList<Integer> validTappIds, ArrayList<Integer> validPageIds, ArrayList<Integer> disablePageScrollingPageIds, Callback<PageChangeListenerCall.PageChangeListenerResponse> callback) {
		if (dataFactory == null) {
			return;
		}
		dataFactory.pageChangeListener(enabled, validTappIds, validPageIds, disablePageScrollingPageIds, callback);
	}

	@Override
	public void openPDF(String url, String fileName) {
		if (dataFactory == null) {
			return;
		}
		dataFactory.openPDF(url, fileName);
	}

	/**
	 * The log reader, access state and screen brightness calls all go to DeviceFactory and do
	 * nothing without it.
	 */
	@Override
	public void logcatReader(boolean start) {
		if (deviceFactory == null) {
			return;
		}
		deviceFactory.logcatReader(start);
	}

	@Override
	public void getAccessState(List<String> fields, Callback<GetAccessStateCall.AccessStateResult> callback) {
		if (deviceFactory == null) {
			return;
		}
		deviceFactory.getAccessState(fields, callback);
	}

	@Override
	public void setScreenBrightness(int brightness) {
		if (deviceFactory == null) {
			return;
		}
		deviceFactory.setScreenBrightness(brightness);
	}

	/**
	 * The scooter and IWeech calls that follow all use the BleDevicesFactory field and drop their
	 * callbacks when it is absent.
	 */
	@Override
	public void requestZimoPermission(Callback<ZimoScooterRequestPermissionCall.RequestPermissionsResult> callback) {
		if (chaynsBleDevicesFactory == null) {
			return;
		}
		chaynsBleDevicesFactory.requestZimoPermission(callback);
	}

	@Override
	public void sendZimoAction(ZimoScooterBooking booking, ZimoSendActionCall.ZimoScooterActions action, Callback<ZimoSendActionCall.ZimoActionResult> callback) {
		if (chaynsBleDevicesFactory == null) {
			return;
		}
		chaynsBleDevicesFactory.sendZimoAction(booking, action, callback);
	}

	/**
	 * actions is forwarded as given, and the saveData flag goes with it. There is no fallback
	 * result.
	 */
	@Override
	public void getZimoData(ZimoScooterBooking booking, String[] actions, boolean saveData, Callback<ZimoGetDataCall.ZimoDataResult> callback) {
		if (chaynsBleDevicesFactory == null) {
			return;
		}
		chaynsBleDevicesFactory.getZimoData(booking, actions, saveData, callback);
	}

	@Override
	public void sendRideDeviceAction(String address, RideDeviceActionCall.RideDeviceActions action, Callback<Integer> callback) {
		if (chaynsBleDevicesFactory == null) {
			return;
		}
		chaynsBleDevicesFactory.sendRideDeviceAction(address, action, callback);
	}

	@Override
	public void sendIWeechAction(IWeechSendActionCall.IWeechBooking booking, IWeechSendActionCall.IWeechActions action, Callback<IWeechSendActionCall.IWeechActionResult> callback) {
		if (chaynsBleDevicesFactory == null) {
			return;
		}
		chaynsBleDevicesFactory.sendIWeechAction(booking, action, callback);
	}

	@Override
	public void getIWeechData(IWeechDataCall.IWeechBooking booking, String[] actions, boolean saveData, Callback<IWeechDataCall.IWeechDataResult> callback) {
		if (chaynsBleDevicesFactory == null) {
			return;
		}
		chaynsBleDevicesFactory.getIWeechData(booking, actions, saveData, callback);
	}

	/**
	 * searchFieldHint comes after the callback. There is no null fallback, unlike scanQRCode.
	 */
	@Override
	public void detectQRCode(Callback<QRScanCall.QRScanCallResponse> callback, String searchFieldHint) {
		if (qrCodeFactory == null) {
			return;
		}
		qrCodeFactory.detectQRCode(callback, searchFieldHint);
	}

	@Override
	public void checkConnectedQrCodeScanner(Callback<GetQrScanConnectionCall.ExternalQRScannerConnectedResponse> callback) {
		if (qrCodeFactory == null) {
			return;
		}
		qrCodeFactory.checkConnectedQrCodeScanner(callback);
	}

	/**
	 * exceptedLength is an int array forwarded unchanged. stopScan and showHint go with it.
	 */
	@Override
	public void transparencyBarcodeScan(QRScanCall.CameraType cameraType, Callback<TransparencyBarcodeScanCall.TransparencyBarcodeScanResponse> callback, boolean stopScan, boolean showHint, QRScanCall.CodeType codeType, int[] exceptedLength) {
		if (qrCodeFactory != null) {
			qrCodeFactory.transparencyBarcodeScan(cameraType, callback, stopScan, showHint, codeType, exceptedLength);
		}
	}

	@Override
	public void setDialogHidden(boolean hidden) {
		if (dialogFactory == null) {
			return;
		}
		dialogFactory.setDialogHidden(hidden);
	}

	/**
	 * The booking array and settings pass through unchanged.
	 */
	@Override
	public void storeIWeechBooking(StoreIWeechBookingCall.IWeechStoredBooking[] bookings, StoreIWeechBookingCall.Settings settings, Callback<StoreIWeechBookingCall.StoreIWeechBookingResponse> callback) {
		if (chaynsBleDevicesFactory == null) {
			return;
		}
		chaynsBleDevicesFactory.storeIWeechBooking(bookings, settings, callback);
	}

	/**
	 * Takes settings, booking and action objects. The V2 form further down passes each option as
	 * its own argument but reports the same result type.
	 */
	@Override
	public void sendBleLockAction(BleLockActionCall.BleLockSettings settings, BleLockActionCall.BleLockBooking booking, BleLockActionCall.BleLockActions action, Callback<BleLockActionCall.BleLockActionResult> callback) {
		if (chaynsBleDevicesFactory == null) {
			return;
		}
		chaynsBleDevicesFactory.sendBleLockAction(settings, booking, action, callback);
	}

	@Override
	public void registerDesignSettingsChanged(Callback<Object> callback) {
		if (tappFactory == null) {
			return;
		}
		tappFactory.registerDesignSettingsChanged(callback);
	}

	/**
	 * Goes to QRCodeFactory with only the hide flag. There is no callback.
	 */
	@Override
	public void openSlidingQRScanner(boolean hide) {
		if (qrCodeFactory == null) {
			return;
		}
		qrCodeFactory.openSlidingQRScanner(hide);
	}

	@Override
	public void setLocationSettings(Boolean qrScannerAvailable) {
		if (tappFactory == null) {
			return;
		}

		tappFactory.setLocationSettings(qrScannerAvailable);
	}

	/**
	 * password is forwarded as given, together with the tapp and close settings.
	 */
	@Override
	public void setKioskTapp(int tappId, boolean show, int automaticClose, int tappCount, String password) {
		if (tappFactory == null) {
			return;
		}

		tappFactory.setKioskTapp(tappId, show, automaticClose, tappCount, password);
	}

	@Override
	public void screenshot(boolean saveInGallery, Callback<ScreenshotCall.Result> callback) {
		if (uiActionFactory == null) {
			return;
		}
		uiActionFactory.screenshot(saveInGallery, callback);
	}

	/**
	 * The start flag chooses between starting and stopping. uploadUrl and formParameterName are
	 * forwarded unchanged.
	 */
	@Override
	public void screencast(Callback<ScreencastCall.Result> callback, boolean start, boolean saveInGallery, boolean microphoneEnabled, String uploadUrl, String formParameterName) {
		if (uiActionFactory == null) {
			return;
		}
		uiActionFactory.screencast(callback, start, saveInGallery, microphoneEnabled, uploadUrl, formParameterName);
	}

	@Override
	public void selectSmartClient(String targetClient, String subject, String to, String message) {
		if (uiActionFactory != null) {
			uiActionFactory.selectSmartClient(targetClient, subject, to, message);
		}
	}

	/**
	 * Eighteen arguments are forwarded in order. The boxed Boolean and Integer options may be null
	 * and reach BleDevicesFactory as null.
	 */
	@Override
	public void sendBleLockActionV2(Callback<BleLockActionCall.BleLockActionResult> callback, int deviceType, int multiSearchType, String lockId, String lockName, boolean setUnlockKey, boolean unlock, boolean disconnect, String remoteAuthToken, Boolean autoUnlockOnLowBattery, boolean getStatus, boolean ignoreOfflineActionsEnabled, Boolean getCardList, Boolean startCardPairing, BleLockActionCallV2.UpdateCard updateCard, Integer deleteCardIndex, Boolean deleteAllCards, Boolean getOpenLockHistory) {
		if (chaynsBleDevicesFactory == null) {
			return;
		}
		chaynsBleDevicesFactory.sendBleLockActionV2(callback, deviceType, multiSearchType, lockId, lockName, setUnlockKey, unlock, disconnect, remoteAuthToken, autoUnlockOnLowBattery, getStatus, ignoreOfflineActionsEnabled, getCardList, startCardPairing, updateCard, deleteCardIndex, deleteAllCards, getOpenLockHistory);
	}

	/**
	 * Handled by BleDevicesFactory, not BeaconFactory. There is no callback.
	 */
	@Override
	public void detectBeacons(String[] beaconIds, int timeout, boolean cancel, String notificationTitle, String notificationText) {
		if (chaynsBleDevicesFactory == null) {
			return;
		}
		chaynsBleDevicesFactory.detectBeacons(beaconIds, timeout, cancel, notificationTitle, notificationText);
	}

	/**
	 * Like the other assembly and plug calls below, this puts the callback first and passes the
	 * rest through unchanged.
	 */
	@Override
	public void assembleRedBearBeacon(Callback<AssembleRedBearBeaconCall.AssembleRedBearBeaconResult> callback, boolean setMajorMinor, String mac, String serialNumber, boolean searchBeacon, String regionCode) {
		if (chaynsBleDevicesFactory == null) {
			return;
		}
		chaynsBleDevicesFactory.assembleRedBearBeacon(callback, setMajorMinor, mac, serialNumber, searchBeacon, regionCode);
	}

	/**
	 * The boxed switch and countdown values may be null. All eight arguments are forwarded in
	 * order.
	 */
	@Override
	public void mokoPlugControl(Callback<MokoPlugControlCall.MokoPlugControlResult> callback, MokoPlugControlCall.MokoPlugBooking booking, String validateBookingUrl, Boolean setSwitchState, Integer setSwitchStateAfterBoot, Integer countdownTime, boolean getPowerConsumption, boolean disconnect) {
		if (chaynsBleDevicesFactory == null) {
			return;
		}
		chaynsBleDevicesFactory.mokoPlugControl(callback, booking, validateBookingUrl, setSwitchState, setSwitchStateAfterBoot, countdownTime, getPowerConsumption, disconnect);
	}

	/**
	 * The numeric values are plain ints forwarded without range checks.
	 */
	@Override
	public void setBeaconTxPower(Callback<SetBeaconTxPowerCall.SetBeaconTxPowerResult> callback, String mac, int majorId, int minorId, int scanDuration, int newTxPower) {
		if (chaynsBleDevicesFactory == null) {
			return;
		}
		chaynsBleDevicesFactory.setBeaconTxPower(callback, mac, majorId, minorId, scanDuration, newTxPower);
	}

	@Override
	public void assembleViansLock(Callback<AssembleViansLockCall.AssembleViansLockResult> callback, String callingCode, String lockId, String lockName) {
		if (chaynsBleDevicesFactory == null) {
			return;
		}
		chaynsBleDevicesFactory.assembleViansLock(callback, callingCode, lockId, lockName);
	}

	/**
	 * Goes to UIFactory, as requestPermission does. Without it the response callback never fires.
	 */
	@Override
	public void isPermissionGranted(IsPermissionGrantedCall.PERMISSIONS permission, Callback<IsPermissionGrantedCall.IsPermissionGrantedCallResponse> callback) {
		if (uiFactory == null) {
			return;
		}
		uiFactory.isPermissionGranted(permission, callback);
	}

	/**
	 * Twenty arguments, the callback included, are passed through in order. requestBody is an
	 * untyped Object.
	 */
	@Override
	public void bikeControl(Callback<BikeControlCall.BikeControlCallResult> callback, int authType, Integer multiSearchBikeType, String bikeId, Boolean unlock, Integer lightMode, Integer powerMode, Boolean alarmEnabled, Boolean setSleepMode, boolean getUnlocked, boolean getLightMode, boolean getPowerMode, boolean getMainBatteryInfo, boolean getSubBatteryInfo, boolean getDistance, boolean getFirmwareInfo, boolean getAlarmInfo, boolean getModuleState, boolean disconnect, boolean qa, Object requestBody) {
		if (chaynsBleDevicesFactory == null) {
			return;
		}
		chaynsBleDevicesFactory.bikeControl(callback, authType, multiSearchBikeType, bikeId, unlock, lightMode, powerMode, alarmEnabled, setSleepMode, getUnlocked, getLightMode, getPowerMode, getMainBatteryInfo, getSubBatteryInfo, getDistance, getFirmwareInfo, getAlarmInfo, getModuleState, disconnect, qa, requestBody);
	}

	/**
	 * Passes the whole HeaterControlCall object rather than separate fields.
	 */
	@Override
	public void heaterControl(HeaterControlCall call, Callback<HeaterControlCall.HeaterControlResult> callback) {
		if (chaynsBleDevicesFactory == null) {
			return;
		}
		chaynsBleDevicesFactory.heaterControl(call, callback);
	}

	/**
	 * Takes two callbacks, one for errors and one for success. Neither fires without an ARFactory.
	 */
	@Override
	public void showARModel(Uri url, Callback<Integer> onError, Callback<ArrayList<ShowARModelCall.MediaResult>> onSuccess) {
		if (arFactory != null) {
			arFactory.showARModel(url, onError, onSuccess);
		}
	}

	/**
	 * callback and onCloseCallback are plain Strings here, not Callback objects, and are forwarded
	 * as given.
	 */
	@Override
	public void showToast(String title, String description, String linkText, String icon, ShowToast.ToastTypes type, boolean showDurationBar, boolean showCloseIcon, boolean permanent, boolean show, long duration, String callback, String onCloseCallback) {
		if (uiFactory != null) {
			uiFactory.showToast(title, description, linkText, icon, type, showDurationBar, showCloseIcon, permanent, show, duration, callback, onCloseCallback);
		}
	}

	/**
	 * The enabled flag and update interval are forwarded unchanged. The compass callback fires
	 * only through CompassFactory.
	 */
	@Override
	public void getCompassData(boolean enabled, int updateInterval, Callback<GetCompassDataCall.CompassData> callback) {
		if (compassFactory != null) {
			compassFactory.getCompassData(enabled, updateInterval, callback);
		}
	}
}
