/*
 * Controls Omni BLE locks on top of the generic device control module: cabinets (device type 0)
 * and bike locks (device type 1). getInstance keeps one shared module. It receives progress,
 * connection and characteristic callbacks from the base class, and its handlers share
 * currentCmdBundle, which holds the running command, the device's OmniData and the default auth
 * action. After connecting, a cabinet is authenticated at once with a verifying-key write. A bike
 * lock waits for its first state packet to choose how to authenticate. Once the connection is
 * ready, executeCurrentAction writes one BLE command per action step, and onCharacteristicChanged
 * decodes replies, updates OmniData and decides when to switch to the next action.
 */
package com.renrivo.labs.omnilibrary;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.ParcelUuid;

import com.renrivo.labs.deviceControlLibrary.Device;
import com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.BleDevice;
import com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.interfaces.CharacteristicActionCallback;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceAction;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceCommand;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceCommandBundle;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceCommandSettings;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceData;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.Exception.DeviceException;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.ProgressErrorType;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.ProgressType;
import com.renrivo.labs.deviceControlLibrary.DeviceControlApp;
import com.renrivo.labs.deviceControlLibrary.DeviceControlModule;
import com.renrivo.labs.deviceControlLibrary.DeviceProgress;
import com.renrivo.labs.deviceControlLibrary.ModuleType;
import com.renrivo.labs.deviceControlLibrary.Util.BaseUtil;
import com.renrivo.labs.deviceControlLibrary.Util.LogUtil;
import com.renrivo.labs.omnilibrary.OmniCmd.Enum.OmniActionType;
import com.renrivo.labs.omnilibrary.OmniCmd.OmniBleWriteCommand;
import com.renrivo.labs.omnilibrary.OmniCmd.ReadCommand.BikeLockReadCommand;
import com.renrivo.labs.omnilibrary.OmniCmd.ReadCommand.CabinetBleReadCommand;
import com.renrivo.labs.omnilibrary.OmniCmd.ReadCommand.OmniBleReadCommand;
import com.renrivo.labs.omnilibrary.OmniState.OmniData;
import com.renrivo.labs.omnilibrary.Util.OmniBikeLockUtil;
import com.renrivo.labs.omnilibrary.Util.OmniCabinetUtil;
import com.renrivo.labs.omnilibrary.Util.OmniUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class OmniModule extends DeviceControlModule {
    private static final String TAG = BaseUtil.createTag(OmniModule.class);

    /**
     * Set on the first getInstance call and returned unchanged after that.
     */
    private static OmniModule omniModule = null;

    /**
     * Synchronized so that concurrent first calls build only one module; arguments passed on later
     * calls are ignored because the stored instance is returned as is.
     */
    public static synchronized OmniModule getInstance(final DeviceControlApp deviceControlApp, final OmniAppSettings omniAppSettingsNew, final DeviceCommandSettings defaultCommandSettings) {
        if (omniModule == null) {
            omniModule = new OmniModule(deviceControlApp, omniAppSettingsNew, defaultCommandSettings);
        }
        return omniModule;
    }


    public OmniModule(final DeviceControlApp deviceControlApp, final OmniAppSettings omniAppSettings, final DeviceCommandSettings defaultCommandSettings) {
        super(ModuleType.Omni, deviceControlApp, omniAppSettings, defaultCommandSettings);
        // Runs OmniUtil's Gson adapter registration each time a module is constructed.
        OmniUtil.registerGsonTypeAdapters();
        LogUtil.d(TAG, "OmniModule initialized");
    }

    public OmniAppSettings getOmniAppSettings() {
        // The cast holds because the constructor only accepts OmniAppSettings for the base
        // settings field.
        return (OmniAppSettings) deviceAppSettings;
    }

    // ********* - System

    @Override
    public void destroy() {
        // Nothing Omni-specific to release here; cleanup is left to the base module.
        super.destroy();
    }


    // *********** - DEVICE CONTROL

    /**
     * handle additional actions for the different progress types
     */
    @Override
    public void onProgressChanged(final ProgressType progressType, final DeviceException error) {

        // Only ON_DEVICE_FOUND gets extra handling; every other progress type falls through to the
        // empty default.
        switch (progressType) {

            case ON_DEVICE_FOUND:
                // For a single-device search, the bundle's device is filled from its scan record,
                // scan record object and MAC; multi-device searches skip this update.
                if (!currentCmdBundle.getCommand().isMultipleDeviceSearch()) {
                    // update data from the scan record
                    final Device device = currentCmdBundle.getDevice();
                    device.getData().updateByScanRecord(device.getScanRecord(), device.getScanRecordObj(), device.getMac());
                }
                break;

            default:
                break;

        }

    }

    /**
     * Empty: Omni adds no handling when a command finishes.
     */
    @Override
    protected void onCommandFinished(final DeviceCommand finishedCommand, final DeviceProgress deviceProgress, final DeviceException error) {

    }

    /**
     * Empty: scan results need no Omni-specific handling.
     */
    @Override
    public void onAddedScanResult(Device device) {

    }

    /**
     * Empty: no Omni-specific work before the next command runs.
     */
    @Override
    public void onExecuteNextCommand(DeviceCommandBundle deviceCommandBundle, boolean commandIsFirstOfQueue) {

    }

    @Override
    public void onConnectionStateChanged(final DeviceProgress deviceProgress) {

        final ProgressType progressType = deviceProgress.getProgressType();

        // The Omni-specific handling runs first, and the event is always handed to the base class
        // at the end of the method.
        switch (progressType) {

            case ON_CONNECTED:
                try {
                    // reset auth action finished
                    currentCmdBundle.getDefaultAuthAction().resetFinished();

                    // The device type comes from the stored OmniData. When it is null, no auth is
                    // sent here.
                    final Byte deviceType = ((OmniData) currentCmdBundle.getDevice().getData()).getDeviceType();

                    // Only type 0 is authenticated immediately. Bike locks (type 1) are handled in
                    // handleBikeLockReceivedData, once a state packet shows whether a local key
                    // exists.
                    if (deviceType != null && deviceType == 0x00) {
                        // cabinet is always authenticated by sending its pin
                        sendAuthCommandToLock(deviceType, false);

                    } // bike lock auth will be handled, when lock states are received
                } catch (final DeviceException error) {
                    // An auth failure ends the whole command with the error instead of leaving the
                    // connection waiting.
                    currentCmdBundle.finishProgress(error);

                } catch (final Exception ex) {
                    currentCmdBundle.finishProgress(new DeviceException(ProgressErrorType.UNHANDLED_EXCEPTION, ex));
                }

                break;

            case ON_DISCONNECTED:
                // reset random number
                OmniBikeLockUtil.resetRandomNumber();
                // Clears the per-connection state kept by both lock utilities, so the next
                // connection starts fresh.
                OmniCabinetUtil.resetComKey();

                // if disconnect is not the last action, wait a bit
                final int curActionIndex = currentCmdBundle.getCommand().getCurrentActionIndex();
                // Compares the current index with the last type-301 action. Example: current 2 and
                // last 301 at 4 means the 3 s pause runs; a last index of 2 or less continues at
                // once.
                final int lastDisconnectIndex = currentCmdBundle.getCommand().getLastActionIndexOfType(301);

                if (lastDisconnectIndex > curActionIndex) {
                    LogUtil.d(TAG, "disconnect is not last action, wait a bit before connecting again...");
                    try {
                        // Blocks the callback thread for 3000 ms; an interrupt only prints the
                        // stack trace, and execution goes on.
                        Thread.sleep(3000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    LogUtil.d(TAG, "disconnect is last action, DON'T delay execution.");
                }

                break;
        }

        // Base handling runs for every progress type, including after an auth failure above.
        super.onConnectionStateChanged(deviceProgress);

    }


    @Override
    public List<Integer> getDefaultOnlineAuthorizationActions() {
        // Builds a new mutable list on each call, holding action types 300 and 302, so callers may
        // change it freely.
        return new ArrayList<>(Arrays.asList(
                300,
                302
        ));
    }


    // ******* - OMNI
    private void sendAuthCommandToLock(final byte deviceType, final boolean setInitialKey) throws DeviceException {
        // activate response timeout
        currentCmdBundle.activateResponseHandler(currentCmdBundle.getCommand().getSettings().getActionTimeoutMs());

        // reset auth action finished
        currentCmdBundle.getDefaultAuthAction().resetFinished();

        // The password is the string value of the command's last type-301 action. A missing action
        // throws AUTH_PW_MISSING, which callers turn into finishProgress. The response timeout is
        // already armed at this point.
        final String blePw = getCurrentBleAuthPw();

        // A type-301 action whose string value is null ends the command here, without writing
        // anything.
        if (blePw == null) {
            currentCmdBundle.finishProgress(new DeviceException(ProgressErrorType.AUTH_PW_MISSING));
            return;
        }

        // verifying key write command
        final OmniBleWriteCommand writeCommand = OmniBleWriteCommand.getVerifyingKeyCommand(blePw, deviceType, setInitialKey);

        // execute action
        if (executeAction(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE,
                currentCmdBundle.getBleDevice(),
                writeCommand,
                new CharacteristicActionCallback() {

                    @Override
                    public void onCharacteristicAction(final int type, final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
                        try {
                            // action completed, check if finished completely
                            currentCmdBundle.getDefaultAuthAction().setActionExecuteCallbackReceived(true);

                            // The auth action counts as finished only when both the write callback
                            // and the lock's reply have arrived. Whichever arrives second marks
                            // the connection ready, either here or in the read handlers.
                            if (currentCmdBundle.getDefaultAuthAction().isCompletelyFinished()) {
                                // handle auth command received data -> check for valid auth and set connection ready
                                final OmniData omniData = (OmniData) currentCmdBundle.getDevice().getData();

                                // If the reply arrived but auth was not accepted, nothing more
                                // happens here; the read handlers report the failure.
                                if (!omniData.isAuthOk()) {
                                    LogUtil.w(TAG, "omni auth not ok");
                                    return;
                                }

                                // Wraps the callback's gatt in a new BleDevice for the base
                                // class's ready notification.
                                onBleConnectionUpdate(ProgressType.ON_CONNECTION_READY, new BleDevice(gatt));

                            } else {
                                LogUtil.d(TAG, "Omni, write verifying auth command OK, waiting for response from lock");
                            }

                        } catch (final Exception ex) {
                            currentCmdBundle.finishProgress(new DeviceException(ProgressErrorType.UNHANDLED_EXCEPTION, ex));
                        }
                    }

                })) {
            // Marked executed only when executeAction returns true. handleBikeLockReceivedData
            // uses this flag so it does not send auth twice, and so it can treat a later failed
            // key check as a wrong password.
            currentCmdBundle.getDefaultAuthAction().setIsExecuted();
        }

    }

    @Override
    public boolean isSupportedActionType(Integer actionType) {
        // OmniActionType decides support from the raw action type number.
        return new OmniActionType(actionType).isSupported();
    }

    @Override
    public DeviceData getEmptyDeviceData() {
        // Every device starts with an empty OmniData; the OmniData casts throughout this class
        // rely on that.
        return new OmniData();
    }

    @Override
    public boolean verifyDeviceFound(final BleDevice bleDevice) {
        // A device counts as found only when OmniUtil returns a non-null result for its scan
        // record and address.
        return OmniUtil.isOmniLock(bleDevice.getScanRecord(), bleDevice.getAddress()) != null;
    }

    @Override
    public List<Integer> getNecessaryBleCommandIds(final DeviceAction deviceAction) {
        final OmniActionType omniActionType = new OmniActionType(deviceAction.getType());
        final OmniData omniData = (OmniData) currentCmdBundle.getDevice().getData();
        final Byte deviceType = omniData.getDeviceType();

        // With no known device type, no BLE commands can be chosen, so an empty list is returned.
        if (deviceType == null) {
            return new ArrayList<>();
        }

        return omniActionType.getNecessaryBleCommandIds(deviceAction, deviceType);
    }


    @Override
    public void onCharacteristicChanged(final BleDevice bleDevice, final BluetoothGattCharacteristic characteristic, final byte[] encryptedData) {
        try {
            // The lock type is taken from the notifying characteristic, not from the stored
            // OmniData: 0 is a cabinet, 1 a bike lock.
            final byte lockType = OmniUtil.getLockType(characteristic);

            // create data object for received data
            @SuppressWarnings("UnnecessaryLocalVariable") final ParcelUuid uuid = ParcelUuid.fromString(characteristic.getUuid().toString());

            OmniBleReadCommand omniBleReadCommand = null;

            // Any other lock type builds no read command, and the packet is dropped at the null
            // check below.
            if (lockType == 0) {
                // cabinet
                omniBleReadCommand = new CabinetBleReadCommand(uuid, encryptedData);

            } else if (lockType == 1) {
                // bike lock
                omniBleReadCommand = new BikeLockReadCommand(lockType, uuid, encryptedData);
            }

            if (omniBleReadCommand == null) {
                return;
            }

            LogUtil.d(TAG, "read data", LogUtil.createLogData("(hex): \ne: " + BaseUtil.byteArrayToHex(omniBleReadCommand.getEncryptedData()) + "\nd: " + BaseUtil.byteArrayToHex(omniBleReadCommand.getDecryptedData())));

            // update data with received data
            if (currentCmdBundle.getDevice().getData().update(omniBleReadCommand)) {
                // Listeners get ON_DATA_CHANGED only when update reports a change. The update
                // happens before the type handlers, so they read the new OmniData values.
                super.onDataChanged(currentCmdBundle.getCurrentProgress(ProgressType.ON_DATA_CHANGED, null));
            }

            // Only types 0 and 1 get past the null check, so the else branch is the bike lock and
            // both casts match the objects built above.
            if (lockType == 0) {
                handleCabinetReceivedData(bleDevice, (CabinetBleReadCommand) omniBleReadCommand);
            } else {
                handleBikeLockReceivedData(bleDevice, (BikeLockReadCommand) omniBleReadCommand);
            }

        } catch (final DeviceException error) {
            // Any failure while parsing or handling a packet ends the running command with that
            // error.
            currentCmdBundle.finishProgress(error);
        } catch (final Exception ex) {
            currentCmdBundle.finishProgress(new DeviceException(ProgressErrorType.UNHANDLED_EXCEPTION, "unhandled exception in onCharacteristicChanged", ex));
        }
    }

    private void handleCabinetReceivedData(final BleDevice bleDevice, final CabinetBleReadCommand cabinetBleReadCommand) throws DeviceException {
        final OmniData omniData = (OmniData) currentCmdBundle.getDevice().getData();

        // Checks run in a fixed order: error packet first, then the verifying-key reply, then
        // replies that must match the current action.
        if (cabinetBleReadCommand.isErrorCommand()) {
            // An error is reported as an auth failure while auth has not succeeded yet, and as a
            // general BLE error after that. The error code from OmniData is added when it is set.
            if (!omniData.isAuthOk()) {
                currentCmdBundle.finishProgress(new DeviceException(ProgressErrorType.BLE_AUTH_FAILED, "auth failed, errorCode: " + (omniData.getErrorCode() != null ? omniData.getErrorCode() : "")));
            } else {
                currentCmdBundle.finishProgress(new DeviceException(ProgressErrorType.BLE_ERROR, "errorCommandReceived failed, errorCode: " + (omniData.getErrorCode() != null ? omniData.getErrorCode() : "")));
            }

        } else if (cabinetBleReadCommand.isVerifingKeyCommand()) {

            // check for auth ok,
            currentCmdBundle.getDefaultAuthAction().setActionResponseReceived(true, false);

            // The reply is recorded even when auth failed, but only a positive auth clears the
            // timeout; a rejected key ends the command with INVALID_PASSWORD.
            if (omniData.isAuthOk()) {
                currentCmdBundle.clearResponseTimeout();

                // check if done
                if (currentCmdBundle.getDefaultAuthAction().isCompletelyFinished()) {
                    // Ready only if the write callback has also arrived; otherwise the callback in
                    // sendAuthCommandToLock completes it.
                    onBleConnectionUpdate(ProgressType.ON_CONNECTION_READY, bleDevice);
                }

            } else {
                currentCmdBundle.finishProgress(new DeviceException(ProgressErrorType.INVALID_PASSWORD, "invalid password provided"));
            }

        } else {
            // any other command
            final DeviceAction action = currentCmdBundle.getCommand().getCurrentAction();

            if (action != null) {
                // fits compares the reply's cmd with the action, using offset 0. A packet that
                // does not match is ignored, and the action keeps waiting for a matching one.
                if (!new OmniActionType(action.getType()).fits(action, cabinetBleReadCommand.getCmd(), 0)) {
                    // only use received command if it fits to the current action -> command and params must match!
                    return;
                }

                // curr action is ok, check if action was received and finished, so we can go ahead
                action.setActionResponseReceived(true, false);

                // These branches advance without waiting for the write callback; each one decides
                // whether the received data confirms the action.
                if (cabinetBleReadCommand.isOpeningInstructionCommand()) {
                    // wait until locking/unlocking is finished
                    if (omniData.isUnlocked() != null && omniData.isUnlocked()) { // TODO and locked on locking
                        // An opening instruction only advances once OmniData reports the cabinet
                        // as unlocked; a null or false state leaves the action waiting.
                        currentCmdBundle.switchToNextAction();
                    }

                } else if (cabinetBleReadCommand.isGetStatusCommand()) {
                    // A status reply by itself completes the action.
                    currentCmdBundle.switchToNextAction();

                } else if (cabinetBleReadCommand.isGetStatusCommand()) {
                    currentCmdBundle.switchToNextAction();

                } else if (cabinetBleReadCommand.isChangePasswordCommand()) {
                    // NEW_PASSWORD

                    final byte[] data = cabinetBleReadCommand.getData();

                    // The first data byte must be 0x01 for success; an empty payload or any other
                    // byte fails the command. Example: {0x01} advances, {0x00} fails.
                    if (data.length > 0 && data[0] == 0x01) {
                        currentCmdBundle.switchToNextAction();
                    } else {
                        currentCmdBundle.finishProgress(new DeviceException(ProgressErrorType.BLE_EXECUTE_ACTION_FAILED, "failed to set newPw"));
                    }

                } else if (cabinetBleReadCommand.isSetLowBatteryUnlockMode()) {
                    // SET_AUTO_UNLOCK_MODE_LOW_BATTERY
                    if (omniData.getAutoUnlockOnLowBattery() != null && omniData.getAutoUnlockOnLowBattery() == (action.getValue() == 1)) {
                        // The mode stored in OmniData must equal the requested one: action value 1
                        // asks for on, any other value for off. Example: value 1 with stored true
                        // advances, while a stored null fails.
                        currentCmdBundle.switchToNextAction();
                    } else {
                        currentCmdBundle.finishProgress(new DeviceException(ProgressErrorType.BLE_EXECUTE_ACTION_FAILED, "failed to set auto unlock mode low battery"));
                    }
                }
            }
        }
    }

    private void handleBikeLockReceivedData(final BleDevice bleDevice, final BikeLockReadCommand bikeLockReadCommand) throws DeviceException {

        // Before auth completes, packets drive authentication; after that, they confirm the
        // current action.
        if (!currentCmdBundle.getDefaultAuthAction().isCompletelyFinished()) {

            // Key-verify packets are ignored during auth, so only state packets choose the auth
            // path.
            if (bikeLockReadCommand.isKeyVerify()) {
                // key verify package received before auth is finished -> ignore it
                return;
            }

            // auth
            if (bikeLockReadCommand.isLocalKeyExists() && ((bikeLockReadCommand.isKeyVerifyPassedOk() || bikeLockReadCommand.isKeepKey()))) {
                // SECRET KEY EXISTS, we're authenticated
                currentCmdBundle.getDefaultAuthAction().setActionResponseReceived(true, false);
                // Stops the response timeout that sendAuthCommandToLock armed, if any.
                currentCmdBundle.clearResponseTimeout();

                // Ready only if the auth write callback has also arrived.
                if (currentCmdBundle.getDefaultAuthAction().isCompletelyFinished()) {
                    // ble connection ready
                    onBleConnectionUpdate(ProgressType.ON_CONNECTION_READY, bleDevice);

                } else {
                    // When no auth was ever sent and the lock already passed key verification, the
                    // write step is marked done by hand. The auth action then counts as finished,
                    // and the connection is ready without any write.
                    if (!currentCmdBundle.getDefaultAuthAction().isExecuted() && bikeLockReadCommand.isKeyVerifyPassedOk()) {
                        // no auth needed, and status sent -> we are connected
                        LogUtil.d(TAG, "key verfiy already passed, no auth action required, connection is ready");
                        currentCmdBundle.getDefaultAuthAction().setActionExecuteCallbackReceived(true);
                        onBleConnectionUpdate(ProgressType.ON_CONNECTION_READY, bleDevice);
                    }
                }


            } else if (!currentCmdBundle.getDefaultAuthAction().isExecuted()) {
                // NO SECRET KEY, auth by auth key
                sendAuthCommandToLock((byte) 1, !bikeLockReadCommand.isLocalKeyExists());

            } else {
                // Reached when the key check fails after auth was already sent. On the first
                // failure, while auth is not yet executed, auth is sent instead, setting an
                // initial key when the lock has none.
                currentCmdBundle.finishProgress(new DeviceException(ProgressErrorType.INVALID_PASSWORD, "invalid password provided"));
            }

        } else {
            // After auth, a packet that arrives while there is no current action is ignored.
            final DeviceAction currentAction = currentCmdBundle.getCommand().getCurrentAction();

            if (currentAction == null) {
                return;
            }

            // Type 200 advances on any packet. Type 300 advances only for value 0 once the lock
            // reports unlocked; other values never advance here. Unmatched packets leave the
            // action waiting.
            final int actionType = currentAction.getType();

            // check if completely finished
            if (actionType == 200) {
                // just check for data received -> always call switchToNext in this case
                currentCmdBundle.switchToNextAction();


            } else if (actionType == 300) {
                // check if action was processed successfully
                if (currentAction.getValue() == 0 && bikeLockReadCommand.isUnlocked()) {
                    // done, next action
                    currentCmdBundle.switchToNextAction();
                }

            } else if (actionType == 303) {
                // Type 303 compares the requested mode with the lock's: value 1 expects the
                // non-BLE-only mode, value 0 expects BLE-only. Example: value 0 with
                // isUnlockModeBleOnly true advances.
                final boolean unlockModeBleAutoCurrent = !bikeLockReadCommand.isUnlockModeBleOnly();

                if ((currentAction.getValue() == 0 && !unlockModeBleAutoCurrent)
                        || (currentAction.getValue() == 1 && unlockModeBleAutoCurrent)) {
                    currentCmdBundle.switchToNextAction();
                }

            } else if (actionType == 302) {
                // special:
                if (bikeLockReadCommand.isKeyVerify() && !bikeLockReadCommand.isLocalKeyExists()) {
                    // insert follow-up actions after the current action
                    final DeviceCommand curCommand = currentCmdBundle.getCommand();
                    // For type 302, a key-verify packet showing no local key inserts two actions
                    // after the current one: type 2 with value 1 at offset 1, and type 301
                    // carrying this action's string value at offset 2. The command then advances
                    // into them.
                    curCommand.insertAfterCurrentAction(new DeviceAction(2, 1), 1);
                    curCommand.insertAfterCurrentAction(new DeviceAction(301, currentAction.getStringValue()), 2);

                    currentCmdBundle.switchToNextAction();
                }

            } else if (actionType == 304) {
                // Type 304 advances when the lock's anti-theft mode matches the request: value 1
                // expects auto, value 0 expects not auto.
                final boolean antiTheftModeAutoUnlock = bikeLockReadCommand.isAntiTheftModeAuto();

                if (currentAction.getValue() == 1 && antiTheftModeAutoUnlock) {
                    currentCmdBundle.switchToNextAction();
                } else if (currentAction.getValue() == 0 && !antiTheftModeAutoUnlock) {
                    currentCmdBundle.switchToNextAction();
                }
            }
        }
    }

    /**
     * Scans through the base BLE handler with the command's settings and OmniUtil's filter list.
     */
    @Override
    public void startBleScan(final DeviceCommand deviceCommand) {
        // start native ble scan
        bleHandler.startScan(deviceCommand.getSettings(), OmniUtil.bleFilterList);
    }

    @Override
    public void executeCurrentAction(final DeviceAction deviceAction) throws DeviceException {
        final DeviceCommand command = currentCmdBundle.getCommand();
        final OmniActionType actionType = new OmniActionType(deviceAction.getType());
        // A negative id means no BLE command applies to this step, so the action is skipped
        // without writing.
        final int currentBleCommandId = deviceAction.getCurrentBleCommandId(this);

        if (currentBleCommandId < 0) {
            currentCmdBundle.switchToNextAction();
            return;
        }

        // SEND BLE COMMAND
        final OmniData omniData = (OmniData) currentCmdBundle.getDevice().getData();
        final Byte lockType = omniData.getDeviceType();

        // The password is passed only for bike locks (type 1); cabinets get null.
        // getCurrentBleAuthPw may throw AUTH_PW_MISSING to the caller.
        final OmniBleWriteCommand writeCommand = OmniBleWriteCommand.getWriteCommand(lockType, deviceAction, lockType != null && lockType == 1 ? getCurrentBleAuthPw() : null, currentBleCommandId);

        // A null write command means nothing is sent, and the action is skipped.
        if (writeCommand == null) {
            currentCmdBundle.switchToNextAction();
            return;
        }

        // reset action fields
        deviceAction.resetFinished();

        // Whether the lock will reply. Without a reply, the action finishes on the write callback
        // alone.
        boolean responseExpected = actionType.responseExpected(deviceAction, currentBleCommandId);

        // check if getState is necessary before executing unlock
        if (lockType == 0 && deviceAction.getType() == 300 && (int) deviceAction.getValue() == 0) {
            // A cabinet unlock (type 300, value 0) needs a status request before it. If no
            // type-200 action comes earlier in the command, one with value -1 is inserted before
            // the current action and run first. After it advances, the unlock runs again and finds
            // the status action before it.
            if (!getStateWasExecutedBefore()) {
                if (!getStateWasExecutedBefore()) {
                    // check if getStatus was already executed before
                    LogUtil.d(TAG, "add GET_STATUS before unlocking");
                    command.insertBeforeCurrentAction(new DeviceAction(200, Integer.valueOf(-1)));

                    // execute the inserted getStatus action
                    currentCmdBundle.executeCurrentAction();
                    return;

                } else {
                    LogUtil.d(TAG, "DON'T add GET_STATUS, status already requested before");
                }
            }

            if (currentDeviceIsUnlocked()) {
                LogUtil.d(TAG, "lock is already unlocked, no response is required!");
                // if the device is already unlocked, no response is sent from the lock -> so no response is required to be received
                responseExpected = false;
            }
        }

        // execute response timeout
        if (responseExpected) {
            final int timeout = command.getSettings().getActionTimeoutMs();
            // The timeout is armed before the write. Otherwise the response half is marked done at
            // once, so the write callback alone completes the action.
            currentCmdBundle.activateResponseHandler(timeout);

        } else {
            // no response expected -> mark response as received
            deviceAction.setActionResponseReceived(true, false);
        }

        LogUtil.d(TAG, "UNLOCK state: " + ((OmniData) currentCmdBundle.getDevice().getData()).isUnlocked());

        // execute write command to lock with callback
        executeAction(
                BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE,
                currentCmdBundle.getBleDevice(),
                writeCommand,

                new CharacteristicActionCallback() {
                    @Override
                    public void onCharacteristicAction(final int type, final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
                        try {
                            // ON_ACTION_SENT is reported once per action, on the write of its
                            // first BLE command (index 0).
                            if (deviceAction.getCurrentBleCommandIndex() == 0) {
                                // message sent
                                currentCmdBundle.progressCallback(ProgressType.ON_ACTION_SENT, null);
                            }

                            // If the reply arrived before this callback, or none is expected, the
                            // action is complete and the next one starts; otherwise the read
                            // handler advances it later.
                            deviceAction.setActionExecuteCallbackReceived(true);

                            // current action is already finished
                            if (deviceAction.isCompletelyFinished()) {
                                // go ahead
                                LogUtil.d(TAG, "onCharacteristicAction, action isCompletelyFinished, switch to next action");
                                currentCmdBundle.switchToNextAction();
                            } else {
                                LogUtil.d(TAG, "onCharacteristicAction received, but action not completely finished yet");
                            }

                        } catch (DeviceException deviceException) {
                            currentCmdBundle.finishProgress(deviceException);

                        } catch (final Exception ex) {
                            currentCmdBundle.finishProgress(new DeviceException(ProgressErrorType.UNHANDLED_EXCEPTION, ex));
                        }
                    }
                });
    }

    /**
     * A null state or a failing lookup counts as not unlocked, so the caller keeps expecting a
     * reply.
     */
    private boolean currentDeviceIsUnlocked() {
        try {
            final Boolean isUnlocked = ((OmniData) currentCmdBundle.getDevice().getData()).isUnlocked();
            return isUnlocked != null && isUnlocked;
        } catch (Exception e) {
            LogUtil.w(TAG, "check currentDeviceIsUnlocked failed");
            return false;
        }
    }

    private String getCurrentBleAuthPw() throws DeviceException {
        // Takes the last type-301 action in the command, so a later one overrides earlier ones;
        // with none at all, it throws AUTH_PW_MISSING.
        final DeviceAction blePwAction = currentCmdBundle.getCommand().getLastActionOfType(301);

        if (blePwAction == null) {
            throw new DeviceException(ProgressErrorType.AUTH_PW_MISSING);
        }

        return blePwAction.getStringValue();
    }

    /**
     * Logs and writes the command's encrypted bytes to the device's default write characteristic,
     * using the command's action timeout. It returns the BLE handler's result, which
     * sendAuthCommandToLock uses to mark auth as executed.
     */
    private boolean executeAction(
            final int writeType,
            final BleDevice bleDevice,
            final OmniBleWriteCommand writeCommand,
            final CharacteristicActionCallback characteristicActionCallback) throws DeviceException {

        LogUtil.d(TAG, "send data", LogUtil.createLogData("(hex): \ne: " + BaseUtil.byteArrayToHex(writeCommand.getEncryptedData()) + "\nd: " + BaseUtil.byteArrayToHex(writeCommand.getDecryptedData())));

        final BluetoothGattCharacteristic defaultCharacteristicToWrite = bleDevice.getDefaultCharacteristicToWrite();

        // Without a write characteristic nothing can be sent, so the caller gets a BLE_ERROR
        // exception.
        if (defaultCharacteristicToWrite == null) {
            throw new DeviceException(ProgressErrorType.BLE_ERROR, "no characteristic to write");
        }

        // execute action
        return bleHandler.executeAction(
                writeType,
                bleDevice,
                ParcelUuid.fromString(defaultCharacteristicToWrite.getUuid().toString()),
                (writeCommand.getEncryptedData()),
                currentCmdBundle.getCommand().getSettings().getActionTimeoutMs(),
                characteristicActionCallback
        );
    }

    private boolean getStateWasExecutedBefore() {
        final DeviceCommand command = currentCmdBundle.getCommand();
        // Returns true only when getActionIndex finds a type-200 action (a non-negative index)
        // that lies before the current action. Example: status at 1 and current 2 gives true;
        // status at 3 gives false.
        final int getStatusIndex = command.getActionIndex(200);

        if (getStatusIndex < 0) {
            return false;
        }

        final int curActionIndex = currentCmdBundle.getCommand().getCurrentActionIndex();

        LogUtil.d(TAG, "getStateWasExecutedBefore, getStatusIndex: " + getStatusIndex + ", curActionIndex: " + curActionIndex + ", was requested before --> " + (getStatusIndex < curActionIndex));

        //noinspection RedundantIfStatement
        if (getStatusIndex < curActionIndex) {
            return true;
        }

        return false;
    }


    // ************* - Util

    public static int getVersionCode() {
        // The version code and version name are separate literals, so a release must change both.
        return 27;
    }

    public static String getVersionName() {
        return "0.2.7";
    }

}
