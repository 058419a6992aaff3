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

public class ChaynsCalls implements All {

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
	private BleDevicesFactory chaynsBleDevicesFactory;
	private ARFactory arFactory;
	private CompassFactory compassFactory;

	public ChaynsCalls(ArrayList<Object> factories) {
		for (Object factory : factories) {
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

	@Override
	public void registerAccessTokenChange(Callback<Object> callback) {
		if (loginFactory != null) {
			loginFactory.registerAccessTokenChange(callback);
		}
	}

	@Override
	public void unregisterAccessTokenChange() {
		if (loginFactory != null) {
			loginFactory.unregisterAccessTokenChange();
		}
	}

	@Override
	public void getAppCache(String key, int tappId, Callback<Object> callback) {
		if (dataFactory != null) {
			dataFactory.getAppCache(key, tappId, callback);
		} else {
			callback.callback(null);
		}
	}

	@Override
	public void setAppCache(String key, Object value, int days, ArrayList<Integer> tapps) {
		if (dataFactory != null) {
			dataFactory.setAppCache(key, value, days, tapps);
		}
	}

	@Override
	public void onBackButtonPressed() {
		if (uiFactory != null) {
			uiFactory.onBackButtonPressed();
		}
	}

	@Override
	public void disableSwipeBackGesture(Callback<Void> callback, boolean disable) {
		if (uiFactory != null) {
			uiFactory.disableSwipeBackGesture(callback, disable);
		}
	}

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

	@Override
	public void setBadge(int value) {
		if (dataFactory != null) {
			dataFactory.setBadge(value);
		}
	}

	@Override
	public void clearBadge() {
		if (dataFactory != null) {
			dataFactory.clearBadge();
		}
	}

	@Override
	public void setLastUsedDavidServer(String server, Callback<String> callback) {
		if (dataFactory != null) {
			dataFactory.setLastUsedDavidServer(server, callback);
		}
	}

	@Override
	public void downloadFile(String url, String customHeaders, String fileName, boolean openAfterDownload) {
		if (dataFactory != null) {
			dataFactory.downloadFile(url, customHeaders, fileName, openAfterDownload);
		}
	}

	@Override
	public boolean isBluetoothEnabled() {
		if (bluetoothFactory != null) {
			return bluetoothFactory.isBluetoothEnabled();
		} else {
			return false;
		}
	}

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

	@Override
	public void getBeaconHistory(int beaconID, Callback<ArrayList<Beacon>> callback) {
		if (beaconFactory != null) {
			beaconFactory.getBeaconHistory(beaconID, callback);
		} else {
			callback.callback(null);
		}
	}

	@Override
	public ArrayList<Beacon> getBeacons() {
		if (beaconFactory != null) {
			return beaconFactory.getBeacons();
		} else {
			return null;
		}
	}

	@Override
	public void connectBluetoothDevice(String adress, String pin, String id, Callback<Boolean> callback) {
		if (bluetoothFactory != null) {
			bluetoothFactory.connectBluetoothDevice(adress, pin, id, callback);
		}
	}

	@Override
	public void disconnectBluetoothDevice(Callback<Boolean> callback) {
		if (bluetoothFactory != null) {
			bluetoothFactory.disconnectBluetoothDevice(callback);
		}
	}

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

	@Override
	public void writeToBluetoothDevice(String data, Callback<Object> callback) {
		if (bluetoothFactory != null) {
			bluetoothFactory.writeToBluetoothDevice(data, callback);
		} else {
			callback.callback(null);
		}
	}

	@Override
	public void showCaptionButton(String text, Callback<Void> sender) {
		if (uiFactory != null) {
			uiFactory.showCaptionButton(text, sender);
		}
	}

	@Override
	public void hideCaptionButton() {
		if (uiFactory != null) {
			uiFactory.hideCaptionButton();
		}
	}

	@Override
	public void updateChaynsIdArea(int chaynsAreaNew) {
		if (dataFactory != null) {
			dataFactory.updateChaynsIdArea(chaynsAreaNew);
		}
	}

	@Override
	public void closeCurrentView(CloseInternalURLCall.CloseInternalURLCallData data, boolean refresh) {
		if (uiActionFactory != null) {
			uiActionFactory.closeCurrentView(data, refresh);
		}
	}

	@Override
	public void removeSubTapp(int subTappId) {
		if (uiActionFactory != null) {
			uiActionFactory.removeSubTapp(subTappId);
		}
	}

	@Override
	public void closeCurrentView() {
		if (uiActionFactory != null) {
			uiActionFactory.closeCurrentView();
		}
	}

	@Override
	public void createOrUpdateSubTapp(Tapp data) {
		if (uiActionFactory != null) {
			uiActionFactory.createOrUpdateSubTapp(data);
		}
	}

	@Override
	public void createTappShortcut(String url, String title) {
		if (uiActionFactory != null) {
			uiActionFactory.createTappShortcut(url, title);
		}
	}

	@Override
	public void createShortcut(String id, Integer index, String link, String icon, String shortLink) {
		if (uiActionFactory != null) {
			uiActionFactory.createShortcut(id, index, link, icon, shortLink);
		}
	}

	@Override
	public void showTimeDialog(long min, long max, long selected, boolean yearFirst, String btnCaptionConf, String btnCaptionCancel, Callback<Long> callback, int callbackId) {
		if (dialogFactory != null) {
			dialogFactory.showTimeDialog(min, max, selected, yearFirst, btnCaptionConf, btnCaptionCancel, callback, callbackId);
		} else {
			callback.callback(-1L);
		}
	}

	@Override
	public void showDateDialog(long min, long max, long selected, String btnCaptionConf, String btnCaptionCancel, Callback<Long> callback, int callbackId) {
		if (dialogFactory != null) {
			dialogFactory.showDateDialog(min, max, selected, btnCaptionConf, btnCaptionCancel, callback, callbackId);
		} else {
			callback.callback(-1L);
		}
	}

	@Override
	public void showDialog(ShowDialogCall.Dialog dialog, Callback<ShowDialogCall.ButtonTypes> callback) {
		if (dialogFactory != null) {
			dialogFactory.showDialog(dialog, callback);
		} else {
			callback.callback(ShowDialogCall.ButtonTypes.CANCEL);
		}
	}

	@Override
	public void showFBFriendsDialog(ShowDialogCall.Dialog dialog, ArrayList<String> fbIDs, Callback<ShowFBFriendsSelectDialogCall.ShowFBFriendsSelectDialogCallResponse> callback) {
		if (dialogFactory != null) {
			dialogFactory.showFBFriendsDialog(dialog, fbIDs, callback);
		} else {
			callback.callback(null);
		}
	}

	@Override
	public void showInputDialog(ShowDialogCall.Dialog dialog, Callback<ShowInputDialogCall.DialogInputResponse> callback) {
		if (dialogFactory != null) {
			dialogFactory.showInputDialog(dialog, callback);
		} else {
			callback.callback(null);
		}
	}

	@Override
	public void showSelectDialog(ShowDialogCall.Dialog dialog, ArrayList<SelectDialogListItem> items, Callback<ShowSelectDialogCall.ShowSelectDialogCallResponse> callback) {
		if (dialogFactory != null) {
			dialogFactory.showSelectDialog(dialog, items, callback);
		} else {
			callback.callback(null);
		}
	}

	@Override
	public void showSnackbar(String text, int duration, String link, int type, String tag, int action, int actionColor, boolean actionMode, int position, Callback<ShowSnackbarCall.Response> callback) {
		if (dialogFactory != null) {
			dialogFactory.showSnackbar(text, duration, link, type, tag, action, actionColor, actionMode, position, callback);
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

	@Override
	public void showInteractionIndicator(int statusBarVisibility, int orientation, boolean keepScreenOn, String message, String msg, Callback<Void> callback) {
		if (uiFactory != null) {
			uiFactory.showInteractionIndicator(statusBarVisibility, orientation, keepScreenOn, message, msg, callback);
		}
	}

	@Override
	public void hideInteractionIndicator() {
		if (uiFactory != null) {
			uiFactory.hideInteractionIndicator();
		}
	}

	@Override
	public void enabledBluetooth(Callback<Boolean> callback) {
		if (bluetoothFactory != null) {
			bluetoothFactory.enabledBluetooth(callback);
		} else {
			callback.callback(false);
		}
	}

	@Override
	public void pairBluetoothDevice(String name, Callback<Boolean> callback) {
		if (bluetoothFactory != null) {
			bluetoothFactory.pairBluetoothDevice(name, callback);
		}
	}

	@Override
	public void unpairBluetoothDevice(String name, Callback<Boolean> callback) {
		if (bluetoothFactory != null) {
			bluetoothFactory.unpairBluetoothDevice(name, callback);
		}
	}

	@Override
	public void unpairAllBluetoothDevices(Callback<Boolean> callback) {
		if (bluetoothFactory != null) {
			bluetoothFactory.unpairAllBluetoothDevices(callback);
		}
	}

	@Override
	public void registerJSErroListener(String tag, Callback<AddErrorListenerCall.AddErrorListenerCallResponse> callback) {
		if (tappFactory != null) {
			tappFactory.registerJSErroListener(tag, callback);
		}
	}

	@Override
	public void setWatchDog(WatchdogCall.WatchDogOptions options) {
		if (tappFactory != null) {
			tappFactory.setWatchDog(options);
		}
	}

	@Override
	public void setTappActionCallback(Callback<Map<String, Object>> callback) {
		if (tappFactory == null) {
			return;
		}
		tappFactory.setTappActionCallback(callback);
	}

	@Override
	public void setActionCallback(Callback<Map<String, Object>> callback, SetActionCallbackCall.ActionTypes singleActionCallback) {
		if (tappFactory == null) {
			return;
		}
		tappFactory.setActionCallback(callback, singleActionCallback);
	}

	@Override
	public void sendTappMessage(Object data) {
		if (tappFactory == null) {
			return;
		}
		tappFactory.sendTappMessage(data);
	}

	@Override
	public void saveEvent(String category, String action, String label, int value, int visitors) {
		if (dataFactory != null) {
			dataFactory.saveEvent(category, action, label, value, visitors);
		}
	}

	@Override
	public boolean isFTLRegistered() {
		if (ftlFactory != null) {
			return ftlFactory.isFTLRegistered();
		}
		return false;
	}

	@Override
	public void playSound(FTLPlaySoundCall.FTLSounds soundType) {
		if (ftlFactory != null) {
			ftlFactory.playSound(soundType);
		}
	}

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

	@Override
	public void setFTLVolume(float value) {
		if (ftlFactory != null) {
			ftlFactory.setFTLVolume(value);
		}
	}

	@Override
	public void showFABButton(String text, int callback, String caption, String link, String tag, UpdateFloatingActionButtonCall.Progress icon, UpdateFloatingActionButtonCall.FAB_POSITION extension_code, int check_interval, Callback<Void> position, String item) {
		if (uiFactory != null) {
			uiFactory.showFABButton(text, callback, caption, link, tag, icon, extension_code, check_interval, position, item);
		}
	}

	@Override
	public void hideFABButton() {
		if (uiFactory != null) {
			uiFactory.hideFABButton();
		}
	}

	@Override
	public void registerGeoLocationChange(boolean forceUpdate, Callback<RequestGeoLocationCall.GeoLocation> callback) {
		if (geoLocationFactory != null) {
			geoLocationFactory.registerGeoLocationChange(forceUpdate, callback);
		}
	}

	@Override
	public void unregisterGeoLocationChange() {
		if (geoLocationFactory != null) {
			geoLocationFactory.unregisterGeoLocationChange();
		}
	}

	@Override
	public void registerLocationTracking(int maxWaitTime, float minAccuracy, String url, LocationTrackingCall.TrackingType method, int debugLevel) {
		if (geoLocationFactory != null) {
			geoLocationFactory.registerLocationTracking(maxWaitTime, minAccuracy, url, method, debugLevel);
		}
	}

	@Override
	public void registerLocationTracking(int maxWaitTime, float minAccuracy, String url, LocationTrackingCall.TrackingType method, int debugLevel, Callback<LocationTrackingCall.LocationTrackingResult> callback) {
		if (geoLocationFactory != null) {
			geoLocationFactory.registerLocationTracking(maxWaitTime, minAccuracy, url, method, debugLevel, callback);
		}
	}

	@Override
	public void unregisterLocationTracking() {
		if (geoLocationFactory != null) {
			geoLocationFactory.unregisterLocationTracking();
		}
	}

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

	@Override
	public GlobalInformation getGlobalInformation() {
		if (dataFactory != null) {
			return dataFactory.getGlobalInformation();
		}
		return null;
	}

	@Override
	public void getTappList(Callback<ArrayList<GetTappsCall.Tapp>> callback) {
		if (dataFactory != null) {
			dataFactory.getTappList(callback);
		}
	}

	@Override
	public void uploadFile(String path, String headerName, Callback<FileUploadCall.Response> callback) {
		if (dataFactory != null) {
			dataFactory.uploadFile(path, headerName, callback);
		}
	}

	@Override
	public void openInternalURL(String url, String title, boolean overview, ShowInternalURL.TYPE backButton, ShowInternalURL.ANIMATION direction, Callback<String> callback, boolean model, boolean popup, boolean cachePath) {
		if (uiActionFactory != null) {
			uiActionFactory.openInternalURL(url, title, overview, backButton, direction, callback, model, popup, cachePath);
		}
	}

	@Override
	public void silentFacebookConnect() {
		if (loginFactory != null) {
			loginFactory.silentFacebookConnect();
		}

	}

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

	@Override
	public void requestPermissions(String permissions, ArrayList<String> callbak, Callback<Boolean> callback) {
		if (loginFactory != null) {
			loginFactory.requestPermissions(permissions, callbak, callback);
		}
	}

	@Override
	public void facebookLogin(String permissions, ArrayList<String> callbak, Callback<Object> callback) {
		if (loginFactory != null) {
			loginFactory.facebookLogin(permissions, callbak, callback);
		}
	}

	@Override
	public void login(String callbak, Callback<Object> callback) {
		if (loginFactory != null) {
			loginFactory.login(callbak, callback);
		} else {
			callback.callback(false);
		}
	}

	@Override
	public void logout() {
		if (loginFactory != null) {
			loginFactory.logout();
		}
	}

	@Override
	public void openTobitSession(String callback, String permissions, String state) {
		if (loginFactory != null) {
			loginFactory.openTobitSession(callback, permissions, state);
		}
	}

	@Override
	public void openTobitSession(String state) {
		if (loginFactory != null) {
			loginFactory.openTobitSession(state);
		}
	}

	@Override
	public void logoutUser() {
		if (loginFactory != null) {
			loginFactory.logoutUser();
		}
	}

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

	@Override
	public void registerNFCRecognition(int format, boolean statusCallback, String showProgress, Callback<NFCScanCardRecognitionCall.NFCRecognitionModel> timeout) {
		if (nfcFactory != null) {
			nfcFactory.registerNFCRecognition(format, statusCallback, showProgress, timeout);
		}
	}

	@Override
	public void scanNFCPersonId(Callback<String> callback) {
		if (nfcFactory != null) {
			nfcFactory.scanNFCPersonId(callback);
		} else {
			callback.callback(null);
		}
	}

	@Override
	public void scanNFCRfid(Callback<String> callback, int[] format) {
		if (nfcFactory != null) {
			nfcFactory.scanNFCRfid(callback, format);
		} else {
			callback.callback(null);
		}
	}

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

	@Override
	public void showOPMQRCode() {
		if (qrCodeFactory != null) {
			qrCodeFactory.showOPMQRCode();
		}
	}

	@Override
	public void openOPMTapp(ArrayList<String> permissions) {
		if (loginFactory != null) {
			loginFactory.openOPMTapp(permissions);
		}
	}

	@Override
	public void openExternalUrl(String tag, boolean forceWebview, boolean showSnackbar) {
		if (uiActionFactory != null) {
			uiActionFactory.openExternalUrl(tag, forceWebview, showSnackbar);
		}
	}

	@Override
	public void openExternalUrl(String url, String headerName, int background, String errorMessage, String tag, boolean model, boolean popup, String webviewType, String cachePath) {
		if (uiActionFactory != null) {
			uiActionFactory.openExternalUrl(url, headerName, background, errorMessage, tag, model, popup, webviewType, cachePath);
		}
	}

	@Override
	public void setScreenOrientation(int orientation) {
		if (uiFactory != null) {
			uiFactory.setScreenOrientation(orientation);
		}
	}

	@Override
	public int getScreenOrientation() {
		if (uiFactory != null) {
			return uiFactory.getScreenOrientation();
		} else {
			return -1;
		}
	}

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

	@Override
	public void playSound(String tag, boolean model, Callback<Void> callback) {
		if (audioFactory != null) {
			audioFactory.playSound(tag, model, callback);
		}
	}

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
	public void setRadioStreamUrl(String tag) {
		if (audioFactory != null) {
			audioFactory.setRadioStreamUrl(tag);
		}
	}

	@Override
	public void setRadioStreamBackgroundPlaying(boolean model) {
		if (audioFactory != null) {
			audioFactory.setRadioStreamBackgroundPlaying(model);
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

	@Override
	public void enablePTR(boolean enabled) {
		if (uiFactory != null) {
			uiFactory.enablePTR(enabled);
		}
	}

	@Override
	public void showWaitCursor(boolean callback, Long value, String deltax) {
		if (uiFactory == null) {
			return;
		}
		uiFactory.showWaitCursor(callback, value, deltax);
	}

	@Override
	public void showQRCode(String text) {
		if (qrCodeFactory != null) {
			qrCodeFactory.showQRCode(text);
		}
	}

	@Override
	public void generateQRCode(String text, Callback<String> callback) {
		if (qrCodeFactory != null) {
			qrCodeFactory.generateQRCode(text, callback);
		} else {
			callback.callback(null);
		}
	}

	@Override
	public void scanQRCode(QRScanCall.CameraType strText, Callback<QRScanCall.QRScanCallResponse> callback, int back, boolean id, boolean strFields, boolean value, String delta, String xcoord, boolean ycoord, boolean elemVal, boolean bundleinformation, String deltay, QRScanCall.CodeType objects, int[] sign) {
		if (qrCodeFactory != null) {
			qrCodeFactory.scanQRCode(strText, callback, back, id, strFields, value, delta, xcoord, ycoord, elemVal, bundleinformation, deltay, objects, sign);
		} else {
			callback.callback(null);
		}
	}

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
	public void selectTappById(int id, String xType) {
		if (uiActionFactory != null) {
			uiActionFactory.selectTappById(id, xType);
		}
	}

	@Override
	public void selectTappByName(String name, String group) {
		if (uiActionFactory != null) {
			uiActionFactory.selectTappByName(name, group);
		}
	}

	@Override
	public void selectTappByShowName(String name, String group) {
		if (uiActionFactory != null) {
			uiActionFactory.selectTappByShowName(name, group);
		}
	}

	@Override
	public void selectTappByPositition(int position, String group) {
		if (uiActionFactory != null) {
			uiActionFactory.selectTappByPositition(position, group);
		}
	}

	@Override
	public void selectTapp(com.Renrivo.android.chayns.api.models.Tapp tapp, String group) {
		if (uiActionFactory != null) {
			uiActionFactory.selectTapp(tapp, group);
		}
	}

	@Override
	public void updateServerData(int flags) {
		if (dataFactory != null) {
			dataFactory.updateServerData(flags);
		}
	}

	@Override
	public void updateTapp(int flags) {
		if (dataFactory != null) {
			dataFactory.updateTapp(flags);
		}
	}

	@Override
	public void updateAccountData() {
		if (dataFactory != null) {
			dataFactory.updateAccountData();
		}
	}

	@Override
	public void setSetting(String jInt, String jString) {
		if (dataFactory != null) {
			dataFactory.setSetting(jInt, jString);
		}
	}

	@Override
	public void getShareImagePath(String url, Callback<String> callback) {
		if (dataFactory != null) {
			dataFactory.getShareImagePath(url, callback);
		} else {
			callback.callback(null);
		}
	}

	@Override
	public void shareContent(Intent intent, boolean callback) {
		if (dataFactory != null) {
			dataFactory.shareContent(intent, callback);
		}
	}

	@Override
	public ArrayList<String> getSharingApps() {
		if (dataFactory != null) {
			return dataFactory.getSharingApps();
		} else {
			return null;
		}
	}

	@Override
	public void showImageViewer(int index, ArrayList<String> images, ArrayList<ShowPictureCall.PictureItem> type) {
		if (uiActionFactory != null) {
			uiActionFactory.showImageViewer(index, images, type);
		}
	}

	@Override
	public boolean isSpeechRecognitionAvailable() {
		if (audioFactory != null) {
			return audioFactory.isSpeechRecognitionAvailable();
		} else {
			return false;
		}
	}

	@Override
	public void startSpeechRecognition(Intent text, Callback<ArrayList<String>> refresh) {
		if (audioFactory != null) {
			audioFactory.startSpeechRecognition(text, refresh);
		} else {
			refresh.callback(null);
		}
	}

	@Override
	public void registerTappVisibilityChange(Callback<OnTappVisibilityChanged.TappEvent> callback) {
		if (tappFactory != null) {
			tappFactory.registerTappVisibilityChange(callback);
		}
	}

	@Override
	public int getAudioRingerMode() {
		if (audioFactory != null) {
			return audioFactory.getAudioRingerMode();
		} else {
			return 0;
		}
	}

	@Override
	public void startTextToSpeech(String text, String locale) {
		if (audioFactory != null) {
			audioFactory.startTextToSpeech(text, locale);
		}
	}

	@Override
	public void toggleTitleImage(boolean forceWebview) {
		if (uiFactory != null) {
			uiFactory.toggleTitleImage(forceWebview);
		}
	}

	@Override
	public void renewTobitAccessToken() {
		if (loginFactory != null) {
			loginFactory.renewTobitAccessToken();
		}
	}

	@Override
	public void takePictureAndUpload(UploadImageCall.Options tertiary, Callback<String> callback) {
		if (dataFactory != null) {
			dataFactory.takePictureAndUpload(tertiary, callback);
		} else {
			callback.callback(null);
		}
	}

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

	@Override
	public int getWebViewBackgroundColor() {
		if (tappFactory != null) {
			return tappFactory.getWebViewBackgroundColor();
		}
		return 0;
	}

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

	@Override
	public ArrayList<JsonPushEventModel> getLastPushNotifications() {
		if (dataFactory != null) {
			return dataFactory.getLastPushNotifications();
		} else {
			return null;
		}
	}

	@Override
	public void takeHiddenPicture(TakeHiddenPictureCall.FACING_TYPE mode, Callback<String> callback) {
		if (dataFactory != null) {
			dataFactory.takeHiddenPicture(mode, callback);
		}
	}

	@Override
	public void refreshData(int id, Callback<RefreshDataCall.DATA_TYPE> callback) {
		if (dataFactory != null) {
			dataFactory.refreshData(id, callback);
		}
	}

	@Override
	public void refreshView(int mediaOnly, boolean showDialog) {
		if (uiActionFactory != null) {
			uiActionFactory.refreshView(mediaOnly, showDialog);
		}
	}

	@Override
	public void requestPayment(SumupPaymentCall.SumupPaymentRequest tappActionCallback, Callback<SumupPaymentCall.SumupPaymentResult> callback) {
		if (sumupPaymentFactory != null) {
			sumupPaymentFactory.requestPayment(tappActionCallback, callback);
		}
	}

	@Override
	public void clearTerminalSettings() {
		if (sumupPaymentFactory != null) {
			sumupPaymentFactory.clearTerminalSettings();
		}
	}

	@Override
	public void hiddenQRScan(boolean animate, QRScanCall.CameraType ydelt, Callback<String> callback) {
		if (qrCodeFactory != null) {
			qrCodeFactory.hiddenQRScan(animate, ydelt, callback);
		}
	}

	@Override
	public void slidingScanQRCode(SlidingQRScanCall.CameraType strText, Callback<QRScanCall.QRScanCallResponse> callback, boolean id, boolean strFields) {
		if (qrCodeFactory != null) {
			qrCodeFactory.slidingScanQRCode(strText, callback, id, strFields);
		}

	}

	@Override
	public void startCameraRecorder(boolean id, CameraRecorderStartCall.CameraType strText, CameraRecorderStartCall.VideoQuality sameAsData, int filename, String inverse, String depth, CameraRecorderStartCall.VideoEncoding ydelt) {
		if (cameraRecorderFactory != null) {
			cameraRecorderFactory.startCameraRecorder(id, strText, sameAsData, filename, inverse, depth, ydelt);
		}
	}

	@Override
	public String snapCameraRecorder(Callback<String> callback, String data) {
		if (cameraRecorderFactory != null) {
			return cameraRecorderFactory.snapCameraRecorder(callback, data);
		} else {
			callback.callback(null);
			return null;
		}
	}

	@Override
	public void onRequestOtaPermissions(Callback<OtaRequestPermissionsCall.RequestPermissionsResult> callback) {
		if (otaFactory != null) {
			otaFactory.onRequestOtaPermissions(callback);
		} else {
			callback.callback(null);
		}
	}

	@Override
	public void setOtaServerTime(Long days) {
		if (otaFactory != null) {
			otaFactory.setOtaServerTime(days);
		}
	}

	@Override
	public void executeOtaCommand(Integer strText, OtaSendCommandCall.OtaVehicleBooking tertiary, OtaSendCommandCall.OtaSettings method, Callback<OtaSendCommandCall.OtaCommandResult> callback) {
		if (otaFactory != null) {
			otaFactory.executeOtaCommand(strText, tertiary, method, callback);
		} else {
			callback.callback(null);
		}
	}

	@Override
	public void pairFlicButton(Integer timer, String strText2, Integer mEventType, Integer tertiary, Callback<PairFlicCall.PairResult> callback) {
		if (flicFactory != null) {
			flicFactory.pairFlicButton(timer, strText2, mEventType, tertiary, callback);
		} else {
			callback.callback(null);
		}
	}

	@Override
	public void unpairFlicButton(Integer timer, String strText2, Integer mEventType, Callback<PairFlicCall.UnpairResult> callback) {
		if (flicFactory != null) {
			flicFactory.unpairFlicButton(timer, strText2, mEventType, callback);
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

	@Override
	public void addPrintJob(BarforcePrintCall.BarforcePrintJob req, Callback<BarforcePrintCall.PrintJobResult> callback) {
		if (barforceFactory != null) {
			barforceFactory.addPrintJob(req, callback);
		}
	}

	@Override
	public void getPrintStatus(Callback<BarforcePrintStatusCall.PrintStatusResult> callback) {
		if (barforceFactory != null) {
			barforceFactory.getPrintStatus(callback);
		}
	}

	@Override
	public void setDisplayStorage(int videoDelay, String videoGravity, String component, boolean isFullscreen, String emitMode, boolean timeUntilClose, Rect requestMode, int timestamp, Callback<BarforceSetDisplayCall.Result> callback) {
		if (barforceFactory == null) {
			return;
		}
		barforceFactory.setDisplayStorage(videoDelay, videoGravity, component, isFullscreen, emitMode, timeUntilClose, requestMode, timestamp, callback);
	}

	@Override
	public void applyDisplay(Integer ydelt, String strValue, boolean enabled, String data2, Rect requestMode, String encoding, int timestamp, Callback<BarforceSetDisplayCall.Result> callback) {
		if (barforceFactory == null) {
			return;
		}
		barforceFactory.applyDisplay(ydelt, strValue, enabled, data2, requestMode, encoding, timestamp, callback);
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

	@Override
	public void controlVolume(HashMap<String, Integer> data, Callback<HashMap<String, Integer>> callback) {
		if (deviceFactory == null) {
			return;
		}
		deviceFactory.controlVolume(data, callback);
	}

	@Override
	public DeviceStateCall.DeviceStateInfo getDeviceStateInfo() {
		return deviceFactory != null ? deviceFactory.getDeviceStateInfo() : null;
	}

	@Override
	public void takePictureWithResponse(UploadImageCall.Options tertiary, Callback<Object> callback) {
		if (dataFactory != null) {
			dataFactory.takePictureWithResponse(tertiary, callback);
		} else {
			callback.callback(null);
		}
	}

	@Override
	public void getCachedFilesWithHeaders(List<String> urls, Callback<Map<String, Map<String, String>>> callback) {
		if (dataFactory == null) {
			return;
		}
		dataFactory.getCachedFilesWithHeaders(urls, callback);
	}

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
	public void bleScanDevices(boolean enabled, String filter, Callback<Integer> callback) {
		if (bluetoothFactory != null) {
			bluetoothFactory.bleScanDevices(enabled, filter, callback);
		}
	}

	@Override
	public void bleWifiScan(String permissions, Callback<Object> callback) {
		if (bluetoothFactory != null) {
			bluetoothFactory.bleWifiScan(permissions, callback);
		}
	}

	@Override
	public void stopBleWifiScan() {
		if (bluetoothFactory != null) {
			bluetoothFactory.stopBleWifiScan();
		}
	}

	@Override
	public void bleConnectWifi(String address, String tag, int timeout, String strStatus, String data, String xCoord, Callback<BleWifiConnectCall.BleConnectWifiCallResponse> callback) {
		if (bluetoothFactory != null) {
			bluetoothFactory.bleConnectWifi(address, tag, timeout, strStatus, data, xCoord, callback);
		}
	}

	@Override
	public void showAppInfo() {
		if (uiFactory != null) {
			uiFactory.showAppInfo();
		}
	}

	@Override
	public void geoLocationRequest(boolean enabled, boolean callback, Callback<Boolean> callback1) {
		if (uiFactory != null) {
			uiFactory.geoLocationRequest(enabled, callback, callback1);
		}
	}

	@Override
	public void storageRequest(boolean enabled, Callback<Integer> callback) {
		if (uiFactory != null) {
			uiFactory.storageRequest(enabled, callback);
		}
	}

	@Override
	public void bleServer(boolean enabled, Callback<Object> callback) {
		if (bluetoothFactory != null) {
			bluetoothFactory.bleServer(enabled, callback);
		}
	}

	@Override
	public void startBlePersonSearch(boolean enabled, Integer callback, Callback<FindBleAirdentifyCall.FindBleDevicesRetValue> callback1, String mAdapter) {
		if (bluetoothFactory != null) {
			bluetoothFactory.startBlePersonSearch(enabled, callback, callback1, mAdapter);
		}
	}

	@Override
	public void getBleDevices(Integer enabled, Callback<GetBleDevicesCall.GetBleDevicesRetValue> callback) {
		if (bluetoothFactory != null) {
			bluetoothFactory.getBleDevices(enabled, callback);
		}
	}

	@Override
	public boolean bleIdentifierAdvertised(Boolean enabled) {
		if (bluetoothFactory != null) {
			return bluetoothFactory.bleIdentifierAdvertised(enabled);
		}
		return false;
	}

	@Override
	public void isBluetoothEnabled(int type, boolean timeout, boolean titleCaption, Callback<BluetoothEnabledCallResponse> callback) {
		if (bluetoothFactory != null) {
			bluetoothFactory.isBluetoothEnabled(type, timeout, titleCaption, callback);
		}
	}

	@Override
	public void setLanConfigOnBlePeripheral(String address, boolean enabled, String tag, String strValue, String gateway, String dns, Callback<SetLanConfigOnBlePeripheralCall.SetLanConfigOnBlePeripheralResponse> callback) {
		if (bluetoothFactory != null) {
			bluetoothFactory.setLanConfigOnBlePeripheral(address, enabled, tag, strValue, gateway, dns, callback);
		}
	}

	@Override
	public void sendPsLockAction(PsLockActionCall.PsLockBooking req, PsLockActionCall.PsLockActions type, Callback<PsLockActionCall.PsLockActionResult> callback) {
		if (chaynsBleDevicesFactory != null) {
			chaynsBleDevicesFactory.sendPsLockAction(req, type, callback);
		}
	}

	@Override
	public void authProviderLogin(AuthProvidersLoginCall.AuthProvider title, Callback<Object> callback, String[] group, boolean suppressNewDialog) {
		if (loginFactory != null) {
			loginFactory.authProviderLogin(title, callback, group, suppressNewDialog);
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

	@Override
	public void registerDavidServerChange(Callback<Object> callback) {
		if (loginFactory != null) {
			loginFactory.registerDavidServerChange(callback);
		}
	}

	@Override
	public void isGooglePayAvailable(int id, Callback<GooglePayAvailableCall.GooglePayAvailableResponse> callback) {
		if (paymentFactory != null) {
			paymentFactory.isGooglePayAvailable(id, callback);
		}
	}

	@Override
	public void requestGooglePayPayment(int id, GooglePayPaymentCall.GooglePayPaymentRequest headerId, Callback<GooglePayPaymentCall.GooglePayPaymentResponse> callback) {
		if (paymentFactory != null) {
			paymentFactory.requestGooglePayPayment(id, headerId, callback);
		}
	}

	@Override
	public void doPaylevenPayment(String id, String strValue, int timeout, Currency token, String context, String text, Callback<PaylevenPaymentCall.STATUS> callback) {

	}

	@Override
	public boolean isPaylevenAvailable() {
		return false;
	}

	@Override
	public void initSpotify(String title, String headerName, boolean suppressNewDialog) {
		if (spotifyFactory != null) {
			spotifyFactory.initSpotify(title, headerName, suppressNewDialog);
		}
	}

	@Override
	public void performLogout() {
		if (spotifyFactory == null) {
			return;
		}
		spotifyFactory.performLogout();
	}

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
	public void setSpotifyFadeDuration(long time) {
		if (spotifyFactory != null) {
			spotifyFactory.setSpotifyFadeDuration(time);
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
	public void playSpotify(String path) {
		if (spotifyFactory != null) {
			spotifyFactory.playSpotify(path);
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

	@Override
	public void modifySpotifyQueue(String trackgig, Boolean allowInherited) {
		if (spotifyFactory != null) {
			spotifyFactory.modifySpotifyQueue(trackgig, allowInherited);
		}
	}

	@Override
	public void addItemsToLibrary(ArrayList<String> xPath) {
		if (spotifyFactory != null) {
			spotifyFactory.addItemsToLibrary(xPath);
		}
	}

	@Override
	public void removeItemsFromLibrary(ArrayList<String> library) {
		if (spotifyFactory != null) {
			spotifyFactory.removeItemsFromLibrary(library);
		}
	}

	@Override
	public void getLibrary(Callback<ArrayList<String>> xType) {
		if (spotifyFactory != null) {
			spotifyFactory.getLibrary(xType);
		}
	}

	@Override
	public void configureOfflineLists(String enabled, String playlistsCsv) {
		if (spotifyFactory != null) {
			spotifyFactory.configureOfflineLists(enabled, playlistsCsv);
		}
	}

	@Override
	public void setSpotifyStateCallback(Callback<SpotifySetCallbacksCall.StateInfo> socket) {
		if (spotifyFactory != null) {
			spotifyFactory.setSpotifyStateCallback(socket);
		}
	}

	@Override
	public void setSpotifyErrorCallback(Callback<SpotifySetCallbacksCall.ErrorInfo> socket) {
		if (spotifyFactory != null) {
			spotifyFactory.setSpotifyErrorCallback(socket);
		}
	}

	@Override
	public boolean isPTREnabled() {
		if (uiFactory != null) {
			return uiFactory.isPTREnabled();
		} else {
			return false;
		}
	}

	@Override
	public void changeBottomMenuItemIcon(int index, String path) {
		if (uiActionFactory != null) {
			uiActionFactory.changeBottomMenuItemIcon(index, path);
		}
	}

	@Override
	public void requestPermission(RequestPermissionCall.PERMISSIONS type, Callback<Boolean> callback) {
		if (uiFactory != null) {
			uiFactory.requestPermission(type, callback);
		}
	}

	@Override
	public void startInternalActivity(int input) {
		if (uiFactory != null) {
			uiFactory.startInternalActivity(input);
		}
	}

	@Override
	public void openDialogWebview(Callback<JsonObject> callback, boolean showToolbar, boolean openInBrowser, boolean showTitle, String customUrl, Object url) {
		if (dialogFactory != null) {
			dialogFactory.openDialogWebview(callback, showToolbar, openInBrowser, showTitle, customUrl, url);
		}
	}

	@Override
	public void closeDialogWebview(Object type, boolean account) {
		if (dialogFactory != null) {
			dialogFactory.closeDialogWebview(type, account);
		}
	}

	@Override
	public void requestRatingDialog(boolean enabled, Callback<RequestRatingDialogCall.RequestResult> gender) {
		if (dialogFactory != null) {
			dialogFactory.requestRatingDialog(enabled, gender);
		}
	}

	@Override
	public void startScreenBlinker(boolean enabled, ArrayList<Integer> tags, int minLength, String number, Callback<Object> token) {
		if (uiFactory != null) {
			uiFactory.startScreenBlinker(enabled, tags, minLength, number, token);
		}
	}

	@Override
	public void setCurrentPromotionSettings(String id, SetCurrentPromotionSettingsCall.PromotionAnimation animation, ArrayList<SetCurrentPromotionSettingsCall.PromotionItem> cache, Boolean disableCache, Callback<SetCurrentPromotionSettingsCall.PromotionRetValue> callback) {
		if (uiFactory != null) {
			uiFactory.setCurrentPromotionSettings(id, animation, cache, disableCache, callback);
		}
	}

	@Override
	public void playPromotion(String promotionId, boolean processDeviceMetrics, boolean registerAdAction, boolean noAnimation, Callback<PlayPromotionCall.PlayPromotionRetValue> callback) {
		if (uiFactory != null) {
			uiFactory.playPromotion(promotionId, processDeviceMetrics, registerAdAction, noAnimation, callback);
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

	@Override
	public void showTutorial(Long wait, Boolean prefix) {
		if (uiFactory == null) {
			return;
		}
		uiFactory.showTutorial(wait, prefix);
	}

	@Override
	public void orientationListener(int timeout, boolean enabled, Callback<OrientationListenerCall.OrientationInfo> callback) {
		if (uiFactory == null) {
			return;
		}
		uiFactory.orientationListener(timeout, enabled, callback);
	}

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

	@Override
	public void openCommunicationActivity(String title, String message, boolean text, IntercomHeader lParam, boolean type, String headerCaption, String headerCaptionColor, Callback<String> callback, Object callbackHeaders) {
		if (uiFactory == null) {
			return;
		}
		uiFactory.openCommunicationActivity(title, message, text, lParam, type, headerCaption, headerCaptionColor, callback, callbackHeaders);
	}

	@Override
	public void setSettingsRadio(int index, int value, int value2, String title, float unit, int free_size, int step) {
		if (uiFactory != null) {
			uiFactory.setSettingsRadio(index, value, value2, title, unit, free_size, step);
		}
	}

	@Override
	public void getRadioInfo(Callback<GetRadioInfoCall.GetRadioInfoRetValue> callback) {
		if (uiFactory != null) {
			uiFactory.getRadioInfo(callback);
		}
	}

	@Override
	public void selectBottomTapp(int layoutId, int titleIndex, boolean getTapps) {
		if (uiActionFactory != null) {
			uiActionFactory.selectBottomTapp(layoutId, titleIndex, getTapps);
		}
	}

	@Override
	public void openPhoneSettings() {
		if (uiActionFactory != null) {
			uiActionFactory.openPhoneSettings();
		}
	}

	@Override
	public void setCacheProgressCallback(Callback<List<AddToCacheCall.CacheJobProgress>> text) {
		if (dataFactory == null) {
			return;
		}
		dataFactory.setCacheProgressCallback(text);
	}

	@Override
	public void addToCache(List<AddToCacheCall.CacheJobItem> handle) {
		if (dataFactory == null) {
			return;
		}
		dataFactory.addToCache(handle);
	}

	@Override
	public void removeFromCache(List<String> callback, Boolean iconId, Callback<Integer> callback1) {
		if (dataFactory == null) {
			return;
		}
		dataFactory.removeFromCache(callback, iconId, callback1);
	}

	@Override
	public PushTokenInformation getPushInformation() {
		if (dataFactory != null) {
			return dataFactory.getPushInformation();
		} else {
			return null;
		}
	}

	@Override
	public void pageChangeListener(boolean strJSONObject, ArrayList<Integer> context, ArrayList<Integer> tappIds, ArrayList<Integer> callbackId, Callback<PageChangeListenerCall.PageChangeListenerResponse> callback) {
		if (dataFactory == null) {
			return;
		}
		dataFactory.pageChangeListener(strJSONObject, context, tappIds, callbackId, callback);
	}

	@Override
	public void openPDF(String strDefault, String strData) {
		if (dataFactory == null) {
			return;
		}
		dataFactory.openPDF(strDefault, strData);
	}

	@Override
	public void logcatReader(boolean xInterval) {
		if (deviceFactory == null) {
			return;
		}
		deviceFactory.logcatReader(xInterval);
	}

	@Override
	public void getAccessState(List<String> resource, Callback<GetAccessStateCall.AccessStateResult> callback) {
		if (deviceFactory == null) {
			return;
		}
		deviceFactory.getAccessState(resource, callback);
	}

	@Override
	public void setScreenBrightness(int factor) {
		if (deviceFactory == null) {
			return;
		}
		deviceFactory.setScreenBrightness(factor);
	}

	@Override
	public void requestZimoPermission(Callback<ZimoScooterRequestPermissionCall.RequestPermissionsResult> callback) {
		if (chaynsBleDevicesFactory == null) {
			return;
		}
		chaynsBleDevicesFactory.requestZimoPermission(callback);
	}

	@Override
	public void sendZimoAction(ZimoScooterBooking req, ZimoSendActionCall.ZimoScooterActions type, Callback<ZimoSendActionCall.ZimoActionResult> callback) {
		if (chaynsBleDevicesFactory == null) {
			return;
		}
		chaynsBleDevicesFactory.sendZimoAction(req, type, callback);
	}

	@Override
	public void getZimoData(ZimoScooterBooking req, String[] data, boolean id, Callback<ZimoGetDataCall.ZimoDataResult> callback) {
		if (chaynsBleDevicesFactory == null) {
			return;
		}
		chaynsBleDevicesFactory.getZimoData(req, data, id, callback);
	}

	@Override
	public void sendRideDeviceAction(String timer, RideDeviceActionCall.RideDeviceActions strText2, Callback<Integer> callback) {
		if (chaynsBleDevicesFactory == null) {
			return;
		}
		chaynsBleDevicesFactory.sendRideDeviceAction(timer, strText2, callback);
	}

	@Override
	public void sendIWeechAction(IWeechSendActionCall.IWeechBooking req, IWeechSendActionCall.IWeechActions type, Callback<IWeechSendActionCall.IWeechActionResult> callback) {
		if (chaynsBleDevicesFactory == null) {
			return;
		}
		chaynsBleDevicesFactory.sendIWeechAction(req, type, callback);
	}

	@Override
	public void getIWeechData(IWeechDataCall.IWeechBooking req, String[] data, boolean id, Callback<IWeechDataCall.IWeechDataResult> callback) {
		if (chaynsBleDevicesFactory == null) {
			return;
		}
		chaynsBleDevicesFactory.getIWeechData(req, data, id, callback);
	}

	@Override
	public void detectQRCode(Callback<QRScanCall.QRScanCallResponse> callback, String data) {
		if (qrCodeFactory == null) {
			return;
		}
		qrCodeFactory.detectQRCode(callback, data);
	}

	@Override
	public void checkConnectedQrCodeScanner(Callback<GetQrScanConnectionCall.ExternalQRScannerConnectedResponse> callback) {
		if (qrCodeFactory == null) {
			return;
		}
		qrCodeFactory.checkConnectedQrCodeScanner(callback);
	}

	@Override
	public void transparencyBarcodeScan(QRScanCall.CameraType strText, Callback<TransparencyBarcodeScanCall.TransparencyBarcodeScanResponse> text, boolean id, boolean strFields, QRScanCall.CodeType objects, int[] component) {
		if (qrCodeFactory != null) {
			qrCodeFactory.transparencyBarcodeScan(strText, text, id, strFields, objects, component);
		}
	}

	@Override
	public void setDialogHidden(boolean enabled) {
		if (dialogFactory == null) {
			return;
		}
		dialogFactory.setDialogHidden(enabled);
	}

	@Override
	public void storeIWeechBooking(StoreIWeechBookingCall.IWeechStoredBooking[] xbbmp, StoreIWeechBookingCall.Settings type, Callback<StoreIWeechBookingCall.StoreIWeechBookingResponse> callback) {
		if (chaynsBleDevicesFactory == null) {
			return;
		}
		chaynsBleDevicesFactory.storeIWeechBooking(xbbmp, type, callback);
	}

	@Override
	public void sendBleLockAction(BleLockActionCall.BleLockSettings have, BleLockActionCall.BleLockBooking req, BleLockActionCall.BleLockActions type, Callback<BleLockActionCall.BleLockActionResult> callback) {
		if (chaynsBleDevicesFactory == null) {
			return;
		}
		chaynsBleDevicesFactory.sendBleLockAction(have, req, type, callback);
	}

	@Override
	public void registerDesignSettingsChanged(Callback<Object> callback) {
		if (tappFactory == null) {
			return;
		}
		tappFactory.registerDesignSettingsChanged(callback);
	}

	@Override
	public void openSlidingQRScanner(boolean enabled) {
		if (qrCodeFactory == null) {
			return;
		}
		qrCodeFactory.openSlidingQRScanner(enabled);
	}

	@Override
	public void setLocationSettings(Boolean enabled) {
		if (tappFactory == null) {
			return;
		}

		tappFactory.setLocationSettings(enabled);
	}

	@Override
	public void setKioskTapp(int tappId, boolean show, int automaticClose, int tappCount, String password) {
		if (tappFactory == null) {
			return;
		}

		tappFactory.setKioskTapp(tappId, show, automaticClose, tappCount, password);
	}

	@Override
	public void screenshot(boolean text, Callback<ScreenshotCall.Result> callback) {
		if (uiActionFactory == null) {
			return;
		}
		uiActionFactory.screenshot(text, callback);
	}

	@Override
	public void screencast(Callback<ScreencastCall.Result> callback, boolean id, boolean strFields, boolean bundleinformation, String text, String color2) {
		if (uiActionFactory == null) {
			return;
		}
		uiActionFactory.screencast(callback, id, strFields, bundleinformation, text, color2);
	}

	@Override
	public void selectSmartClient(String clientId, String xType, String templateId, String appId) {
		if (uiActionFactory != null) {
			uiActionFactory.selectSmartClient(clientId, xType, templateId, appId);
		}
	}

	@Override
	public void sendBleLockActionV2(Callback<BleLockActionCall.BleLockActionResult> callback, int timer, int easing, String strText2, String strGender, boolean timeUntilClose, boolean bounce, boolean exclude, String strMode, Boolean y, boolean combineBoolean, boolean summaryVisible, Boolean selectParent, Boolean favorites, BleLockActionCallV2.UpdateCard station_daycare, Integer aMaxLines, Boolean numeric, Boolean isFreePotential) {
		if (chaynsBleDevicesFactory == null) {
			return;
		}
		chaynsBleDevicesFactory.sendBleLockActionV2(callback, timer, easing, strText2, strGender, timeUntilClose, bounce, exclude, strMode, y, combineBoolean, summaryVisible, selectParent, favorites, station_daycare, aMaxLines, numeric, isFreePotential);
	}

	@Override
	public void detectBeacons(String[] uuids, int mDevice, boolean enabled, String command, String strMode) {
		if (chaynsBleDevicesFactory == null) {
			return;
		}
		chaynsBleDevicesFactory.detectBeacons(uuids, mDevice, enabled, command, strMode);
	}

	@Override
	public void assembleRedBearBeacon(Callback<AssembleRedBearBeaconCall.AssembleRedBearBeaconResult> callback, boolean timeUntilClose, String strMode, String key, boolean text, String command) {
		if (chaynsBleDevicesFactory == null) {
			return;
		}
		chaynsBleDevicesFactory.assembleRedBearBeacon(callback, timeUntilClose, strMode, key, text, command);
	}

	@Override
	public void mokoPlugControl(Callback<MokoPlugControlCall.MokoPlugControlResult> callback, MokoPlugControlCall.MokoPlugBooking req, String key, Boolean mode, Integer timeout, Integer popAnim, boolean timestamp, boolean timeUntilClose) {
		if (chaynsBleDevicesFactory == null) {
			return;
		}
		chaynsBleDevicesFactory.mokoPlugControl(callback, req, key, mode, timeout, popAnim, timestamp, timeUntilClose);
	}

	@Override
	public void setBeaconTxPower(Callback<SetBeaconTxPowerCall.SetBeaconTxPowerResult> callback, String granularity, int data, int color, int startArrow, int endArrow) {
		if (chaynsBleDevicesFactory == null) {
			return;
		}
		chaynsBleDevicesFactory.setBeaconTxPower(callback, granularity, data, color, startArrow, endArrow);
	}

	@Override
	public void assembleViansLock(Callback<AssembleViansLockCall.AssembleViansLockResult> callback, String strMode, String key, String command) {
		if (chaynsBleDevicesFactory == null) {
			return;
		}
		chaynsBleDevicesFactory.assembleViansLock(callback, strMode, key, command);
	}

	@Override
	public void isPermissionGranted(IsPermissionGrantedCall.PERMISSIONS position, Callback<IsPermissionGrantedCall.IsPermissionGrantedCallResponse> callback) {
		if (uiFactory == null) {
			return;
		}
		uiFactory.isPermissionGranted(position, callback);
	}

	@Override
	public void bikeControl(Callback<BikeControlCall.BikeControlCallResult> callback, int mEventType, Integer accuracy, String strValue, Boolean date, Integer selected, Integer offset, Boolean delta, Boolean ycoord, boolean buyLevel, boolean email, boolean filter, boolean authAllowDangerousEmailOperations, boolean insertBoolean, boolean mProfile, boolean timeUntilClose, boolean field, boolean header, boolean tokenCache, boolean exclude, Object queryParameters) {
		if (chaynsBleDevicesFactory == null) {
			return;
		}
		chaynsBleDevicesFactory.bikeControl(callback, mEventType, accuracy, strValue, date, selected, offset, delta, ycoord, buyLevel, email, filter, authAllowDangerousEmailOperations, insertBoolean, mProfile, timeUntilClose, field, header, tokenCache, exclude, queryParameters);
	}

	@Override
	public void heaterControl(HeaterControlCall call, Callback<HeaterControlCall.HeaterControlResult> callback) {
		if (chaynsBleDevicesFactory == null) {
			return;
		}
		chaynsBleDevicesFactory.heaterControl(call, callback);
	}

	@Override
	public void showARModel(Uri url, Callback<Integer> segment, Callback<ArrayList<ShowARModelCall.MediaResult>> callback) {
		if (arFactory != null) {
			arFactory.showARModel(url, segment, callback);
		}
	}

	@Override
	public void showToast(String strText, String type, String text, String xType, ShowToast.ToastTypes test, boolean delta, boolean xInterval, boolean timestamp, boolean mode, long duration, String strValue2, String timestamp2) {
		if (uiFactory != null) {
			uiFactory.showToast(strText, type, text, xType, test, delta, xInterval, timestamp, mode, duration, strValue2, timestamp2);
		}
	}

	@Override
	public void getCompassData(boolean enabled, int popAnim, Callback<GetCompassDataCall.CompassData> callback) {
		if (compassFactory != null) {
			compassFactory.getCompassData(enabled, popAnim, callback);
		}
	}
}
