/*
 * Turns one lock action request into a device command for one of three BLE lock modules (Omni,
 * PsLock, ViansLock) and streams the command's progress back to a single callback.
 * sendBleLockAction checks the lock id and name, then asks the auth handler for keys. In the
 * handler's response it resolves the module type, builds the booking and the ordered action list,
 * picks command settings and runs the command on the device control app. Each progress event is
 * mapped to a result progress type and carries lock data read by parseDeviceData. Failures at any
 * stage go through returnErrorCallback, which sends an ERROR result and by default logs it.
 */
package com.Renrivo.android.slitte.web.call.bleLock;

import com.Renrivo.android.chayns.calls.action.general.BleLockActionCall;
import com.Renrivo.android.chayns.calls.action.general.BleLockActionCall.BleLockActionResult;
import com.Renrivo.android.chayns.calls.action.general.BleLockActionCall.BleLockInfos;
import com.Renrivo.android.chayns.calls.action.general.BleLockActionCallV2;
import com.Renrivo.android.chayns.calls.data.Callback;
import com.Renrivo.android.slitte.data.model.BleLockActionBundle;
import com.Renrivo.android.slitte.data.model.RemoteLockAuthResponse;
import com.Renrivo.android.slitte.manager.LoginManager;
import com.Renrivo.android.slitte.web.call.ChaynsBleDevicesFactory;
import com.renrivo.labs.deviceControlLibrary.Device;
import com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.enums.BleMatchMode;
import com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.enums.BleScanMode;
import com.renrivo.labs.deviceControlLibrary.DeviceBle.DeviceConnectionState;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceAction;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceBooking;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceCommand;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceCommandSettings;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.Exception.DeviceException;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.ProgressErrorType;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.ProgressType;
import com.renrivo.labs.deviceControlLibrary.DeviceControlApp;
import com.renrivo.labs.deviceControlLibrary.ModuleType;
import com.renrivo.labs.omnilibrary.OmniState.OmniData;
import com.renrivo.labs.pslocklibrary.PsLockState.PsLockData;
import com.renrivo.labs.vianslock.ViansLockState.RfidCard;
import com.renrivo.labs.vianslock.ViansLockState.ViansLockData;
import com.renrivo.utilities.logger.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ChaynsBleLockFactoryV2 {
    private static final String TAG = ChaynsBleLockFactoryV2.class.getSimpleName();

    /**
     * Device type codes from the caller; getModuleTypeByDeviceType maps codes 0 to 2 to the Omni
     * module, 3 to PsLock and 4 to ViansLock.
     */
    public static final int DEVICE_TYPE__OMNI_CABINET_LOCK = 0;
    public static final int DEVICE_TYPE__OMNI_BICYCLE_CABLE_LOCK = 1;
    public static final int DEVICE_TYPE__OMNI_BICYCLE_FRAME_LOCK = 2;
    public static final int DEVICE_TYPE__PSLOCK = 3;
    public static final int DEVICE_TYPE__VIANS_LOCK = 4;

    private static final int LOCK_TYPE__BOTH = 0;
    private static final int LOCK_TYPE__UAC = 1;
    private static final int LOCK_TYPE__SHARING = 2;

    /**
     * Module codes used only for a multi-device search, when neither lockId nor lockName is given;
     * this numbering is separate from the device type codes above.
     */
    private static final int MULTI_SEARCH_TYPE__OMNI = 0;
    private static final int MULTI_SEARCH_TYPE__PSLOCK = 1;
    private static final int MULTI_SEARCH_TYPE__VIANS_LOCK = 2;

    /**
     * Built once per factory and shared by every Omni and PsLock command this instance sends;
     * ViansLock commands use the module's own default settings instead.
     */
    private final DeviceCommandSettings moduleCommandSettings = new DeviceCommandSettings(15000, 10000, 10000, 15000, 5, BleScanMode.LOW_LATENCY, BleMatchMode.AGGRESSIVE, 5, false);

    private final ChaynsBleDevicesFactory chaynsBleDevicesFactory;

    private final ChaynsBleLockAuthHandler bleLockAuthHandler;

    /**
     * Null and empty strings count alike, so ("", null) gives true while ("A1", null) gives false.
     */
    public static boolean isMultiDeviceSearch(String lockId, String lockName) {
        return isNullOrEmpty(lockId) && isNullOrEmpty(lockName);
    }


    /**
     * Each factory owns one auth handler, and every sendBleLockAction call on this instance goes
     * through it.
     */
    public ChaynsBleLockFactoryV2(ChaynsBleDevicesFactory chaynsBleDevicesFactory) {
        this.chaynsBleDevicesFactory = chaynsBleDevicesFactory;
        this.bleLockAuthHandler = new ChaynsBleLockAuthHandler();
    }


    /**
     * Results arrive asynchronously and usually more than once, one per mapped progress event, so
     * the callback must accept repeated calls. At most one of lockId and lockName may be set;
     * leaving both empty turns the call into a multi-device search driven by multiSearchType.
     */
    public void sendBleLockAction(final Callback<BleLockActionResult> callback,
                                  final int deviceType,
                                  final int multiSearchType,
                                  final String lockId,
                                  final String lockName,
                                  final boolean setUnlockKey,
                                  final boolean unlock,
                                  boolean disconnect,
                                  final String remoteAuthToken,
                                  final Boolean autoUnlockOnLowBattery,
                                  final boolean getStatus,
                                  boolean ignoreOfflineActionsEnabled,
                                  final Boolean getCardList,
                                  final Boolean startCardPairing,
                                  final BleLockActionCallV2.UpdateCard updateCard,
                                  final Integer deleteCardIndex,
                                  final Boolean deleteAllCards,
                                  final Boolean getOpenLockHistory) {
        // With no callback, no result could ever be delivered, so nothing runs, not even the key
        // request.
        if (callback == null) return;
        try {
            // Setting both identifiers is rejected before any network or BLE work; both empty is
            // allowed and means a multi-device search.
            if (!isNullOrEmpty(lockId) && !isNullOrEmpty(lockName)) {
                returnErrorCallback(callback, new BleLockActionResult.BleLockException(ProgressErrorType.INVALID_PARAMETER.getNumVal(), "either lockId or lockName must be set."), null, lockId, lockName);
                return;
            }
            // The bundle carries the request and the current user id to the auth handler, which
            // returns the keys and device type used below.
            BleLockActionBundle data = new BleLockActionBundle(
                lockId,
                lockName,
                deviceType,
                setUnlockKey,
                remoteAuthToken,
                ignoreOfflineActionsEnabled,
                ChaynsBleLockAuthHandler.Companion.getTobitUserId()
            );

            // All further work happens inside this response, and the multi-search flag used from
            // here on is the one the handler reports, not one computed in this method.
            bleLockAuthHandler.requestUnlockKey(data, new RemoteLockAuthResponse.Callback() {
                @Override
                public void onResponseReceived(boolean isMultiDeviceSearch, RemoteLockAuthResponse data) {
                    String unlockKey = null;
                    String newUnlockKey = null;
                    String authKey = null;
                    ModuleType moduleType;
                    // For a single lock, the module type comes from the device type in the auth
                    // response rather than straight from the deviceType argument.
                    if (!isMultiDeviceSearch) {
                        unlockKey = data.getUnlockKey();
                        newUnlockKey = data.getNewUnlockKey();
                        authKey = data.getAuthKey();
                        moduleType = getModuleTypeByDeviceType(data.getDeviceType());

                        // A request to set a new unlock key fails here with INVALID_ADMIN_KEY when
                        // the response holds no new key, before the device control app is touched.
                        if (setUnlockKey && isNullOrEmpty(newUnlockKey)) {
                            returnErrorCallback(callback, new BleLockActionResult.BleLockException(ProgressErrorType.INVALID_ADMIN_KEY.getNumVal(), "no 'newUnlockKey' received."), moduleType, lockId, lockName);
                            return;
                        }
                    } else {
                        // A multi-device search has no keys, so all three stay null, and an
                        // unknown multiSearchType yields a null module that the next check
                        // rejects.
                        moduleType = getModuleTypeByMultiSearchType(multiSearchType);
                    }
                    // A null module, for example from device type 7, ends the call here as
                    // INVALID_PARAMETER.
                    if (!isBleLockModule(moduleType)) {
                        returnErrorCallback(callback, new BleLockActionResult.BleLockException(ProgressErrorType.INVALID_PARAMETER.getNumVal(), "invalid device type."), moduleType, lockId, lockName);
                        return;
                    }
                    DeviceControlApp deviceControlAppInstance = chaynsBleDevicesFactory.getDeviceControlAppInstance();
                    if (deviceControlAppInstance == null) {
                        returnErrorCallback(callback, new BleLockActionResult.BleLockException(ProgressErrorType.UNHANDLED_EXCEPTION.getNumVal(), "device control app not available."), moduleType, lockId, lockName);
                        return;
                    }
                    // an empty validate URL means bookings are not validated online
                    deviceControlAppInstance.getModule(moduleType).getSettings().setValidateBookingUrl("");
                    // One of lockId and lockName is null or empty here, so the booking names the
                    // lock by the other, or by neither in a multi-device search.
                    final DeviceBooking booking = getBleLockModuleBooking(lockId, lockName);

                    // An empty array is possible, for example a PsLock request with no unlock key
                    // and disconnect false, and it is reported as "no valid action" rather than
                    // sending a command with nothing to do.
                    final DeviceAction[] actions = getDeviceActions(unlockKey, newUnlockKey, authKey, unlock, disconnect, isMultiDeviceSearch, moduleType, autoUnlockOnLowBattery, getStatus, getCardList, startCardPairing, updateCard, deleteCardIndex, deleteAllCards, getOpenLockHistory);
                    if (actions == null || actions.length <= 0) {
                        returnErrorCallback(callback, new BleLockActionResult.BleLockException(ProgressErrorType.INVALID_PARAMETER.getNumVal(), "no valid action."), moduleType, lockId, lockName);
                        return;
                    }
                    DeviceCommandSettings commandSettings;
                    // ViansLock takes the module's own defaults, while the other two modules share
                    // the fixed settings held in this factory.
                    if (moduleType == ModuleType.ViansLock) {
                        commandSettings = deviceControlAppInstance.getModule(moduleType).getDefaultCommandSettings();
                    } else {
                        commandSettings = moduleCommandSettings;
                    }
                    final DeviceCommand deviceCommand = new DeviceCommand(moduleType, booking, commandSettings, actions);

                    final boolean savedDisconnect = disconnect;
                    final ModuleType moduleTypeToSend = moduleType;

                    // A one-element array lets the progress lambda keep state between events:
                    // ON_ACTION_FINISHED stores a snapshot and a later ON_COMMAND_FINISHED reads
                    // it.
                    final BleLockInfos[] disconnectedDeviceData = {null};

                    // The lambda runs once per progress event, and each mapped event leads to
                    // exactly one callback call, or one error callback if processing throws.
                    deviceControlAppInstance.executeCommand(deviceCommand, progress -> {
                        if (progress == null) return;
                        try {
                            Log.d(TAG, "executeCommand (module: " + moduleTypeToSend.toString() + "), progressType: " + progress.getProgressType());
                            BleLockActionResult.ProgressType sendProgressType;
                            List<Device> devices;
                            boolean connectionActive = false;
                            // Only the listed progress types reach the callback; any other type
                            // returns here without sending anything.
                            switch (progress.getProgressType()) {
                                case ON_SCAN_STARTED:
                                    sendProgressType = BleLockActionResult.ProgressType.SEARCHING;
                                    break;
                                case ON_DEVICE_FOUND:
                                case ON_DEVICE_UPDATED:
                                    sendProgressType = BleLockActionResult.ProgressType.FOUND;
                                    break;
                                case ON_CONNECTING:
                                    sendProgressType = BleLockActionResult.ProgressType.CONNECTING;
                                    break;
                                case ON_CONNECTED:
                                case ON_CONNECTION_READY:
                                    sendProgressType = BleLockActionResult.ProgressType.CONNECTED;
                                    break;
                                case ON_COMMAND_FINISHED:
                                    sendProgressType = BleLockActionResult.ProgressType.COMMAND_EXECUTED;
                                    break;
                                case ON_COMMAND_ERROR:
                                    sendProgressType = BleLockActionResult.ProgressType.ERROR;
                                    break;
                                case ON_ACTION_FINISHED:
                                    // keep the device data of the last action before the disconnect action (type 2)
                                    if (savedDisconnect && !isMultiDeviceSearch && progress.getCurrentAction() != null && progress.getCurrentAction().getType().intValue() != 2) {
                                        Device device = progress.getDevice();
                                        if (device != null) {
                                            disconnectedDeviceData[0] = parseDeviceData(progress.getModuleType(), device);
                                        }
                                    }
                                    return; // do not send action_finished result
                                default:
                                    return;
                            }
                            // A multi-device search reports every device in the current scan
                            // result, while a single-lock command reports only the progress
                            // device.
                            if (isMultiDeviceSearch) {
                                // send itemList if isMultiDeviceSearch is true
                                devices = progress.getScanResult();
                            } else {
                                // Collections.singletonList accepts null, so a missing progress
                                // device gives a one-element list whose null entry the loop below
                                // skips.
                                devices = new ArrayList<>(Collections.singletonList(progress.getDevice()));
                            }
                            ArrayList<BleLockInfos> lockInfos = new ArrayList<>();

                            // Only the final COMMAND_EXECUTED result of a single-lock command with
                            // disconnect uses the snapshot, so the caller sees the lock state from
                            // before the disconnect action instead of the state after it.
                            boolean useDisconnectedData = progress.getProgressType() == ProgressType.ON_COMMAND_FINISHED && savedDisconnect && !isMultiDeviceSearch && devices.size() == 1 && disconnectedDeviceData[0] != null;
                            for (Device device : devices) {
                                if (device != null) {
                                    BleLockInfos parsedDeviceData;
                                    if (useDisconnectedData) {
                                        parsedDeviceData = disconnectedDeviceData[0];
                                    } else {
                                        parsedDeviceData = parseDeviceData(progress.getModuleType(), device);
                                    }
                                    // parseDeviceData returns null when a device has no module
                                    // data, so such devices are left out and lockInfos may be
                                    // empty.
                                    if (parsedDeviceData != null) {
                                        lockInfos.add(parsedDeviceData);
                                    }
                                }
                            }
                            // The flag comes from the progress device alone, even during a
                            // multi-device search, and is true only for CONNECTED or
                            // CONNECTION_READY.
                            if (progress.getDevice() != null && progress.getDevice().getConnectionState() != null && (progress.getDevice().getConnectionState() == DeviceConnectionState.CONNECTED || progress.getDevice().getConnectionState() == DeviceConnectionState.CONNECTION_READY)) {
                                connectionActive = true;
                            }
                            BleLockActionResult.BleLockException exception = null;
                            // An exception is attached only to ERROR results; an error event
                            // without a device exception is sent with a null exception, and a null
                            // message falls back to the exception type's name.
                            if (sendProgressType == BleLockActionResult.ProgressType.ERROR) {
                                DeviceException deviceException = progress.getDeviceException();
                                if (deviceException != null) {
                                    exception = new BleLockActionResult.BleLockException(deviceException.getExceptionType().getNumVal(), deviceException.getMessage() != null ? deviceException.getMessage() : deviceException.getExceptionType().toString());
                                }
                            }

                            callback.callback(new BleLockActionResult(lockInfos, connectionActive, sendProgressType, exception));
                        } catch (Exception e) {
                            // Failures inside a progress update are reported to the caller but not
                            // logged, since logError is false.
                            returnErrorCallback(callback, new BleLockActionResult.BleLockException(ProgressErrorType.UNHANDLED_EXCEPTION.getNumVal(), "exception in chaynsCall progress update: " + e.getMessage()), moduleTypeToSend, lockId, lockName, false);
                        }
                    });
                }

                @Override
                public void onError(BleLockActionResult.BleLockException exception) {
                    // An auth failure passes the handler's own exception through unchanged; no
                    // module type is known yet, so the log entry has a null module.
                    returnErrorCallback(callback, exception, null, lockId, lockName);
                }
            });
        } catch (Exception e) {
            // Catches exceptions thrown while this method runs, including the bundle construction,
            // and reports them as UNHANDLED_EXCEPTION.
            returnErrorCallback(callback, new BleLockActionResult.BleLockException(ProgressErrorType.UNHANDLED_EXCEPTION.getNumVal(), "exception in chaynsCall: " + e.getMessage()), null, lockId, lockName);
        }
    }

    /**
     * Used on the device type in the auth response; codes 0, 1 and 2 all map to Omni, and any
     * unknown code returns null.
     */
    public static ModuleType getModuleTypeByDeviceType(int deviceType) {
        switch (deviceType) {
            case DEVICE_TYPE__OMNI_CABINET_LOCK:
            case DEVICE_TYPE__OMNI_BICYCLE_CABLE_LOCK:
            case DEVICE_TYPE__OMNI_BICYCLE_FRAME_LOCK:
                return ModuleType.Omni;
            case DEVICE_TYPE__PSLOCK:
                return ModuleType.PsLock;
            case DEVICE_TYPE__VIANS_LOCK:
                return ModuleType.ViansLock;
            default:
                return null;
        }
    }

    /**
     * Uses its own numbering, so 1 means PsLock here while device type 1 means an Omni lock.
     */
    private ModuleType getModuleTypeByMultiSearchType(int multiSearchType) {
        switch (multiSearchType) {
            case MULTI_SEARCH_TYPE__OMNI:
                return ModuleType.Omni;
            case MULTI_SEARCH_TYPE__PSLOCK:
                return ModuleType.PsLock;
            case MULTI_SEARCH_TYPE__VIANS_LOCK:
                return ModuleType.ViansLock;
            default:
                return null;
        }
    }

    /**
     * A null module, which comes from an unknown type code, is not a lock module.
     */
    private boolean isBleLockModule(ModuleType moduleType) {
        if (moduleType == null) return false;
        return moduleType == ModuleType.PsLock || moduleType == ModuleType.Omni || moduleType == ModuleType.ViansLock;
    }


    /**
     * Logs by default; only the progress-update error path passes false.
     */
    public void returnErrorCallback(Callback<BleLockActionResult> callback, BleLockActionResult.BleLockException exception, ModuleType moduleType, String lockId, String lockName) {
        returnErrorCallback(callback, exception, moduleType, lockId, lockName, true);
    }

    /**
     * The ERROR result has null lock data and a null connection flag. The callback runs before the
     * log, so a callback that throws skips the log entry. The logged error type falls back to
     * UNHANDLED_EXCEPTION when the exception or its type is null.
     */
    public void returnErrorCallback(Callback<BleLockActionResult> callback, BleLockActionResult.BleLockException exception, ModuleType moduleType, String lockId, String lockName, boolean logError) {
        callback.callback(new BleLockActionResult(null, null, BleLockActionResult.ProgressType.ERROR, exception));
        if (logError) {
            ChaynsBleDevicesFactory.logBleProgressResult(ProgressType.ON_COMMAND_ERROR.getNumVal(), moduleType, lockId, lockName, exception != null && exception.getExceptionType() != null ? exception.getExceptionType() : ProgressErrorType.UNHANDLED_EXCEPTION.getNumVal(), null, null);
        }
    }


    /**
     * Picks one of two fixed prefixes by the flag; no other input changes the result.
     */
    public static String getRemoteLockBackendUrlPrefix(boolean useQa) {
        return useQa
            ? "https://qa.lockbackend.example/RemoteLockBackend/v1.0/lock"
            : "https://api.lockbackend.example/RemoteLockBackend/v1.0/lock";
    }


    /**
     * length() <= 0 is the same test as isEmpty(), since a length is never negative.
     */
    private static boolean isNullOrEmpty(String str) {
        return str == null || str.length() <= 0;
    }


    /**
     * Only lockId and lockName vary between calls; the web token is read from the login manager
     * each time a booking is built.
     */
    private DeviceBooking getBleLockModuleBooking(String lockId, String lockName) {
        return new DeviceBooking(
            "1",
            lockId,
            lockName,
            LoginManager.Companion.getInstance().getWebToken(),
            1L,
            2L
        );
    }

    /**
     * The returned order is the order in which each module helper adds its actions. A null result
     * for any other module, or an empty array, makes the caller report "no valid action".
     */
    private DeviceAction[] getDeviceActions(
            String unlockKey,
            String newUnlockKey,
            String authKey,
            Boolean unlock,
            Boolean disconnect,
            Boolean multiDeviceSearch,
            ModuleType moduleType,
            Boolean autoUnlockOnLowBattery,
            boolean getStatus,
            Boolean getCardList,
            Boolean startCardPairing,
            BleLockActionCallV2.UpdateCard updateCard,
            Integer deleteCardIndex,
            Boolean deleteAllCards,
            Boolean getOpenLockHistory) {
        // The flag arrives boxed from a primitive boolean, so it is never null here, and no
        // module-specific action is added during a multi-device search.
        if (multiDeviceSearch) {
            // a multi device search only runs a scan (action type 0)
            return new DeviceAction[]{new DeviceAction(0, (String) null)};
        }

        List<DeviceAction> actions = null;
        if (moduleType == ModuleType.PsLock) {
            actions = getPsLockModuleActions(unlockKey, newUnlockKey, unlock, disconnect);
        } else if (moduleType == ModuleType.Omni) {
            actions = getOmniLockModuleActions(unlockKey, newUnlockKey, unlock, disconnect, autoUnlockOnLowBattery, getStatus);
        } else if (moduleType == ModuleType.ViansLock) {
            actions = getViansLockModuleActions(unlockKey, authKey, newUnlockKey, unlock, disconnect, getCardList, startCardPairing, updateCard, deleteCardIndex, deleteAllCards, getOpenLockHistory);
        }
        if (actions != null) {
            return actions.toArray(new DeviceAction[0]);
        }
        return null;
    }

    /**
     * The unlock flag picks the second value of action 300: true gives (300, 0, key) and false
     * gives (300, 1, key). The action is added only when an unlock key exists.
     */
    private List<DeviceAction> getPsLockModuleActions(String unlockKey, String newUnlockKey, Boolean unlock, Boolean disconnect) {
        List<DeviceAction> actions = new ArrayList<>();
        if (unlockKey != null && unlock != null) {
            actions.add(new DeviceAction(300, (unlock ? 0 : 1), unlockKey));
        }
        if (disconnect != null && disconnect) {
            // action type 2: disconnect
            actions.add(new DeviceAction(2, 1));
        }
        return actions;
    }

    /**
     * Actions follow a fixed order: key, low-battery setting, unlock, new key, status, disconnect.
     * A null autoUnlockOnLowBattery leaves that setting out, true sends 1 and false sends 0.
     * Disconnect is always last, which the snapshot logic in the progress lambda relies on.
     */
    private List<DeviceAction> getOmniLockModuleActions(String unlockKey, String newUnlockKey, Boolean unlock, Boolean disconnect, Boolean autoUnlockOnLowBattery, boolean getStatus) {
        List<DeviceAction> actions = new ArrayList<>();
        if (unlockKey != null) {
            actions.add(new DeviceAction(301, unlockKey));
        }
        if (autoUnlockOnLowBattery != null) {
            actions.add(new DeviceAction(305, (autoUnlockOnLowBattery ? 1 : 0)));
        }
        if (unlock != null && unlock) {
            actions.add(new DeviceAction(300, 0));
        }
        if (newUnlockKey != null) {
            actions.add(new DeviceAction(302, newUnlockKey));
        }
        if (getStatus) {
            actions.add(new DeviceAction(200, -1));
        }
        if (disconnect != null && disconnect) {
            actions.add(new DeviceAction(2, 1));
        }
        return actions;
    }

    /**
     * Builds the ViansLock sequence in a fixed order: the two keys first, then unlock and the card
     * operations, then the key change, and disconnect last.
     */
    private List<DeviceAction> getViansLockModuleActions(String unlockKey, String authKey, String newUnlockKey, Boolean shouldUnlock, Boolean disconnect, Boolean getCardList, Boolean startCardPairing, BleLockActionCallV2.UpdateCard updateCard, Integer deleteCardIndex, Boolean deleteAllCards, Boolean getOpenLockHistory) {
        List<DeviceAction> actions = new ArrayList<>();
        if (unlockKey != null) {
            actions.add(new DeviceAction(300, unlockKey));
        }
        if (authKey != null) {
            actions.add(new DeviceAction(301, authKey));
        }
        if (shouldUnlock != null && shouldUnlock) {
            actions.add(new DeviceAction(100, 0));
        }
        if (getCardList != null && getCardList) {
            actions.add(new DeviceAction(200, -1));
        }
        if (startCardPairing != null && startCardPairing) {
            actions.add(new DeviceAction(307, 1));
        }
        if (updateCard != null) {
            actions.add(new DeviceAction(309, updateCard.getIndex(), updateCard.getName()));
        }
        if (deleteCardIndex != null) {
            actions.add(new DeviceAction(310, deleteCardIndex));
        }
        if (deleteAllCards != null && deleteAllCards) {
            actions.add(new DeviceAction(308, 1));
        }
        if (getOpenLockHistory != null && getOpenLockHistory) {
            // no action is added for the lock history
        }
        // A new unlock key always adds two actions in this order: 302 with the key, then 305 with
        // value 1.
        if (newUnlockKey != null) {
            actions.add(new DeviceAction(302, newUnlockKey));
            actions.add(new DeviceAction(305, 1));
        }
        if (disconnect != null && disconnect) {
            actions.add(new DeviceAction(2, 1));
        }
        return actions;
    }


    /**
     * Name and MAC are always copied first, but the result is null whenever the module-specific
     * data is null or the module is not one of the three handled here. The data object is cast to
     * the type that matches moduleType.
     */
    public static BleLockInfos parseDeviceData(ModuleType moduleType, Device device) {
        if (device == null) return null;

        BleLockInfos bleLockInfos = new BleLockInfos();
        bleLockInfos.setLockName(device.getName());
        bleLockInfos.setLockId(device.getMac());
        if (moduleType == ModuleType.PsLock) {
            PsLockData psLockData = (PsLockData) device.getData();
            if (psLockData != null) {
                bleLockInfos.setUnlocked(psLockData.isUnlocked());
                bleLockInfos.setBatVal(psLockData.getBatVal());
                bleLockInfos.setUnlockDuration(psLockData.getUnlockDuration());
                // A null door state leaves thingLocked unset; an open door (true) gives
                // thingLocked false.
                if (psLockData.isDoorOpened() != null) {
                    bleLockInfos.setThingLocked(!psLockData.isDoorOpened());
                }
            } else {
                return null;
            }
        } else if (moduleType == ModuleType.Omni) {
            OmniData omniData = (OmniData) device.getData();
            if (omniData != null) {
                bleLockInfos.setAuthOk(omniData.isAuthOk());
                bleLockInfos.setUnlocked(omniData.isUnlocked());
                bleLockInfos.setBatVal(omniData.getBatVal());
                bleLockInfos.setBatVoltage(omniData.getBatVoltage());
                bleLockInfos.setVendorLockType(omniData.getDeviceType());
                // The error code is copied only when present and is cast to int.
                if (omniData.getErrorCode() != null) {
                    bleLockInfos.setErrorCode((int) omniData.getErrorCode());
                }
                bleLockInfos.setAutoUnlockOnLowBattery(omniData.getAutoUnlockOnLowBattery());

                bleLockInfos.setFirmwareVersion(omniData.getVersion());
                bleLockInfos.setRevision(omniData.getRevision());
                bleLockInfos.setUnlockModeBleOnly(omniData.getUnlockModeBleOnly());
                bleLockInfos.setAntiTheftModeAuto(omniData.getAntiTheftModeAuto());
            } else {
                return null;
            }
        } else if (moduleType == ModuleType.ViansLock) {
            ViansLockData viansLockData = (ViansLockData) device.getData();
            if (viansLockData != null) {
                if (viansLockData.getBatVal() != null) {
                    // Adding 0 unboxes the value to an int, and the cast narrows it back to a
                    // byte, keeping its low eight bits.
                    bleLockInfos.setBatVal((byte) (viansLockData.getBatVal() + 0));
                }
                bleLockInfos.setPairingMode(viansLockData.getPairingMode());
                bleLockInfos.setErrorCode(viansLockData.getVendorErrorCode());

                // A null card list leaves the card list unset, while an empty list sets an empty
                // list; each card is copied in the same order with its index, number, name and
                // state.
                if (viansLockData.getCardList() != null) {
                    List<RfidCard> cardList = viansLockData.getCardList();
                    List<BleLockActionCall.RfidCardInfo> rfidCardInfoList = new ArrayList<>();
                    for (int i = 0; i < cardList.size(); i++) {
                        RfidCard rfidCard = cardList.get(i);
                        rfidCardInfoList.add(new BleLockActionCall.RfidCardInfo(rfidCard.getIndex(), rfidCard.getCardNo(), rfidCard.getName(), rfidCard.getState()));
                    }
                    bleLockInfos.setCardList(rfidCardInfoList);
                }
            } else {
                return null;
            }
        } else {
            return null;
        }
        return bleLockInfos;
    }

}
