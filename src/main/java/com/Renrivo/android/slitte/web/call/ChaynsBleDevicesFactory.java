package com.Renrivo.android.slitte.web.call;

import com.Renrivo.android.chayns.calls.action.general.AssembleRedBearBeaconCall;
import com.Renrivo.android.chayns.calls.action.general.AssembleViansLockCall;
import com.Renrivo.android.chayns.calls.action.general.BikeControlCall;
import com.Renrivo.android.chayns.calls.action.general.BleLockActionCall;
import com.Renrivo.android.chayns.calls.action.general.BleLockActionCallV2;
import com.Renrivo.android.chayns.calls.action.general.HeaterControlCall;
import com.Renrivo.android.chayns.calls.action.general.IWeechDataCall;
import com.Renrivo.android.chayns.calls.action.general.IWeechSendActionCall;
import com.Renrivo.android.chayns.calls.action.general.MokoPlugControlCall;
import com.Renrivo.android.chayns.calls.action.general.PsLockActionCall;
import com.Renrivo.android.chayns.calls.action.general.RideDeviceActionCall;
import com.Renrivo.android.chayns.calls.action.general.SetBeaconTxPowerCall;
import com.Renrivo.android.chayns.calls.action.general.StoreIWeechBookingCall;
import com.Renrivo.android.chayns.calls.action.general.ZimoGetDataCall;
import com.Renrivo.android.chayns.calls.action.general.ZimoScooterRequestPermissionCall;
import com.Renrivo.android.chayns.calls.action.general.ZimoSendActionCall;
import com.Renrivo.android.chayns.calls.data.Callback;
import com.Renrivo.android.chayns.calls.data.ZimoScooterBooking;
import com.Renrivo.android.chayns.calls.factories.BleDevicesFactory;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.web.IChaynsWebView;
import com.Renrivo.android.slitte.web.call.bike.BikeControlFactory;
import com.Renrivo.android.slitte.web.call.bleLock.ChaynsBleLockFactoryV2;
import com.Renrivo.android.slitte.web.call.heater.ChaynsHeaterControlFactory;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.CommandFinishedCallback;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceCommandSettings;
import com.renrivo.labs.deviceControlLibrary.DeviceControlApp;
import com.renrivo.labs.deviceControlLibrary.ModuleType;
import com.renrivo.labs.iweechlibrary.IWeechAppSettings;
import com.renrivo.utilities.logger.LogData;

import java.util.Map;

public class ChaynsBleDevicesFactory implements BleDevicesFactory {

    private final IChaynsWebView webView;
    private final String TAG = ChaynsOtaFactory.class.getName();
    public static final int MELEX_PERMISSION_CODE = 255;

    private final ChaynsBleLockFactoryV2 bleLockFactoryV2;
    private final ChaynsRedBearBeaconFactory redBearBeaconFactory;
    private final ChaynsViansLockAssembleFactory viansLockAssembleFactory;
    private final BikeControlFactory bikeControlFactory;
    private final ChaynsHeaterControlFactory heaterControlFactory;

    public ChaynsBleDevicesFactory(IChaynsWebView webView) {
        this.webView = webView;
        this.bleLockFactoryV2 = new ChaynsBleLockFactoryV2(this);
        this.redBearBeaconFactory = new ChaynsRedBearBeaconFactory(this);
        this.viansLockAssembleFactory = new ChaynsViansLockAssembleFactory(this);
        this.bikeControlFactory = new BikeControlFactory(this);
        this.heaterControlFactory = new ChaynsHeaterControlFactory(this);
    }

    @Override
    public void assembleRedBearBeacon(Callback<AssembleRedBearBeaconCall.AssembleRedBearBeaconResult> callback, boolean demoMode, String redBearDeviceName, String minor, boolean showToast, String vibration) {
        redBearBeaconFactory.assembleRedBearBeacon(callback, demoMode, redBearDeviceName, minor, showToast, vibration);
    }

    @Override
    public void detectBeacons(String[] hexMajors, int sensitivity, boolean vibrate, String eventBeaconStart, String eventBeaconSuccess) {

    }

    @Override
    public void getIWeechData(IWeechDataCall.IWeechBooking booking, String[] deviceIDs, boolean closedLock, Callback<IWeechDataCall.IWeechDataResult> callback) {

    }

    @Override
    public void getZimoData(ZimoScooterBooking booking, String[] deviceIDs, boolean closedLock, Callback<ZimoGetDataCall.ZimoDataResult> callback) {

    }

    @Override
    public void storeIWeechBooking(StoreIWeechBookingCall.IWeechStoredBooking[] iWeechBookings, StoreIWeechBookingCall.Settings settings, Callback<StoreIWeechBookingCall.StoreIWeechBookingResponse> callback) {

    }

    @Override
    public void heaterControl(HeaterControlCall call, Callback<HeaterControlCall.HeaterControlResult> callback) {
        heaterControlFactory.heaterControl(webView.getActivity(), call, callback);
    }

    @Override
    public void mokoPlugControl(Callback<MokoPlugControlCall.MokoPlugControlResult> callback, MokoPlugControlCall.MokoPlugBooking booking, String action, Boolean closeAutomatically, Integer numEventRetries, Integer resetOnCBFail, boolean openWithoutDiscover, boolean closeLockOnFinish) {

    }

    @Override
    public void sendBleLockAction(BleLockActionCall.BleLockSettings settings, BleLockActionCall.BleLockBooking booking, BleLockActionCall.BleLockActions action, Callback<BleLockActionCall.BleLockActionResult> callback) {

    }

    @Override
    public void sendBleLockActionV2(Callback<BleLockActionCall.BleLockActionResult> callback, int deviceType, int deviceNumber, String settingsBleSerialNumber, String bookingBleSerialNumber, boolean action, boolean mobileKey, boolean closeLockOnFinish, String startBookingTimestamp, Boolean scanLockWithoutOpen, boolean syncBooking, boolean syncHolder, Boolean syncPerson, Boolean useMobileKey, BleLockActionCallV2.UpdateCard fallback, Integer numEventRetries, Boolean resetOnCBFail, Boolean allowPenetration) {
        bleLockFactoryV2.sendBleLockAction(callback, deviceType, deviceNumber, settingsBleSerialNumber, bookingBleSerialNumber, action, mobileKey, closeLockOnFinish, startBookingTimestamp, scanLockWithoutOpen, syncBooking, syncHolder, syncPerson, useMobileKey, fallback, numEventRetries, resetOnCBFail, allowPenetration);
    }

    @Override
    public void sendIWeechAction(IWeechSendActionCall.IWeechBooking booking, IWeechSendActionCall.IWeechActions action, Callback<IWeechSendActionCall.IWeechActionResult> callback) {

    }

    @Override
    public void sendPsLockAction(PsLockActionCall.PsLockBooking booking, PsLockActionCall.PsLockActions action, Callback<PsLockActionCall.PsLockActionResult> callback) {

    }

    @Override
    public void sendRideDeviceAction(String productId, RideDeviceActionCall.RideDeviceActions action, Callback<Integer> callback) {

    }

    @Override
    public void assembleViansLock(Callback<AssembleViansLockCall.AssembleViansLockResult> callback, String appkey, String redBearDeviceName, String vibration) {
        viansLockAssembleFactory.assembleLock(callback, appkey, redBearDeviceName, vibration);
    }

    @Override
    public void setBeaconTxPower(Callback<SetBeaconTxPowerCall.SetBeaconTxPowerResult> callback, String beaconID, int txPowerMajor, int txPowerMinor, int intervalMajor, int intervalMinor) {

    }

    @Override
    public void requestZimoPermission(Callback<ZimoScooterRequestPermissionCall.RequestPermissionsResult> callback) {
        callback.callback(new ZimoScooterRequestPermissionCall.RequestPermissionsResult(false));
    }

    @Override
    public void sendZimoAction(ZimoScooterBooking booking, ZimoSendActionCall.ZimoScooterActions actionToSend, Callback<ZimoSendActionCall.ZimoActionResult> callback) {

    }

    @Override
    public void bikeControl(Callback<BikeControlCall.BikeControlCallResult> callback, int deviceID, Integer seatPosition, String numberWheels, Boolean isIOnline, Integer handleBarPincode, Integer childSeatPincode, Boolean shouldDetectGivenDevice, Boolean connectToPreviousDevice, boolean offlineAdditionalCburl, boolean handlebars, boolean childSeat, boolean trip, boolean bluetoothSettings, boolean settings, boolean shutdown, boolean selftest, boolean pharmacyBox, boolean getPincHandle, boolean resetPincHandle, Object assistanceProfile) {
        bikeControlFactory.bikeControl(callback, webView.getActivity(), deviceID, seatPosition, numberWheels, isIOnline, handleBarPincode, childSeatPincode, shouldDetectGivenDevice, connectToPreviousDevice, offlineAdditionalCburl, handlebars, childSeat, trip, bluetoothSettings, settings, shutdown, selftest, pharmacyBox, getPincHandle, resetPincHandle, assistanceProfile);
    }

    public static IWeechAppSettings getDefaultIWeechAppSettings() {
        return null;
    }

    public static DeviceCommandSettings getDefaultDeviceCommandSettings() {
        return null;
    }

    public static String getDefaultIWeechAuthUrl() {
        return null;
    }

    public static final CommandFinishedCallback commandFinishedCallback = (deviceCommand, deviceProgress, map, e) -> {};

    public DeviceControlApp getDeviceControlAppInstance() {
        DeviceControlApp deviceControlApp = DeviceControlApp.getInstance(SlitteApp.Companion.getAppContext(), null);
        deviceControlApp.setGlobalCommandFinishedCallback(commandFinishedCallback);
        return deviceControlApp;
    }

    public static void logBleProgressResult(int code, ModuleType moduleType, String source, String lockId, int value, LogData logLine) {

    }

    public static void logBleProgressResult(int code, ModuleType moduleType, String source, String lockId, int value, Map<String, Object> moreInfos, Object data) {

    }


}
