/*
 * Carries out Bluetooth device calls from pages for locks, bikes, scooters, plugs, beacons and
 * heaters. Most calls turn their arguments into a list of DeviceAction codes plus a DeviceBooking
 * and run them through executeCommand on the DeviceControlApp that getDeviceControlAppInstance
 * fetches and fills with modules each time. getProgressStep maps progress events to the page's
 * step numbers, and each call turns steps into its own result type, adding error details on step
 * 0. Some calls hand over to sub-factories built in the constructor with this instance, and
 * getIWeechData and getZimoData read values by name through executeDataCommand.
 */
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
import com.Renrivo.android.slitte.manager.IWeechBookingManager;
import com.Renrivo.android.slitte.service.DetectBeaconServiceHandler;
import com.Renrivo.android.slitte.service.IWeechAutoUnlockServiceHandler;
import com.Renrivo.android.chayns.calls.action.general.DetectBeaconsCall;
import com.Renrivo.android.slitte.web.IChaynsWebView;
import com.Renrivo.android.slitte.web.call.bike.BikeControlFactory;
import com.Renrivo.android.slitte.manager.LoginManager;
import com.Renrivo.android.slitte.web.call.bleLock.ChaynsBleLockAuthHandler;
import com.Renrivo.android.slitte.web.call.bleLock.ChaynsBleLockFactoryV2;
import com.Renrivo.android.slitte.web.call.heater.ChaynsHeaterControlFactory;
import com.google.gson.Gson;
import com.renrivo.android.utilities.ble.UUIDs;
import com.renrivo.android.utilities.ble.ride.ExternalRideManager;
import com.renrivo.android.utilities.ble.ride.ExternalRideServerAction;
import com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.enums.BleMatchMode;
import com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.enums.BleScanMode;
import com.renrivo.labs.deviceControlLibrary.DeviceBle.DeviceCommandCallback;
import com.renrivo.labs.deviceControlLibrary.DeviceBle.DeviceConnectionReceiver;
import com.renrivo.labs.deviceControlLibrary.DeviceBle.DeviceConnectionState;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.CommandFinishedCallback;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceAction;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceBooking;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceCommand;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.Exception.DeviceException;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.ProgressErrorType;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.ProgressType;
import com.renrivo.labs.deviceControlLibrary.Device;
import com.renrivo.labs.deviceControlLibrary.DeviceControlModule;
import com.renrivo.labs.deviceControlLibrary.DeviceProgress;
import com.renrivo.labs.extremelineheater.ElHeaterAppSettings;
import com.renrivo.labs.extremelineheater.ElHeaterModule;
import com.renrivo.labs.ibeacon.IBeaconAppSettings;
import com.renrivo.labs.ibeacon.IBeaconModule;
import com.renrivo.labs.iweechlibrary.IWeechCmd.Enum.IWeechActionType;
import com.renrivo.labs.iweechlibrary.IWeechModule;
import com.renrivo.labs.mokoplug.MokoPlugState.MokoplugData;
import com.renrivo.labs.mokoplug.MokoplugAppSettings;
import com.renrivo.labs.mokoplug.MokoplugModule;
import com.renrivo.labs.pslocklibrary.PsLockAppSettings;
import com.renrivo.labs.pslocklibrary.PsLockModule;
import com.renrivo.labs.pslocklibrary.PsLockState.PsLockData;
import com.renrivo.labs.vanmoof.VanMoofAppSettings;
import com.renrivo.labs.vanmoof.VanMoofModule;
import com.renrivo.labs.vianslock.ViansLockAppSettings;
import com.renrivo.labs.vianslock.ViansLockModule;
import com.renrivo.labs.zimoscooterlibrary.ScooterCmd.Enum.ScooterActionType;
import com.renrivo.labs.zimoscooterlibrary.ZimoScooterAppSettings;
import com.renrivo.labs.zimoscooterlibrary.ZimoScooterModule;
import com.renrivo.utilities.logger.Log;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceCommandSettings;
import com.renrivo.labs.deviceControlLibrary.DeviceControlApp;
import com.renrivo.labs.deviceControlLibrary.ModuleType;
import com.renrivo.labs.deviceControlLibrary.Util.BaseUtil;
import com.renrivo.labs.iweechlibrary.IWeechAppSettings;
import com.renrivo.utilities.logger.LogData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChaynsBleDevicesFactory implements BleDevicesFactory {

    /**
     * Used only for its Activity, which is handed to service handlers and sub-factories.
     */
    private final IChaynsWebView webView;
    private final String TAG = ChaynsOtaFactory.class.getName();
    public static final int MELEX_PERMISSION_CODE = 255;
    // the first two values of every module's app settings (DeviceAppSettings): the fallback command timeout and the validate booking url
    private static final int FALLBACK_COMMAND_EXECUTION_TIMEOUT_MS = 35000;

    private final ChaynsBleLockFactoryV2 bleLockFactoryV2;
    private final ChaynsRedBearBeaconFactory redBearBeaconFactory;
    private final ChaynsViansLockAssembleFactory viansLockAssembleFactory;
    private final BikeControlFactory bikeControlFactory;
    private final ChaynsHeaterControlFactory heaterControlFactory;

    public ChaynsBleDevicesFactory(IChaynsWebView webView) {
        this.webView = webView;
        // Each sub-factory receives this instance at construction and lives as long as this
        // factory.
        this.bleLockFactoryV2 = new ChaynsBleLockFactoryV2(this);
        this.redBearBeaconFactory = new ChaynsRedBearBeaconFactory(this);
        this.viansLockAssembleFactory = new ChaynsViansLockAssembleFactory(this);
        this.bikeControlFactory = new BikeControlFactory(this);
        this.heaterControlFactory = new ChaynsHeaterControlFactory(this);
    }

    @Override
    public void assembleRedBearBeacon(Callback<AssembleRedBearBeaconCall.AssembleRedBearBeaconResult> callback, boolean setMajorMinor, String mac, String serialNumber, boolean searchBeacon, String regionCode) {
        redBearBeaconFactory.assembleRedBearBeacon(callback, setMajorMinor, mac, serialNumber, searchBeacon, regionCode);
    }

    @Override
    public void detectBeacons(String[] beaconIds, int timeout, boolean cancel, String notificationTitle, String notificationText) {
        try {
            DetectBeaconServiceHandler handler = DetectBeaconServiceHandler.Companion.getInstance();
            // The search is saved before the start-or-stop step so that step can take it into
            // account. Any Throwable is logged and dropped; the page gets no answer, as the call
            // has no callback.
            handler.saveBeaconSearch(new DetectBeaconsCall(beaconIds, timeout, cancel, notificationTitle, notificationText));
            handler.startOrStopServiceBasedOnSharedPreferences(webView.getActivity(), true);
        } catch (Throwable t) {
            Log.w(TAG, t, "detectBeacons failed");
        }
    }

    @Override
    public void getIWeechData(IWeechDataCall.IWeechBooking booking, String[] actions, boolean saveData, Callback<IWeechDataCall.IWeechDataResult> callback) {
        List<DeviceAction> deviceActions = new ArrayList<>();
        // The auth key action is put first, ahead of the read actions that executeDataCommand
        // appends to this same list.
        deviceActions.add(new DeviceAction(IWeechActionType.SET_BLE_AUTH_KEY, booking.getBleAuthKey()));
        executeDataCommand(ModuleType.IWeech, getBooking(booking.getId(), null, booking.getBikeName()), IWeechActionType.class, actions, deviceActions,
                (success, data) -> callback.callback(new IWeechDataCall.IWeechDataResult(success, data)));
    }

    @Override
    public void getZimoData(ZimoScooterBooking booking, String[] actions, boolean saveData, Callback<ZimoGetDataCall.ZimoDataResult> callback) {
        // The booking's key must be in the ZimoScooter module settings before the command runs; a
        // booking without a key leaves the key already stored there.
        setZimoKey(booking);
        executeDataCommand(ModuleType.ZimoScooter, getBooking(booking.getBookingId(), booking.getDeviceId(), null), ScooterActionType.class, actions, new ArrayList<>(),
                (success, data) -> callback.callback(new ZimoGetDataCall.ZimoDataResult(success, data)));
    }

    @Override
    public void storeIWeechBooking(StoreIWeechBookingCall.IWeechStoredBooking[] iWeechBookings, StoreIWeechBookingCall.Settings settings, Callback<StoreIWeechBookingCall.StoreIWeechBookingResponse> callback) {
        int storedBookings = 0;
        try {
            IWeechBookingManager.getInstance(SlitteApp.Companion.getAppContext()).saveBookings(iWeechBookings);
            // The count is set only after saveBookings returns, so an exception while saving
            // answers 0. An exception in the service handler afterwards keeps the full count, and
            // the page is answered either way.
            storedBookings = iWeechBookings.length;
            IWeechAutoUnlockServiceHandler.getInstance().startOrStopServiceBasedOnBookings(webView.getActivity());
        } catch (Exception e) {
            Log.w(TAG, e, "storeIWeechBooking failed");
        }
        callback.callback(new StoreIWeechBookingCall.StoreIWeechBookingResponse(storedBookings));
    }

    @Override
    public void heaterControl(HeaterControlCall call, Callback<HeaterControlCall.HeaterControlResult> callback) {
        heaterControlFactory.heaterControl(webView.getActivity(), call, callback);
    }

    @Override
    public void mokoPlugControl(Callback<MokoPlugControlCall.MokoPlugControlResult> callback, MokoPlugControlCall.MokoPlugBooking booking, String validateBookingUrl, Boolean setSwitchState, Integer setSwitchStateAfterBoot, Integer countdownTime, boolean getPowerConsumption, boolean disconnect) {
        List<DeviceAction> actions = new ArrayList<>();
        // Each given argument adds one action, in this order. setSwitchState true gives (100, 1)
        // and false gives (100, 0). Then come 103 and 301 with the passed values, and 200 with -1
        // when power consumption is wanted. Last comes (2, 1) for disconnect.
        if (setSwitchState != null) actions.add(new DeviceAction(100, setSwitchState ? 1 : 0));
        if (setSwitchStateAfterBoot != null) actions.add(new DeviceAction(103, setSwitchStateAfterBoot));
        if (countdownTime != null) actions.add(new DeviceAction(301, countdownTime));
        if (getPowerConsumption) actions.add(new DeviceAction(200, -1));
        if (disconnect) actions.add(new DeviceAction(2, 1));
        // A call with no argument still sends one action, (0, -1), so the command never has an
        // empty list.
        if (actions.isEmpty()) actions.add(new DeviceAction(0, -1));
        // Without a booking a placeholder with id "1" and no device is used. Otherwise the page's
        // booking is sent with its mac, name, times and the current web token.
        DeviceBooking deviceBooking = booking == null ? getBooking(null, null, null)
                : new DeviceBooking(booking.getId(), booking.getDeviceMac(), booking.getDeviceName(), LoginManager.Companion.getInstance().getWebToken(), booking.getBeginTimestampMs(), booking.getEndTimestampMs());
        executeCommand(ModuleType.MokoPlug, validateBookingUrl, deviceBooking, null, actions, progress -> {
            int step = getProgressStep(progress.getProgressType());
            // Progress types that getProgressStep does not map are not passed on.
            if (step < 0) return;
            MokoPlugControlCall.MokoPlugControlResult result = new MokoPlugControlCall.MokoPlugControlResult();
            // The step doubles as the index into the result's ProgressType values, so that enum
            // must list its entries in step order 0 to 5.
            result.setProgressType(MokoPlugControlCall.MokoPlugControlResult.ProgressType.values()[step]);
            // a search without booking reports every plug found
            for (Device device : booking == null && progress.getScanResult() != null ? progress.getScanResult() : Collections.singletonList(progress.getDevice())) {
                // A null device, or one without MokoplugData, is left out, so a result may carry
                // no plug info at all.
                if (device == null || !(device.getData() instanceof MokoplugData)) continue;
                MokoplugData data = (MokoplugData) device.getData();
                MokoPlugControlCall.MokoPlugControlResult.MokoPlugInfo info = new MokoPlugControlCall.MokoPlugControlResult.MokoPlugInfo();
                info.setMac(device.getMac());
                info.setName(device.getName());
                info.setBleConnected(isConnected(progress));
                info.setSwitchState(data.getSwitchState());
                info.setSwitchStateAfterBoot(data.getPowerOnSwitchState() != null ? (int) data.getPowerOnSwitchState() : null);
                info.setCurrent(data.getCurrent());
                info.setVoltage(data.getVoltage());
                info.setConsumption(data.getPower());
                info.setOverloadState(data.getOverloadState());
                MokoPlugControlCall.MokoPlugControlResult.CountdownInformation countdown = new MokoPlugControlCall.MokoPlugControlResult.CountdownInformation();
                countdown.setEnabled(data.getCountdownActivated());
                countdown.setValue(data.getCountdownValueSet());
                countdown.setRemaining(data.getCountdownRemainingTimeS());
                info.setCountdown(countdown);
                result.addMokoPlugInfo(info);
            }
            // Only the error step carries an exception, with the fallbacks of getErrorType and
            // getErrorMessage.
            if (step == 0) result.setException(new MokoPlugControlCall.MokoPlugControlResult.MokoPlugException(getErrorType(progress), getErrorMessage(progress)));
            callback.callback(result);
        });
    }

    @Override
    public void sendBleLockAction(BleLockActionCall.BleLockSettings settings, BleLockActionCall.BleLockBooking booking, BleLockActionCall.BleLockActions action, Callback<BleLockActionCall.BleLockActionResult> callback) {
        // A missing or unknown lock type is answered at once with one ERROR result and
        // INVALID_PARAMETER, and no command is sent.
        ModuleType moduleType = booking.getLockType() != null ? ChaynsBleLockFactoryV2.getModuleTypeByDeviceType(booking.getLockType()) : null;
        if (moduleType == null) {
            callback.callback(new BleLockActionCall.BleLockActionResult(null, null, BleLockActionCall.BleLockActionResult.ProgressType.ERROR,
                    new BleLockActionCall.BleLockActionResult.BleLockException(ProgressErrorType.INVALID_PARAMETER.getNumVal(), "invalid lock type.")));
            return;
        }
        List<DeviceAction> actions = new ArrayList<>();
        if (moduleType == ModuleType.PsLock) {
            // For PsLock, 300 carries 0 for unlock or 1 for lock together with the auth password.
            // In the other branch the password always goes in 301, and 300 with 0 is added only
            // when unlock is true.
            if (action.getUnlock() != null) actions.add(new DeviceAction(300, action.getUnlock() ? 0 : 1, action.getBleAuthPassword()));
            if (action.getBleAdminKey() != null) actions.add(new DeviceAction(301, action.getBleAdminKey()));
            if (action.getNewBleName() != null) actions.add(new DeviceAction(302, action.getNewBleName()));
            if (action.getNewUnlockTime() != null) actions.add(new DeviceAction(303, action.getNewUnlockTime()));
            if (action.getNewBleAuthPassword() != null) actions.add(new DeviceAction(304, action.getNewBleAuthPassword()));
            if (action.getNewBleAdminKey() != null) actions.add(new DeviceAction(305, action.getNewBleAdminKey()));
        } else {
            actions.add(new DeviceAction(301, action.getBleAuthPassword()));
            if (action.getSetAutoUnlockOnLowBattery() != null) actions.add(new DeviceAction(305, action.getSetAutoUnlockOnLowBattery() ? 1 : 0));
            if (action.getSetHardwareButtonActive() != null) actions.add(new DeviceAction(303, action.getSetHardwareButtonActive() ? 1 : 0));
            if (action.getUnlock() != null && action.getUnlock()) actions.add(new DeviceAction(300, 0));
            if (action.getNewBleAuthPassword() != null) actions.add(new DeviceAction(302, action.getNewBleAuthPassword()));
            if (action.getRequestStatus() != null && action.getRequestStatus()) actions.add(new DeviceAction(200, -1));
        }
        // Disconnect is appended after every other action of either branch.
        if (action.getDisconnect() != null && action.getDisconnect()) actions.add(new DeviceAction(2, 1));
        DeviceBooking deviceBooking = new DeviceBooking(booking.getId(), booking.getLockId(), booking.getLockName(), LoginManager.Companion.getInstance().getWebToken(), booking.getBeginTimestampMs(), booking.getEndTimestampMs());
        // Without settings, executeCommand uses the module's default command settings. Given
        // settings fill their null fields from getDefaultDeviceCommandSettings instead.
        DeviceCommandSettings commandSettings = settings == null ? null : getCommandSettings(settings.getOnlineAuthTimeoutMs(), settings.getScanTimeoutMs(), settings.getConnectTimeoutMs(), settings.getActionTimeoutMs(),
                settings.getActionPauseMs(), settings.getScanMode(), settings.getMatchMode(), settings.getMaxCommandQueueSize(), settings.getForceAuthRequest());
        executeCommand(moduleType, settings != null ? settings.getValidateBookingUrl() : null, deviceBooking, commandSettings, actions, progress -> {
            int step = getProgressStep(progress.getProgressType());
            if (step < 0) return;
            ArrayList<BleLockActionCall.BleLockInfos> lockInfos = new ArrayList<>();
            // At most one lock info per event, parsed from the event's device; ProgressType is
            // indexed by step as in mokoPlugControl.
            BleLockActionCall.BleLockInfos lockInfo = progress.getDevice() != null ? ChaynsBleLockFactoryV2.parseDeviceData(moduleType, progress.getDevice()) : null;
            if (lockInfo != null) lockInfos.add(lockInfo);
            callback.callback(new BleLockActionCall.BleLockActionResult(lockInfos, isConnected(progress), BleLockActionCall.BleLockActionResult.ProgressType.values()[step],
                    step == 0 ? new BleLockActionCall.BleLockActionResult.BleLockException(getErrorType(progress), getErrorMessage(progress)) : null));
        });
    }

    @Override
    public void sendBleLockActionV2(Callback<BleLockActionCall.BleLockActionResult> callback, int deviceType, int multiSearchType, String lockId, String lockName, boolean setUnlockKey, boolean unlock, boolean disconnect, String remoteAuthToken, Boolean autoUnlockOnLowBattery, boolean getStatus, boolean ignoreOfflineActionsEnabled, Boolean getCardList, Boolean startCardPairing, BleLockActionCallV2.UpdateCard updateCard, Integer deleteCardIndex, Boolean deleteAllCards, Boolean getOpenLockHistory) {
        bleLockFactoryV2.sendBleLockAction(callback, deviceType, multiSearchType, lockId, lockName, setUnlockKey, unlock, disconnect, remoteAuthToken, autoUnlockOnLowBattery, getStatus, ignoreOfflineActionsEnabled, getCardList, startCardPairing, updateCard, deleteCardIndex, deleteAllCards, getOpenLockHistory);
    }

    @Override
    public void sendIWeechAction(IWeechSendActionCall.IWeechBooking booking, IWeechSendActionCall.IWeechActions action, Callback<IWeechSendActionCall.IWeechActionResult> callback) {
        List<DeviceAction> actions = new ArrayList<>();
        actions.add(new DeviceAction(IWeechActionType.SET_BLE_AUTH_KEY, booking.getBleAuthKey()));
        // Any action other than UNLOCK is sent with value 1.
        actions.add(new DeviceAction(IWeechActionType.LOCK, action == IWeechSendActionCall.IWeechActions.UNLOCK ? 0 : 1));
        executeCommand(ModuleType.IWeech, null, getBooking(booking.getId(), null, booking.getBikeName()), null, actions, progress -> {
            int step = getProgressStep(progress.getProgressType());
            // Only the final steps are answered. Step 5 gives success with error 0, step 0 gives
            // failure with the error type, and all intermediate steps are ignored.
            if (step == 0 || step == 5) callback.callback(new IWeechSendActionCall.IWeechActionResult(step == 5, step == 5 ? 0 : getErrorType(progress)));
        });
    }

    @Override
    public void sendPsLockAction(PsLockActionCall.PsLockBooking booking, PsLockActionCall.PsLockActions action, Callback<PsLockActionCall.PsLockActionResult> callback) {
        List<DeviceAction> actions = new ArrayList<>();
        // unlock true sends 0 and false sends 1, each with the unlock key.
        if (action.getUnlock() != null) actions.add(new DeviceAction(300, action.getUnlock() ? 0 : 1, action.getUnlockKey()));
        PsLockActionCall.PsLockAdminSettings admin = action.getAdminSettings();
        if (admin != null) {
            // With admin settings the admin key action 301 goes first, followed by each non-null
            // new value.
            actions.add(new DeviceAction(301, admin.getAdminKey()));
            if (admin.getNewName() != null) actions.add(new DeviceAction(302, admin.getNewName()));
            if (admin.getNewOpenTime() != null) actions.add(new DeviceAction(303, admin.getNewOpenTime()));
            if (admin.getNewUnlockKey() != null) actions.add(new DeviceAction(304, admin.getNewUnlockKey()));
            if (admin.getNewAdminKey() != null) actions.add(new DeviceAction(305, admin.getNewAdminKey()));
        }
        PsLockActionCall.PsLockSdkSettings sdk = action.getInitSdk();
        DeviceCommandSettings commandSettings = sdk == null ? null : getCommandSettings(sdk.getAuthenticationTimeoutMs(), sdk.getScanTimeoutMs(), sdk.getConnectTimeoutMs(), sdk.getActionTimeoutMs(),
                sdk.getActionPauseMs(), sdk.getScanMode(), sdk.getMatchMode(), sdk.getMaxCommandQueueSize(), sdk.getForceAuthentication());
        if (sdk != null && sdk.getFallbackCommandExecutionTimeout() != null) {
            // The timeout is written into the PsLock module settings, not into this command, so it
            // stays in place for later PsLock commands that do not set it.
            getDeviceControlAppInstance().getModule(ModuleType.PsLock).getSettings().setFallbackCommandExecutionTimeout(sdk.getFallbackCommandExecutionTimeout());
        }
        // The booking always has id "1" and no device id; only the lock name and the page's times
        // are taken from it.
        DeviceBooking deviceBooking = new DeviceBooking("1", null, booking.getLockName(), LoginManager.Companion.getInstance().getWebToken(), booking.getBeginTimestampMs(), booking.getEndTimestampMs());
        executeCommand(ModuleType.PsLock, sdk != null ? sdk.getValidateBookingUrl() : null, deviceBooking, commandSettings, actions, progress -> {
            int step = getProgressStep(progress.getProgressType());
            if (step < 0) return;
            ArrayList<PsLockActionCall.PsLockActionStateResult> lockInfos = new ArrayList<>();
            if (progress.getDevice() != null && progress.getDevice().getData() instanceof PsLockData) {
                PsLockData data = (PsLockData) progress.getDevice().getData();
                // Both device flags are passed negated, and a null stays null.
                lockInfos.add(new PsLockActionCall.PsLockActionStateResult(progress.getDevice().getName(), data.isDoorOpened() != null ? !data.isDoorOpened() : null,
                        data.isUnlocked() != null ? !data.isUnlocked() : null, data.getBatVal(), data.getUnlockDuration()));
            }
            // Steps 1 to 5 map to State indexes 0 to 4, e.g. connected (4) gives index 3. An error
            // (0) sends no state, only an exception.
            callback.callback(new PsLockActionCall.PsLockActionResult(step == 0 ? null : PsLockActionCall.PsLockActionResult.State.values()[step - 1].getValue(), lockInfos,
                    step == 0 ? new BleLockActionCall.BleLockActionResult.BleLockException(getErrorType(progress), getErrorMessage(progress)) : null));
        });
    }

    @Override
    public void sendRideDeviceAction(String address, RideDeviceActionCall.RideDeviceActions action, Callback<Integer> callback) {
        List<ExternalRideServerAction> actions = new ArrayList<>();
        // Each set flag becomes a one-byte write to its characteristic: true is 1, false is 0.
        // driveState keeps only its low 8 bits, e.g. 300 becomes 44. A null action still forwards
        // an empty list.
        if (action != null && action.getUnlock() != null) actions.add(new ExternalRideServerAction(UUIDs.INSTANCE.getBleRideChrUnlock(), new byte[]{(byte) (action.getUnlock() ? 1 : 0)}));
        if (action != null && action.getPower() != null) actions.add(new ExternalRideServerAction(UUIDs.INSTANCE.getBleRideChrPower(), new byte[]{(byte) (action.getPower() ? 1 : 0)}));
        if (action != null && action.getDriveState() != null) actions.add(new ExternalRideServerAction(UUIDs.INSTANCE.getBleRideChrDrive(), new byte[]{action.getDriveState().byteValue()}));
        // The page receives the status's integer unchanged.
        ExternalRideManager.get(SlitteApp.Companion.getAppContext()).forwardRideAction(address, actions, status -> callback.callback(status.getI()));
    }

    @Override
    public void assembleViansLock(Callback<AssembleViansLockCall.AssembleViansLockResult> callback, String callingCode, String lockId, String lockName) {
        viansLockAssembleFactory.assembleLock(callback, callingCode, lockId, lockName);
    }

    @Override
    public void setBeaconTxPower(Callback<SetBeaconTxPowerCall.SetBeaconTxPowerResult> callback, String mac, int majorId, int minorId, int scanDuration, int newTxPower) {
        List<DeviceAction> actions = new ArrayList<>();
        // The shared password action from ChaynsRedBearBeaconFactory comes first, then the new
        // power under 105, then (2, 1).
        actions.add(ChaynsRedBearBeaconFactory.usePwAction);
        actions.add(new DeviceAction(105, newTxPower));
        actions.add(new DeviceAction(2, 1));
        DeviceCommandSettings commandSettings = getDeviceControlAppInstance().getModule(ModuleType.IBeacon).getDefaultCommandSettings();
        // A positive scanDuration replaces the module defaults completely. The scan timeout
        // becomes scanDuration, and every other field comes from getDefaultDeviceCommandSettings,
        // not from the IBeacon module.
        if (scanDuration > 0) {
            commandSettings = getCommandSettings(null, scanDuration, null, null, null, null, null, null, null);
        }
        executeCommand(ModuleType.IBeacon, null, getBooking(null, mac, null), commandSettings, actions, progress -> {
            boolean checkAuth = progress.getProgressType() == ProgressType.ON_AUTHENTICATING;
            int step = getProgressStep(progress.getProgressType());
            if (step < 0 && !checkAuth) return;
            SetBeaconTxPowerCall.SetBeaconTxPowerResult result = new SetBeaconTxPowerCall.SetBeaconTxPowerResult();
            // The index shifts the steps by one to make room for authentication. Error 0 stays 0
            // and authentication is 1; a step s above 0 becomes s + 1, e.g. connected (4) gives 5
            // and finished (5) gives 6.
            result.setProgressType(SetBeaconTxPowerCall.SetBeaconTxPowerResult.ProgressType.values()[checkAuth ? 1 : step == 0 ? 0 : step + 1].getValue());
            if (step == 0) result.setException(new SetBeaconTxPowerCall.SetBeaconTxPowerResult.SetBeaconTxPowerException(getErrorType(progress), getErrorMessage(progress)));
            callback.callback(result);
        });
    }

    @Override
    public void requestZimoPermission(Callback<ZimoScooterRequestPermissionCall.RequestPermissionsResult> callback) {
        // Always answers false without asking for anything.
        callback.callback(new ZimoScooterRequestPermissionCall.RequestPermissionsResult(false));
    }

    @Override
    public void sendZimoAction(ZimoScooterBooking booking, ZimoSendActionCall.ZimoScooterActions actionToSend, Callback<ZimoSendActionCall.ZimoActionResult> callback) {
        setZimoKey(booking);
        List<DeviceAction> actions = new ArrayList<>();
        // Any action other than UNLOCK is sent with value 1.
        actions.add(new DeviceAction(ScooterActionType.LOCK, actionToSend == ZimoSendActionCall.ZimoScooterActions.UNLOCK ? 0 : 1));
        executeCommand(ModuleType.ZimoScooter, null, getBooking(booking.getBookingId(), booking.getDeviceId(), null), null, actions, progress -> {
            int step = getProgressStep(progress.getProgressType());
            if (step == 0 || step == 5) callback.callback(new ZimoSendActionCall.ZimoActionResult(step == 5, step == 5 ? 0 : getErrorType(progress)));
        });
    }

    @Override
    public void bikeControl(Callback<BikeControlCall.BikeControlCallResult> callback, int authType, Integer multiSearchBikeType, String bikeId, Boolean unlock, Integer lightMode, Integer powerMode, Boolean alarmEnabled, Boolean setSleepMode, boolean getUnlocked, boolean getLightMode, boolean getPowerMode, boolean getMainBatteryInfo, boolean getSubBatteryInfo, boolean getDistance, boolean getFirmwareInfo, boolean getAlarmInfo, boolean getModuleState, boolean disconnect, boolean qa, Object requestBody) {
        bikeControlFactory.bikeControl(callback, webView.getActivity(), authType, multiSearchBikeType, bikeId, unlock, lightMode, powerMode, alarmEnabled, setSleepMode, getUnlocked, getLightMode, getPowerMode, getMainBatteryInfo, getSubBatteryInfo, getDistance, getFirmwareInfo, getAlarmInfo, getModuleState, disconnect, qa, requestBody);
    }

    public static IWeechAppSettings getDefaultIWeechAppSettings() {
        // The user id is read on every call and is null when none is known.
        Integer userId = ChaynsBleLockAuthHandler.Companion.getTobitUserId();
        return new IWeechAppSettings(FALLBACK_COMMAND_EXECUTION_TIMEOUT_MS, getDefaultIWeechAuthUrl(), userId != null ? String.valueOf(userId) : null);
    }

    public static DeviceCommandSettings getDefaultDeviceCommandSettings() {
        // Values in the order getCommandSettings passes them: authentication 15000 ms, scan 10000,
        // connect 10000, action 5000, pause 5 ms. Then low latency scan, aggressive match, a queue
        // of 5, and no forced authentication.
        return new DeviceCommandSettings(15000, 10000, 10000, 5000, 5, BleScanMode.LOW_LATENCY, BleMatchMode.AGGRESSIVE, 5, false);
    }

    /**
     * The chayns-wide url that validates an iWeech booking: the source holds none, so bookings without their own
     * validate url are not validated online (an empty url skips the online authentication).
     */
    public static String getDefaultIWeechAuthUrl() {
        return "";
    }

    /**
     * Registered as the global callback, it logs each finished command. It logs the progress type
     * number, or -1 when there is no progress, and the exception type number, or 0 when there is
     * none.
     */
    public static final CommandFinishedCallback commandFinishedCallback = (deviceCommand, deviceProgress, map, e) ->
            logBleProgressResult(deviceProgress != null ? deviceProgress.getProgressType().getNumVal() : -1, deviceCommand != null ? deviceCommand.getModuleType() : null,
                    "commandFinished", deviceCommand != null && deviceCommand.getBooking() != null ? deviceCommand.getBooking().getDeviceId() : null,
                    e != null ? e.getExceptionType().getNumVal() : 0, map, null);

    /**
     * Called for every command, so each call registers the global callback again and offers every
     * module again.
     */
    public DeviceControlApp getDeviceControlAppInstance() {
        DeviceControlApp deviceControlApp = DeviceControlApp.getInstance(SlitteApp.Companion.getAppContext(), new DeviceConnectionReceiver() {
            @Override
            public void onConnectionStateChanged(DeviceProgress deviceProgress) {
            }

            @Override
            public void onDataChanged(DeviceProgress deviceProgress) {
            }
        });
        deviceControlApp.setGlobalCommandFinishedCallback(commandFinishedCallback);
        // every device module the calls use; a module that is added already stays
        deviceControlApp.addModule(IWeechModule.getInstance(deviceControlApp, getDefaultIWeechAppSettings(), getDefaultDeviceCommandSettings()));
        // the bike authenticates the user signed in now
        ((IWeechModule) deviceControlApp.getModule(ModuleType.IWeech)).getIWeechAppSettings().setiWeechUserId(getDefaultIWeechAppSettings().getiWeechUserId());
        // Only the IWeech and ElHeater modules get command settings here; the others get null.
        deviceControlApp.addModule(PsLockModule.getInstance(deviceControlApp, new PsLockAppSettings(), null));
        deviceControlApp.addModule(ViansLockModule.getInstance(deviceControlApp, new ViansLockAppSettings(FALLBACK_COMMAND_EXECUTION_TIMEOUT_MS, ""), null));
        deviceControlApp.addModule(IBeaconModule.getInstance(deviceControlApp, new IBeaconAppSettings(FALLBACK_COMMAND_EXECUTION_TIMEOUT_MS), null));
        deviceControlApp.addModule(MokoplugModule.getInstance(deviceControlApp, new MokoplugAppSettings(FALLBACK_COMMAND_EXECUTION_TIMEOUT_MS, ""), null));
        deviceControlApp.addModule(ZimoScooterModule.getInstance(deviceControlApp, new ZimoScooterAppSettings(), null));
        deviceControlApp.addModule(VanMoofModule.Companion.getInstance(deviceControlApp, new VanMoofAppSettings(FALLBACK_COMMAND_EXECUTION_TIMEOUT_MS, ""), null));
        deviceControlApp.addModule(ElHeaterModule.Companion.getInstance(deviceControlApp, new ElHeaterAppSettings(FALLBACK_COMMAND_EXECUTION_TIMEOUT_MS, ""), getDefaultDeviceCommandSettings()));
        return deviceControlApp;
    }

    public static void logBleProgressResult(int code, ModuleType moduleType, String source, String lockId, int value, LogData logLine) {
        // Adds the fields to the given line, or to a new one, and logs at info level under this
        // class's simple name.
        LogData data = logLine != null ? logLine : new LogData();
        data.add("code", code).add("moduleType", moduleType).add("source", source).add("lockId", lockId).add("value", value);
        Log.i(ChaynsBleDevicesFactory.class.getSimpleName(), "ble progress result", data);
    }

    public static void logBleProgressResult(int code, ModuleType moduleType, String source, String lockId, int value, Map<String, Object> moreInfos, Object data) {
        LogData logLine = new LogData();
        // Copies each map entry into a new line and adds data as a Gson JSON string before the
        // overload above logs it.
        if (moreInfos != null) {
            for (Map.Entry<String, Object> info : moreInfos.entrySet()) logLine.add(info.getKey(), info.getValue());
        }
        if (data != null) logLine.add("data", new Gson().toJson(data));
        logBleProgressResult(code, moduleType, source, lockId, value, logLine);
    }

    /** the step of a device command as the pages count it: 0 error, 1 searching, 2 found, 3 connecting, 4 connected, 5 executed; -1 not told */
    private static int getProgressStep(ProgressType progressType) {
        switch (progressType) {
            case ON_COMMAND_ERROR: return 0;
            case ON_SCAN_STARTED: return 1;
            case ON_DEVICE_FOUND: case ON_DEVICE_UPDATED: return 2;
            case ON_CONNECTING: return 3;
            case ON_CONNECTED: case ON_CONNECTION_READY: return 4;
            case ON_COMMAND_FINISHED: return 5;
            default: return -1;
        }
    }

    private static boolean isConnected(DeviceProgress progress) {
        DeviceConnectionState state = progress.getDevice() != null ? progress.getDevice().getConnectionState() : null;
        // Both CONNECTED and CONNECTION_READY count as connected; no device counts as not
        // connected.
        return state == DeviceConnectionState.CONNECTED || state == DeviceConnectionState.CONNECTION_READY;
    }

    private static int getErrorType(DeviceProgress progress) {
        DeviceException e = progress.getDeviceException();
        // Without an exception or its type, UNHANDLED_EXCEPTION's number is reported.
        return e != null && e.getExceptionType() != null ? e.getExceptionType().getNumVal() : ProgressErrorType.UNHANDLED_EXCEPTION.getNumVal();
    }

    private static String getErrorMessage(DeviceProgress progress) {
        DeviceException e = progress.getDeviceException();
        // Null when there is no exception. An exception with no message is described by its type's
        // string, which is "null" when the type is missing too.
        return e == null ? null : e.getMessage() != null ? e.getMessage() : String.valueOf(e.getExceptionType());
    }

    /** a booking the page gives no id for gets the id "1", as the lock factories' bookings */
    private static DeviceBooking getBooking(String id, String deviceId, String deviceName) {
        // Start and end times are both 0, and the web token is read on every call.
        return new DeviceBooking(id != null ? id : "1", deviceId, deviceName, LoginManager.Companion.getInstance().getWebToken(), 0, 0);
    }

    /** the settings a page gives, the default settings where it gives none */
    private static DeviceCommandSettings getCommandSettings(Integer authTimeoutMs, Integer scanTimeoutMs, Integer connectTimeoutMs, Integer actionTimeoutMs, Integer actionPauseMs,
                                                            Integer scanMode, Integer matchMode, Integer maxCommandQueueSize, Boolean forceAuthentication) {
        DeviceCommandSettings d = getDefaultDeviceCommandSettings();
        BleScanMode bleScanMode = scanMode != null ? BleScanMode.parse(scanMode) : null;
        BleMatchMode bleMatchMode = matchMode != null ? BleMatchMode.parse(matchMode) : null;
        // Each null argument falls back to getDefaultDeviceCommandSettings, e.g. only
        // scanTimeoutMs 20000 gives a 20000 scan with default values for the rest. A null
        // forceAuthentication means false, and scan and match mode numbers are parsed into their
        // enums first.
        return new DeviceCommandSettings(authTimeoutMs != null ? authTimeoutMs : d.getAuthenticateTimeoutMs(), scanTimeoutMs != null ? scanTimeoutMs : d.getScanTimeoutMs(),
                connectTimeoutMs != null ? connectTimeoutMs : d.getConnectTimeoutMs(), actionTimeoutMs != null ? actionTimeoutMs : d.getActionTimeoutMs(),
                actionPauseMs != null ? actionPauseMs : d.getActionPauseMs(), bleScanMode != null ? bleScanMode : d.getScanMode(), bleMatchMode != null ? bleMatchMode : d.getMatchMode(),
                maxCommandQueueSize != null ? maxCommandQueueSize : d.getMaxCommandQueueSize(), forceAuthentication != null && forceAuthentication);
    }

    /** the scooter's AES key comes with the booking (hex): the source holds none */
    private void setZimoKey(ZimoScooterBooking booking) {
        if (booking.getAuthKey() == null) return;
        // The hex string becomes bytes, and each signed byte is masked to 0 to 255. E.g. byte 0xF0
        // reads as -16 in Java and is stored as 240.
        byte[] key = BaseUtil.hexStringToByteArray(booking.getAuthKey());
        int[] intKey = new int[key.length];
        for (int i = 0; i < key.length; i++) intKey[i] = key[i] & 0xFF;
        ((ZimoScooterAppSettings) getDeviceControlAppInstance().getModule(ModuleType.ZimoScooter).getSettings()).setSecretKey(intKey);
    }

    private void executeCommand(ModuleType moduleType, String validateBookingUrl, DeviceBooking booking, DeviceCommandSettings settings, List<DeviceAction> actions, DeviceCommandCallback callback) {
        DeviceControlApp deviceControlApp = getDeviceControlAppInstance();
        // Module settings are shared with later commands, so every call overwrites the validate
        // URL instead of keeping the one before.
        DeviceControlModule module = deviceControlApp.getModule(moduleType);
        // an empty validate URL means bookings are not validated online
        module.getSettings().setValidateBookingUrl(validateBookingUrl != null ? validateBookingUrl : "");
        // Null settings fall back to the module's defaults, and the actions go into the array in
        // list order. Null progress is dropped, and an exception from the call's own callback is
        // logged instead of going back into the library.
        deviceControlApp.executeCommand(new DeviceCommand(moduleType, booking, settings != null ? settings : module.getDefaultCommandSettings(), actions.toArray(new DeviceAction[0])), progress -> {
            if (progress == null) return;
            try {
                callback.onProgressChanged(progress);
            } catch (Exception e) {
                Log.w(TAG, e, "exception in chaynsCall progress update");
            }
        });
    }

    /**
     * success is true only for a finished command; data may be null.
     */
    private interface DataCallback {
        void callback(boolean success, Map<String, Object> data);
    }

    /** reads the named values (the names of the module's action types) and answers the device's data once the command ends */
    private void executeDataCommand(ModuleType moduleType, DeviceBooking booking, Class<?> actionTypes, String[] names, List<DeviceAction> actions, DataCallback callback) {
        try {
            // Each name is looked up by reflection as a static int field of actionTypes and added
            // with value -1. An unknown name or a null names array answers false with no data, and
            // no command is sent.
            for (String name : names) actions.add(new DeviceAction(actionTypes.getField(name).getInt(null), -1));
        } catch (Exception e) {
            callback.callback(false, null);
            return;
        }
        executeCommand(moduleType, null, booking, null, actions, progress -> {
            int step = getProgressStep(progress.getProgressType());
            // Only the final steps answer: step 5 with success, step 0 with failure.
            if (step != 0 && step != 5) return;
            Map<String, Object> data = null;
            if (progress.getDevice() != null && progress.getDevice().getData() != null) {
                Gson gson = new Gson();
                // The device data is copied into a map through a Gson tree. Gson turns JSON
                // numbers in such a map into Double, so an int 3 arrives as 3.0.
                data = gson.fromJson(gson.toJsonTree(progress.getDevice().getData()), Map.class);
            }
            callback.callback(step == 5, data);
        });
    }


}
