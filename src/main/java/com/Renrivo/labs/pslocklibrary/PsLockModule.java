/*
 * Drives PsLock devices over BLE inside the shared device-control framework: the base
 * DeviceControlModule runs commands through currentCmdBundle and calls into these overrides.
 * executeCurrentAction checks the admin-mode prerequisite, picks the current BLE command id,
 * builds a write command, optionally arms a response timeout and sends the write through
 * bleHandler. The write callback and onCharacteristicChanged each mark one half of the action
 * done, and whichever sees the action completely finished switches to the next action.
 * Notifications also refresh the device's PsLockData and raise ON_DATA_CHANGED, and failures in
 * either path end the whole bundle through finishProgress.
 */
package com.renrivo.labs.pslocklibrary;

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
import com.renrivo.labs.pslocklibrary.PsLockCmd.Enum.PsLockActionType;
import com.renrivo.labs.pslocklibrary.PsLockCmd.PsLockBleCommand;
import com.renrivo.labs.pslocklibrary.PsLockCmd.PsLockBleWriteCommand;
import com.renrivo.labs.pslocklibrary.PsLockCmd.PsLockCmdConfig;
import com.renrivo.labs.pslocklibrary.PsLockCmd.PsLockNotifiedData;
import com.renrivo.labs.pslocklibrary.PsLockState.PsLockData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PsLockModule extends DeviceControlModule {
    private static final String TAG = BaseUtil.createTag(PsLockModule.class);

    /**
     * Holds the instance handed out by getInstance; the constructor is public, so modules built
     * directly are not stored here.
     */
    private static PsLockModule psLockModule = null;

    /**
     * Get or create PsLockModule instance.
     *
     * @param deviceControlApp   the DeviceControlApp for the module. Recommended to use custom application class for this.
     * @param psLockAppSettings the PsLockAppSettings for the module. Pass object with stored connection settings or null.
     * @param defaultDeviceCommandSettings the default DeviceCommandSettings for the module.
     */
    public synchronized static PsLockModule getInstance(DeviceControlApp deviceControlApp, PsLockAppSettings psLockAppSettings, DeviceCommandSettings defaultDeviceCommandSettings) {
        // Only the first call's arguments take effect; later calls return the same module even
        // when they pass a different app or different settings.
        if (psLockModule == null) {
            psLockModule = new PsLockModule(deviceControlApp, psLockAppSettings, defaultDeviceCommandSettings);
        }
        return psLockModule;
    }

    public PsLockModule(DeviceControlApp deviceControlApp, PsLockAppSettings psLockAppSettings, DeviceCommandSettings defaultDeviceCommandSettings) {
        super(ModuleType.PsLock, deviceControlApp, psLockAppSettings, defaultDeviceCommandSettings);
        // Runs on every construction, including direct ones that bypass getInstance.
        PsLockUtil.registerGsonTypeAdapters();
        LogUtil.d(TAG, "PsLockModule initialized");
    }

    /**
     * Hard-coded and independent of getVersionName, so both values have to be changed together.
     */
    public static int getVersionCode() {
        return 44;
    }

    public static String getVersionName() {
        return "0.4.4";
    }

    @Override
    public void destroy() {
        super.destroy();
    }

    @Override
    public void onConnectionStateChanged(DeviceProgress deviceProgress) {
        super.onConnectionStateChanged(deviceProgress);
        // Base handling runs first; only CONNECTED adds anything here, forwarding
        // ON_CONNECTION_READY with the bundle's BleDevice, and every other state is left to the
        // base class.
        switch (deviceProgress.getDevice().getConnectionState()) {
            case CONNECTED: // ON_CONNECTION_READY gets called with BleDevice onDeviceReady if bluetooth gatt services are discovered
                this.onBleConnectionUpdate(ProgressType.ON_CONNECTION_READY, currentCmdBundle.getBleDevice());
                break;
            default:
                break;
        }
    }

    @Override
    public List<Integer> getDefaultOnlineAuthorizationActions() {
        // A fresh mutable list is built on each call, so a caller changing it does not affect
        // later calls.
        return new ArrayList<Integer>(Arrays.asList(
                301,
                305,
                302,
                303,
                304
        ));
    }

    @Override
    public boolean isSupportedActionType(Integer actionType) {
        // Builds a throwaway PsLockActionType wrapper for the number and lets it decide; nothing
        // is cached between calls.
        return new PsLockActionType(actionType).isSupported();
    }

    @Override
    public DeviceData getEmptyDeviceData() {
        // onCharacteristicChanged casts device data to PsLockData, so device data must come from
        // here for that cast to succeed.
        return new PsLockData();
    }

    @Override
    public void onExecuteNextCommand(DeviceCommandBundle commandBundle, boolean firstCommand) {
        // Uses the module's own currentCmdBundle rather than the passed bundle, clearing its
        // device data before each command so values from an earlier command are not carried over;
        // firstCommand is not read.
        currentCmdBundle.getDevice().resetData();
    }

    @Override
    public void onProgressChanged(ProgressType progressType, DeviceException exception) {
        // Only ON_DEVICE_FOUND is handled; every other progress type and the exception argument
        // are ignored.
        switch (progressType) {
            case ON_DEVICE_FOUND:
                /*
                 * If it is not a multiple device search update currentCmdBundle device data from scan record and
                 * make sure that type, macAddress and deviceName from scanResult is correctly set for the device.
                 */
                if (!currentCmdBundle.getCommand().isMultipleDeviceSearch()) {
                    Device device = currentCmdBundle.getDevice();
                    device.getData().updateByScanRecord(device.getScanRecord(), device.getScanRecordObj(), device.getMac());
                }
                break;
        }
    }

    @Override
    public void onAddedScanResult(Device scanResult) {

    }

    @Override
    public boolean verifyDeviceFound(BleDevice bleDevice) {
        // Accepts every device the scan reports; the scan itself is started by startBleScan with
        // PsLockUtil.serviceUuidDevice.
        return true;
    }

    @Override
    public List<Integer> getNecessaryBleCommandIds(DeviceAction deviceAction) {
        // Asks a fresh PsLockActionType for the BLE command ids this action needs, passing 0
        // unchanged as its second argument.
        return new PsLockActionType(deviceAction.getType()).getNecessaryBleCommandIds(deviceAction, 0);
    }

    @Override
    public void onCharacteristicChanged(BleDevice bleDevice,
                                        BluetoothGattCharacteristic characteristic, byte[] data) {
        try {
            // Converts the characteristic UUID through its string form into the ParcelUuid that
            // PsLockNotifiedData takes.
            final ParcelUuid characteristicUuid = ParcelUuid.fromString(characteristic.getUuid().toString());
            PsLockNotifiedData notifiedData = new PsLockNotifiedData(characteristicUuid, data);

            LogUtil.d(TAG, "onCharacteristicChanged", LogUtil.createLogData(
                    "(hex): " + BaseUtil.byteArrayToHex(data) + ", str: " + BaseUtil.toString(data, 0, data.length)
            ));

            // A device data object of another type would throw ClassCastException here, which the
            // last catch reports as UNHANDLED_EXCEPTION.
            PsLockData dataObj = (PsLockData) currentCmdBundle.getDevice().getData();

            /*
             * Update data object with notified data values and notify if at least one data value has changed.
             */
            if (notifiedData.getData().length > 0 && dataObj.update(notifiedData)) {
                super.onDataChanged(currentCmdBundle.getCurrentProgress(ProgressType.ON_DATA_CHANGED, null));
            }

            // The data refresh above runs for every notification; the steps below only complete
            // the pending action, and each early return leaves that action waiting for another
            // notification or its timeout.
            final DeviceAction currentAction = currentCmdBundle.getCommand().getCurrentAction();
            if (currentAction == null) { // no current action -> used to notify lock state changes
                LogUtil.d(TAG, "onCharacteristicChanged, no current action");
                return;
            }

            // executeCurrentAction arms the response handler only when responseExpected is true,
            // so without it the notification is not treated as a reply.
            if (!currentCmdBundle.isResponseHandlerActivated()) {
                LogUtil.d(TAG, "response handler not activated");
                return;
            }

            final PsLockActionType currentActionType = new PsLockActionType(currentAction.getType());
            if (currentActionType.isReadAction(currentAction)) { // only write actions are handled here
                LogUtil.d(TAG, "onCharacteristicChanged, current action is not a write action -> break");
                return;
            }

            if (notifiedData.getCmdConfig() == null) { // not expected return value case
                LogUtil.d(TAG, "onCharacteristicChanged, no cmdConfig found from read data", LogUtil.createLogData(
                        "readUuid: " + notifiedData.getCharacteristicUuid()
                ));
                return;
            }

            if (!currentActionType.notifiedDataFitsToOriginalCmd(currentAction, notifiedData.getCmdConfig().getCmdId())) {
                LogUtil.d(TAG, "onCharacteristicChanged, notified data not fits to currentActionType", LogUtil.createLogData(
                        currentAction.getType() + ", readUuid: " + notifiedData.getCharacteristicUuid()
                ));
                return;
            }

            boolean responseError = false;
            // Result 0 counts as a normal reply, 1 drops the notification and keeps waiting, 2
            // still completes the action but flags it as an error; any other value falls through
            // like 0.
            switch (currentActionType.isExpectedResponseReceived(currentAction, notifiedData.getStateNotifyData())) {
                case 0:
                    break;
                case 1:
                    LogUtil.d(TAG, "onCharacteristicChanged, response received but has response was not expected");
                    return; // not expected response object received
                case 2:
                    responseError = true; // response received, but value could not be set
                    break;
            }

            if (responseError) {
                LogUtil.w(TAG, "onCharacteristicChanged, value could not be set",
                        LogUtil.createLogData(
                                "actionType: " + currentActionType.getNumVal() + ", received data: " + BaseUtil.byteArrayToHex(data))
                );
            }

            // Runs even when responseError is set, so expected values are applied to the data for
            // codes 0 and 2 alike.
            if (dataObj.setExpectedResponseValues(currentCmdBundle.getDevice(), currentAction)) {
                super.onDataChanged(currentCmdBundle.getCurrentProgress(ProgressType.ON_DATA_CHANGED, null));
            }

            // Marks the response half done; the write callback in executeCurrentAction sets the
            // other half, and whichever path then sees isCompletelyFinished advances the bundle.
            currentAction.setActionResponseReceived(true, responseError);
            if (currentAction.isCompletelyFinished()) {
                LogUtil.d(TAG, "onCharacteristicChanged, expected response received, action isCompletelyFinished, switch to next action");
                currentCmdBundle.switchToNextAction();
            } else {
                LogUtil.d(TAG, "onCharacteristicChanged, expected response received, but action not completely finished yet");
            }

        } catch (DeviceException dex) {
            // A failure here ends the whole command bundle, not just the current action; other
            // exceptions are wrapped as UNHANDLED_EXCEPTION.
            currentCmdBundle.finishProgress(dex);
        } catch (Exception e) {
            currentCmdBundle.finishProgress(new DeviceException(ProgressErrorType.UNHANDLED_EXCEPTION,
                    "unhandled exception in onCharacteristicChanged", e));
        }
    }

    @Override
    public void startBleScan(DeviceCommand deviceCommand) {
        // Scans for the PsLock service UUID and passes the notify characteristic UUIDs listed by
        // PsLockCmdConfig; the true flag goes to bleHandler.startScan unchanged.
        bleHandler.startScan(deviceCommand.getSettings(), PsLockUtil.serviceUuidDevice, true, PsLockCmdConfig.getInterestedNotifyCharacteristicUuids());
    }

    @Override
    public void executeCurrentAction(DeviceAction currentAction) throws DeviceException {
        final DeviceCommand command = currentCmdBundle.getCommand();

        final PsLockActionType currentActionType = new PsLockActionType(currentAction.getType());
        // Actions that need admin mode require an action of type 301 earlier in the same command.
        // Example: 301 at index 0 and this action at index 2 passes; this action at index 0 with
        // 301 at index 1 fails the second check, and no 301 at all fails the first.
        if (currentActionType.isAdminModeRequired()) {
            final int actionPosRequired = command.getActionIndex(301); // admin mode action
            if (actionPosRequired < 0) {
                throw new DeviceException(ProgressErrorType.REQUIRED_ACTION_MISSING, "for actionType " +
                        currentActionType.getNumVal() + ", adminMode must be enabled.");
            } else if (command.getCurrentActionIndex() <= actionPosRequired) {
                throw new DeviceException(ProgressErrorType.REQUIRED_ACTION_MISSING, "adminMode must be enabled BEFORE executing the " +
                        "actionType " + currentActionType.getNumVal() + ".");
            }
        }

        int currentCmdConfigId = currentAction.getCurrentBleCommandId(this);
        // A negative id means no BLE command is left for this action, so it is skipped without
        // writing.
        if (currentCmdConfigId < 0) {
            currentCmdBundle.switchToNextAction();
            return;
        }

        // Finished actions are skipped unless a retry is requested, except type 301, which is sent
        // again even when finished.
        if (currentAction.isCompletelyFinished() && !currentAction.isTryAgain()
                && currentAction.getType() != 301
                ) {
            currentCmdBundle.switchToNextAction();
            return;
        }

        final PsLockBleWriteCommand writeBleCommand = PsLockBleWriteCommand.getWriteCommand(
                currentAction, currentActionType, currentCmdConfigId
        );
        // Without a write command for this id the action is skipped rather than failed.
        if (writeBleCommand == null) {
            currentCmdBundle.switchToNextAction();
            return;
        }

        // Clears finished state before sending so the flags set by the two callbacks describe only
        // this write.
        currentAction.resetFinished();

        // The response timeout is the command's action timeout; when no response is expected the
        // response half is marked done at once, so the write callback alone can finish the action.
        if (currentActionType.responseExpected(currentAction, currentCmdConfigId)) {
            int expectedResponseTimeout = command.getSettings().getActionTimeoutMs();
            currentCmdBundle.activateResponseHandler(expectedResponseTimeout);
        } else {
            currentAction.setActionResponseReceived(true, false);
        }

        /*
         * Execute command via Ble Communication module.
         * First ble write action with cmd number 0 -> update callback with ON_ACTION_SENT if succeeded.
         */
        executeAction(1, currentCmdBundle.getBleDevice(), writeBleCommand, new CharacteristicActionCallback() {
            @Override
            public void onCharacteristicAction(int actionExecuteType, BluetoothGatt gatt,BluetoothGattCharacteristic characteristic, int status) {
                try {
                    // ON_ACTION_SENT is reported only while the action is on its first BLE command
                    // index, so an action with several commands reports it once.
                    if (currentAction.getCurrentBleCommandIndex() == 0) {
                        currentCmdBundle.progressCallback(ProgressType.ON_ACTION_SENT, null);
                    }
                    // Marks the write-confirmation half done; onCharacteristicChanged supplies the
                    // response half when one is expected.
                    currentAction.setActionExecuteCallbackReceived(true);

                    if (currentAction.isCompletelyFinished()) {
                        LogUtil.d(TAG, "onCharacteristicAction, action isCompletelyFinished, switch to next action");
                        currentCmdBundle.switchToNextAction();
                    } else {
                        LogUtil.d(TAG, "onCharacteristicAction received, but action not completely finished yet");
                    }

                } catch (DeviceException dex) {
                    currentCmdBundle.finishProgress(dex);
                } catch (Exception e) {
                    currentCmdBundle.finishProgress(new DeviceException(ProgressErrorType.UNHANDLED_EXCEPTION, e));
                }
            }
        });
    }

    @Override
    public void onRetryAction(DeviceAction deviceAction) throws DeviceException {
        // A retry restarts the command from its first action, not only the one passed in;
        // deviceAction is not read.
        currentCmdBundle.getCommand().setFirstAction();
        currentCmdBundle.executeCurrentAction();
    }

    @Override
    protected void onCommandFinished(DeviceCommand finishedCommand, DeviceProgress finishProgress, DeviceException exception) {

    }

    private boolean executeAction(int writeType, BleDevice bleDevice, PsLockBleCommand command, CharacteristicActionCallback callback)
            throws DeviceException {
        // Every write uses the command settings' action timeout; executeCurrentAction ignores the
        // boolean this returns.
        return bleHandler.executeAction(writeType, bleDevice,
                command.getCharacteristicUuid(), command.getData(),
                this.currentCmdBundle.getCommand().getSettings().getActionTimeoutMs(),
                callback
        );
    }
}
