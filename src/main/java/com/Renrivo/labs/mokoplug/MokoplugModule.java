package com.renrivo.labs.mokoplug;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.le.ScanRecord;
import android.os.Build;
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
import com.renrivo.labs.mokoplug.MokoPlugCmd.Enum.MokoplugActionType;
import com.renrivo.labs.mokoplug.MokoPlugCmd.MokoPlugReadCommand;
import com.renrivo.labs.mokoplug.MokoPlugCmd.MokoplugBleCommand;
import com.renrivo.labs.mokoplug.MokoPlugCmd.MokoplugBleWriteCommand;
import com.renrivo.labs.mokoplug.MokoPlugState.MokoPlugAdvertisingData;
import com.renrivo.labs.mokoplug.MokoPlugState.MokoplugData;

import java.util.ArrayList;
import java.util.List;

public class MokoplugModule extends DeviceControlModule {
    private static final String TAG = BaseUtil.createTag(MokoplugModule.class);

    private static MokoplugModule instance = null;

    /**
     * Constructor
     *
     * @param app              DeviceControlApp instance
     * @param appSettings
     * @param commandSettings
     */
    public MokoplugModule(DeviceControlApp app, MokoplugAppSettings appSettings, DeviceCommandSettings commandSettings) {
        super(ModuleType.MokoPlug, app, appSettings, commandSettings);
        MokoplugUtil.registerGsonTypeAdapters();
        LogUtil.d(TAG, "MokoplugModule initialized");
    }

    /**
     * Get singleton instance of the Bluetooth Module. Initialize one, if necessary.
     *
     * @param app
     * @param appSettings
     * @param commandSettings
     * @return Module instance
     */
    public static synchronized MokoplugModule getInstance(DeviceControlApp app, MokoplugAppSettings appSettings, DeviceCommandSettings commandSettings) {
        // Arguments of later calls are ignored once the instance exists.
        if (instance == null)
            instance = new MokoplugModule(app, appSettings, commandSettings);
        return instance;
    }

    /**
     * DestroyCommand Method
     */
    public void destroy() {
        super.destroy();
    }

    /**
     * ConnectionStateChange Method
     *
     * @param progress
     */
    @Override
    public void onConnectionStateChanged(DeviceProgress progress) {
        super.onConnectionStateChanged(progress);
        // Only CONNECTED adds work here. It reports readiness for the bundle's BLE device, not the
        // device in progress.
        switch (progress.getDevice().getConnectionState()) {
            case CONNECTED:
                onBleConnectionUpdate(ProgressType.ON_CONNECTION_READY, currentCmdBundle.getBleDevice());
                break;
        }
    }

    /**
     * VerifyScanResult Method. Return false, if scanResult is not valid.
     *
     * @param device     The reference of the remote Bluetooth device.
     * @param scanRecord Content of the advertisement record offered by the remote device.
     * @return
     */
    @Override
    public boolean verifyScanRecord(BluetoothDevice device, ScanRecord scanRecord, byte[] advData) {
        MokoPlugAdvertisingData deviceInfoAdvertisingData = MokoplugUtil.parseDeviceInfo(scanRecord);
        // Accepts a device only if its manufacturer data parses; advData is not used.
        return deviceInfoAdvertisingData != null;
    }

    /**
     * Returns the default online authorization actions, which is an empty list here.
     *
     * @return
     */
    @Override
    public List<Integer> getDefaultOnlineAuthorizationActions() {
        // No actions require online authorization for this module.
        return new ArrayList<Integer>();
    }

    /**
     * Verify if command type exist, or must be extended by custom states.
     *
     * @param type
     */
    @Override
    public boolean isSupportedActionType(Integer type) {
        return new MokoplugActionType(type).isSupported();
    }

    /**
     * Get new empty BluetoothDeviceData Object
     *
     * @returns new empty BluetoothDeviceData Object for BluetoothDevice State
     */
    @Override
    public DeviceData getEmptyDeviceData() {
        return new MokoplugData();
    }

    /**
     * This state change method is called on specific actions. See {@link ProgressType} for more information.
     *
     * @param progressType   See {@link ProgressType} for more information.
     * @param exception
     */
    @Override
    public void onProgressChanged(ProgressType progressType, DeviceException exception) {
        switch (progressType) {
            case ON_DEVICE_FOUND:
                // Only a single-device search updates the bundle's device data from its scan
                // record. Multi-device searches leave it untouched.
                if (!currentCmdBundle.getCommand().isMultipleDeviceSearch()) {
                    Device device = currentCmdBundle.getDevice();
                    device.getData().updateByScanRecord(device.getScanRecord(), device.getScanRecordObj(), device.getMac());
                }
                break;
            default:
                break;
        }
    }

    /**
     * Return list of all BleCommands in this action, those commands must be executed successfully before action is finished.
     *
     * @param currentAction DeviceAction where necessary commands must be returned for.
     * @return list of Ble command ids which are necessary for action completion
     */
    @Override
    public List<Integer> getNecessaryBleCommandIds(DeviceAction currentAction) {
        MokoplugActionType type = new MokoplugActionType(currentAction.getType());
        return type.getNecessaryBleCommandIds(currentAction, 0);
    }

    /**
     * Called, if characteristic change received.
     *
     * @param bleDevice      BluetoothGatt element.
     * @param characteristic BluetoothGattCharacteristic element.
     * @param dataReceived   Data, which was received.
     */
    @Override
    public void onCharacteristicChanged(BleDevice bleDevice, BluetoothGattCharacteristic characteristic, byte[] dataReceived) {
        try {
            // Empty notifications are dropped before any parsing.
            if (dataReceived.length <= 0) return;
            ParcelUuid characteristicUuid = ParcelUuid.fromString(characteristic.getUuid().toString());
            MokoPlugReadCommand bleReadCommand = new MokoPlugReadCommand(characteristicUuid, dataReceived);
            MokoplugData data = (MokoplugData) currentCmdBundle.getDevice().getData();
            // Data is updated from every notification, even when no action is running and the
            // method returns below.
            boolean dataValueWasUpdated = data.update(bleReadCommand);
            if (dataValueWasUpdated) {
                super.onDataChanged(currentCmdBundle.getCurrentProgress(ProgressType.ON_DATA_CHANGED, null));
            }

            DeviceAction currentAction = currentCmdBundle.getCommand().getCurrentAction();
            if (currentAction == null) return;
            MokoplugActionType type = new MokoplugActionType(currentAction.getType());

            // check if received byte is ok-byte.
            Boolean responseIsValid = MokoPlugReadCommand.okResponseReceived(currentAction.getRawBleCommand(), dataReceived);
            // A null result means this action has no ok reply to check. False aborts the command.
            // True marks the reply received.
            if(responseIsValid != null){
                if(!responseIsValid)throw new DeviceException(ProgressErrorType.EXPECTED_RESPONSE_COULD_NOT_BE_SET, "ok response not received");
                currentAction.setActionResponseReceived(true, false);
                LogUtil.v(TAG, "expected response was received!");
            }

            boolean dataResponseIsValid = data.expectedReadDataReceived(currentAction, type);
            // Missing read data is only logged and does not fail the action.
            if(!dataResponseIsValid){
                LogUtil.w(TAG, "expectedReadData not received!");
            }

            boolean dataSetIsValid = data.expectedDataWasSet(currentAction, type);
            if(dataSetIsValid){
                currentAction.setExpectedDataWasSet(true);
                LogUtil.v(TAG, "expected data was set!");
            }

            if(currentAction.isCompletelyFinished()){
                LogUtil.d(TAG, "MokoPlug, response received, action completely finished, switchToNextAction...");
                currentCmdBundle.switchToNextAction();
            }else{
                LogUtil.d(TAG, "MokoPlug, response received, but not totally finaihed yet.");
            }
        } catch (DeviceException e) {
            currentCmdBundle.finishProgress(e);
        } catch (Exception e) {
            currentCmdBundle.finishProgress(new DeviceException(ProgressErrorType.UNHANDLED_EXCEPTION, "unhandled exception in onCharacteristicChanged", e));
        }
    }

    /**
     * Start Bluetooth ble scan for given command.
     *
     * @param cmd DeviceCommand which select search settings.
     */
    @Override
    public void startBleScan(DeviceCommand cmd) {
        super.bleHandler.startScan(cmd.getSettings(), MokoplugUtil.serviceUuidDevice, false, MokoplugUtil.notifyCharacteristics);
    }

    /**
     * Override this method and return 'true', if device received should be added, else 'false'
     *
     * @param device
     * @return
     */
    @Override
    public boolean verifyDeviceFound(BleDevice device) {
        return true;
    }

    /**
     * Called before the next command is executed.
     *
     * @param currentCmdBundle The Device Command Bundle to execute.
     * @param isNewCommand   Determine, if this is a new command, which was created by user and added to commandQueue or is a retry attempt for an existing command.
     */
    @Override
    public void onExecuteNextCommand(DeviceCommandBundle currentCmdBundle, boolean isNewCommand) {
    }

    /**
     * Called, if current command was finished. In this case you can use command result state and show result to enduser.
     *
     * @param command   DeviceCommand which is finished now
     * @param progress  DeviceProgress element, which is finished now
     * @param exception DeviceException if appeared
     */
    @Override
    protected void onCommandFinished(DeviceCommand command, DeviceProgress progress, DeviceException exception) {
    }

    /**
     * Called when a new script is added to the list of scan results.
     *
     * @param device
     */
    @Override
    public void onAddedScanResult(Device device) {
    }

    /**
     * Writes the ble command of the current action to the device.
     */
    @Override
    public void executeCurrentAction(DeviceAction currentAction) throws DeviceException {
        DeviceCommand currentCommand = currentCmdBundle.getCommand();
        MokoplugActionType actionType = new MokoplugActionType(currentAction.getType());
        int currentBleCommandId = currentAction.getCurrentBleCommandId(this);
        // A negative id means the action has no BLE command left, so it is skipped.
        if (currentBleCommandId < 0) {
            currentCmdBundle.switchToNextAction();
            return;
        }

        MokoplugBleWriteCommand command = MokoplugBleWriteCommand.getWriteCommand(currentAction, actionType);
        boolean isCommandReadOnly = actionType.isReadAction(currentAction);
        // Actions with no write command are skipped rather than failing the command.
        if(command == null){
            currentCmdBundle.switchToNextAction();
            return;
        }

        currentAction.resetFinished();
        // Stored before the write because onCharacteristicChanged compares the reply against this
        // raw command.
        currentAction.setRawBleCommand(command.getData());
        // Cleared before the append step, which may set it again for types it handles.
        currentAction.setExpectedDataWasSet(false);
        appendCheckValueCommandIfNeccessary(isCommandReadOnly, currentAction, currentCommand, actionType);
        // On API 23 and below no reply is awaited. Both flags are set at once, so the write
        // callback alone finishes the action.
        boolean responseExpected = actionType.responseExpected(currentAction, currentBleCommandId) && Build.VERSION.SDK_INT > 23;
        if(responseExpected){
            int actionTimeoutMs = currentCommand.getSettings().getActionTimeoutMs();
            // The response handler enforces the command's action timeout while waiting for the
            // reply.
            currentCmdBundle.activateResponseHandler(actionTimeoutMs);
        }else{
            currentAction.setActionResponseReceived(true, false);
            currentAction.setExpectedDataWasSet(true);
        }
        executeAction(1, currentCmdBundle.getBleDevice(), command, new CharacteristicActionCallback() {
            @Override
            public void onCharacteristicAction(int handleID, BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int resultCode) {
                try {
                    // send progress item, if it was the first ble command.
                    if(currentAction.getCurrentBleCommandIndex() == 0){
                        currentCmdBundle.progressCallback(ProgressType.ON_ACTION_SENT, null);
                    }

                    // On API 23 and below the 500 ms pause replaces the reply wait skipped above.
                    // It blocks the callback thread.
                    if (Build.VERSION.SDK_INT <= 23) {
                        LogUtil.d(TAG, "wait 500ms, because android 5");
                        Thread.sleep(500);
                    }
                    currentAction.setActionExecuteCallbackReceived(true);
                    // Either this callback or onCharacteristicChanged may be the last to finish
                    // the action. Whichever sees it complete advances, so both must check.
                    if (currentAction.isCompletelyFinished()) {
                        LogUtil.d(TAG, "onCharacteristicAction, action isCompletelyFinished, switch to next action");
                        currentCmdBundle.switchToNextAction();
                    } else {
                        LogUtil.d(TAG, "onCharacteristicAction received, but action not completely finished yet");
                    }
                } catch (DeviceException e) {
                    currentCmdBundle.finishProgress(e);
                } catch (Exception e) {
                    currentCmdBundle.finishProgress(new DeviceException(ProgressErrorType.UNHANDLED_EXCEPTION, e));
                }
            }
        });

    }

    // for write actions, append an action that reads the written value back for verification
    private void appendCheckValueCommandIfNeccessary(boolean readOnlyAction, DeviceAction currentAction, DeviceCommand currentCommand, MokoplugActionType actionType){
        if(readOnlyAction) return;
        boolean addCheckAction = false;
        MokoplugData checkData = new MokoplugData();

        Integer checkActionType = currentAction.getType();
        // Each write type gets a read-back action inserted right after it. Types 101, 102, 103 and
        // 105 are checked with the same type. 300 is checked with type 201, expecting an energy
        // total of 0. 301 is checked with type 203, expecting the countdown value.
        if(currentAction.getType() == 101){
            checkData.setBroadcastIntervalMs(currentAction.getValue());
            addCheckAction = true;
        }else if(currentAction.getType() == 102){
            checkData.setBroadcastName(currentAction.getStringValue());
            addCheckAction = true;
        }else if(currentAction.getType() == 103){
            // Narrowed to a byte, so values outside -128..127 wrap, e.g. 256 becomes 0.
            checkData.setPowerOnSwitchState((byte) currentAction.getValue().intValue());
            addCheckAction = true;
        }else if(currentAction.getType() == 105){
            checkData.setOverloadProtectionValue(currentAction.getValue());
            addCheckAction = true;
        }else if(currentAction.getType() == 300){
            checkData.setTotalEnergyConsumption(0d);
            checkActionType = 201;
            addCheckAction = true;
        }else if(currentAction.getType() == 301){
            checkData.setCountdownValueSet(currentAction.getValue());
            checkActionType = 203;
            addCheckAction = true;
        }else if(currentAction.getType() == 302){
            // 302 and 303 get no read-back and are treated as set at once. Any other write type
            // keeps the flag cleared in executeCurrentAction.
            currentAction.setExpectedDataWasSet(true);
        }else if(currentAction.getType() == 303){
            currentAction.setExpectedDataWasSet(true);
        }
        if(addCheckAction){
            // The write action itself counts as set, so the inserted action (value -1) carries the
            // expected data and does the checking.
            currentAction.setExpectedDataWasSet(true);
            DeviceAction checkValueAction = new DeviceAction(checkActionType, -1);
            checkValueAction.setExpectedData(checkData);
            currentCommand.insertAfterCurrentAction(checkValueAction, 1);
        }
    }



    /**
     * After Retry attempt, start first action of new created actionList again.
     *
     * @param newActionAttempt Used action attempts to replace currentAction automatically.
     */
    @Override
    public void onRetryAction(DeviceAction newActionAttempt) throws DeviceException {
        // A retry restarts the command from its first action, not the failed one. newActionAttempt
        // is not used.
        currentCmdBundle.getCommand().setFirstAction();
        currentCmdBundle.executeCurrentAction();
    }

    /**
     * Writes the data of the given command to its characteristic.
     *
     * @param actionCode              Action code
     * @param device                  Bluetooth device
     * @param command                 Given ble command
     * @param onDeviceResponseReceived Callback called when the characteristic action was executed
     * @return result of the ble handler's executeAction
     * @throws DeviceException If any exception appears, all ongoing actions would be aborted.
     */
    private boolean executeAction(int actionCode, BleDevice device, MokoplugBleCommand command, CharacteristicActionCallback onDeviceResponseReceived) throws DeviceException {
        // The timeout comes from the command currently in the bundle.
        int actionTimeoutMs = currentCmdBundle.getCommand().getSettings().getActionTimeoutMs();
        return bleHandler.executeAction(actionCode, device, command.getCharacteristicUuid(), command.getData(), actionTimeoutMs, onDeviceResponseReceived);
    }

    /**
     * Relation between build gradle versioncode and app versioncode
     *
     * @return
     */
    public static int getVersionCode() {
        return 96;
    }

    /**
     * Relation between build gradle version-name and app version-name
     *
     * @return
     */
    public static String getVersionName() {
        return "0.9.6";
    }


}
