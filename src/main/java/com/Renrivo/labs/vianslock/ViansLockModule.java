/*
 * Connects the lock to the device-control framework. Scanning filters on the lock's service UUID,
 * and ViansLockUtil.parseDeviceInfo judges the advertising. executeCurrentAction turns each action
 * into one BLE write and arms a response timeout when a reply is expected. onCharacteristicChanged
 * buffers notification bytes in the device's ViansLockData and, once a full response arrives,
 * either marks the action done or turns the vendor error code into a DeviceException. Both the
 * write callback and the response path check isCompletelyFinished before calling
 * switchToNextAction. All work goes through the inherited currentCmdBundle, which holds the
 * current command, device and progress.
 */
package com.renrivo.labs.vianslock;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.le.ScanRecord;
import android.os.ParcelUuid;

import com.renrivo.labs.deviceControlLibrary.Device;
import com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.BleDevice;
import com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.interfaces.CharacteristicActionCallback;
import com.renrivo.labs.deviceControlLibrary.DeviceBle.DisconnectCallback;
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
import com.renrivo.labs.vianslock.ViansLockCmd.Enum.ViansLockActionType;
import com.renrivo.labs.vianslock.ViansLockCmd.ViansLockBleCommand;
import com.renrivo.labs.vianslock.ViansLockCmd.ViansLockBleWriteCommand;
import com.renrivo.labs.vianslock.ViansLockCmd.ViansLockReadCommand;
import com.renrivo.labs.vianslock.ViansLockState.ViansLockAdvertisingData;
import com.renrivo.labs.vianslock.ViansLockState.ViansLockData;
import com.renrivo.utilities.logger.LogData;

import java.util.ArrayList;
import java.util.List;

public class ViansLockModule extends DeviceControlModule {

    private static final String TAG = BaseUtil.createTag(ViansLockModule.class);

    /**
     * Created lazily by getInstance; the constructor is public too, so separate instances can
     * still be built directly.
     */
    private static ViansLockModule instance = null;

    /**
     * Both version values are literals, so changing one does not change the other.
     */
    public static int getVersionCode() {
        return 96;
    }

    public static String getVersionName() {
        return "0.9.6";
    }

    /**
     * Synchronized lazy singleton: the arguments matter only on the first call, and later calls
     * return the existing instance and ignore the settings they pass.
     */
    public static synchronized ViansLockModule getInstance(DeviceControlApp deviceControlApp, ViansLockAppSettings ViansLockAppSettings, DeviceCommandSettings defaultCommandSettings) {
        if (instance == null) {
            instance = new ViansLockModule(deviceControlApp, ViansLockAppSettings, defaultCommandSettings);
        }
        return instance;
    }

    public ViansLockModule(DeviceControlApp deviceControlApp, ViansLockAppSettings appSettings, DeviceCommandSettings defaultCommandSettings) {
        super(ModuleType.ViansLock, deviceControlApp, appSettings, defaultCommandSettings);

        // Rebuilds the library's pretty Gson once, when the module is constructed.
        ViansLockUtil.registerGsonTypeAdapters();
        LogUtil.d(TAG, "ViansLockModule initialized");
    }

    @Override
    public void destroy() {
        super.destroy();
    }

    /**
     * Empty: no lock-specific cleanup runs when a command ends, so the response fields in
     * ViansLockData are reset only in executeCurrentAction.
     */
    @Override
    protected void onCommandFinished(DeviceCommand deviceCommand, DeviceProgress progress, DeviceException exception) {
    }

    @Override
    public void onConnectionStateChanged(DeviceProgress deviceProgress) {
        super.onConnectionStateChanged(deviceProgress);

        // After the base handling, CONNECTED is reported as ON_CONNECTION_READY at once, with no
        // lock-specific handshake; other states get only the base class handling.
        switch (deviceProgress.getDevice().getConnectionState()) {
            case CONNECTED:
                onBleConnectionUpdate(ProgressType.ON_CONNECTION_READY,currentCmdBundle.getBleDevice());
                break;
        }
    }

    @Override
    public boolean verifyDeviceFound(BleDevice bleDevice) {
        // Accepts every found BLE device here; the advertising check is done in verifyScanRecord.
        return true;
    }

    @Override
    public void onExecuteNextCommand(DeviceCommandBundle deviceCommandBundle, boolean commandReceivedByDemandFromApp) {
    }

    /**
     * Accepts a result whose advertising parses as a lock. It also accepts the device being
     * searched for even when its advertising does not parse, after logging a warning. For the
     * searched device, the MAC and the scan record hex always go into the back-stack log. Example:
     * an unknown device with unparseable advertising returns false; the searched device with the
     * same bytes returns true.
     */
    @Override
    public boolean verifyScanRecord(BluetoothDevice bluetoothDevice, ScanRecord scanRecord, byte[] scanRecordBytes) {
        boolean isSearchedDevice = isSearchedDevice(bluetoothDevice);

        ViansLockAdvertisingData advertisingData = ViansLockUtil.parseDeviceInfo(scanRecordBytes);
        boolean valid = advertisingData != null;
        if (isSearchedDevice) {
            currentCmdBundle.addToBackStackLog("device-mac", bluetoothDevice.getAddress());
            currentCmdBundle.addToBackStackLog("scanRecord, valid: " + valid, BaseUtil.byteArrayToHex(scanRecordBytes));
        }

        if (valid) {
            return true;
        } else {
            if (isSearchedDevice) {
                LogData logData = new LogData();
                logData.add("mac", bluetoothDevice.getAddress());
                logData.add("scanRecord", BaseUtil.byteArrayToHex(scanRecordBytes));
                LogUtil.w(TAG, "verifyScanRecord, device found, but scanRecord is invalid", logData);
                return true; // nevertheless, we try it
            }
        }
        return false;
    }

    @Override
    public DeviceData getEmptyDeviceData() {
        // getCurrentViansLockData casts the device's data to ViansLockData, so the data handed out
        // here must keep this type.
        return new ViansLockData();
    }

    @Override
    public void onAddedScanResult(Device device) {
    }

    @Override
    public List<Integer> getDefaultOnlineAuthorizationActions() {
        // No action needs online authorization by default.
        return new ArrayList<>();
    }

    @Override
    public boolean isSupportedActionType(Integer actionType) {
        return new ViansLockActionType(actionType).isSupported();
    }

    @Override
    public void onProgressChanged(ProgressType progressType, DeviceException exception) {
        switch (progressType) {
            case ON_DEVICE_FOUND:
                // For a single-device search, the device's data is filled from its scan record as
                // soon as it is found; multiple-device searches skip this step. Other progress
                // types are ignored.
                if (!currentCmdBundle.getCommand().isMultipleDeviceSearch()) {
                    Device device = currentCmdBundle.getDevice();
                    device.getData().updateByScanRecord(device.getScanRecord(), device.getScanRecordObj(), device.getMac());
                }
                break;
        }
    }

    @Override
    public List<Integer> getNecessaryBleCommandIds(DeviceAction action) {
        // The action type is mapped to its BLE command ids by ViansLockActionType, with 0 passed
        // as the second argument.
        return new ViansLockActionType(action.getType()).getNecessaryBleCommandIds(action, 0);
    }

    /**
     * Notification chunks are added to the response buffer in ViansLockData. The buffered bytes
     * are then judged against the current action: a partial response waits for more chunks, a
     * success marks the action, and a failure becomes a DeviceException that ends the command.
     */
    @Override
    public void onCharacteristicChanged(BleDevice bleDevice, BluetoothGattCharacteristic characteristic, byte[] data) {
        try {
            if (data.length <= 0) {
                return;
            }

            // The characteristic UUID is turned into a ParcelUuid through its string form, so the
            // read command can be compared with the lock's read characteristic below.
            ParcelUuid uuid = ParcelUuid.fromString(characteristic.getUuid().toString());
            ViansLockReadCommand readCommand = new ViansLockReadCommand(uuid, data);

            ViansLockData deviceData = getCurrentViansLockData();
            // The buffer is updated before any check for a current action, so chunks that arrive
            // while no action is running are still stored.
            byte[] response = deviceData.updateResponseStream(data);
            if (response != null) {
                LogUtil.v(TAG, "response: \n" +
                        "(hex)   : " + BaseUtil.byteArrayToHex(response) +
                        "\n(string): " + new String(response)
                );
            }

            DeviceAction currentAction = currentCmdBundle.getCommand().getCurrentAction();
            if (currentAction == null) {
                return;
            }

            // The UUIDs are compared as strings, ignoring case. readCharacteristicDevice has the
            // same UUID as the notify characteristic, so lock notifications pass. Chunks from
            // other characteristics are only buffered.
            if (BaseUtil.equalsIgnoreCase(readCommand.getCharacteristicUuid().toString(), ViansLockUtil.readCharacteristicDevice.toString())) {
                // updateByDeviceAction returns false while the response is still partial; the
                // handler then returns and waits for the next chunk.
                if (!deviceData.updateByDeviceAction(currentAction, response, currentCmdBundle)) {
                    // Response not completely finished
                    LogUtil.v(TAG, "response NOT completely finished");
                    return;
                }

                super.onDataChanged(currentCmdBundle.getCurrentProgress(ProgressType.ON_DATA_CHANGED, null)); //required, to get updated deviceData!!

                LogUtil.v(TAG, "response completely received!: \n" +
                        "(hex)   : " + BaseUtil.byteArrayToHex(response) +
                        "\n(string): " + new String(response)
                );

                Boolean operationSuccessful = deviceData.getOperationSuccessful();
                // A missing success flag leaves the action untouched and reports no error.
                if (operationSuccessful == null) { //this should not happen
                    return;
                }
                if (operationSuccessful) {
                    // The same isCompletelyFinished check runs in the write callback of
                    // executeCurrentAction, so the action moves on from whichever of the two
                    // events makes it complete.
                    currentAction.setActionResponseReceived(true, false);
                    currentAction.setExpectedDataWasSet(true); //operation was performed, and success returned => operation returned success. not 100% accurate, but fine.
                    if (currentAction.isCompletelyFinished()) {
                        LogUtil.d(TAG, "ViansLock, response received, action completely finished, switchToNextAction...");
                        currentCmdBundle.switchToNextAction();
                    } else {
                        LogUtil.d(TAG, "ViansLock, response received, but not totally finished yet.");
                    }
                } else {
                    Integer vendorErrorCode = getCurrentViansLockData().getVendorErrorCode();
                    // A failure without a vendor code ends the command with
                    // EXPECTED_RESPONSE_COULD_NOT_BE_SET. Codes other than the three handled below
                    // throw nothing and do not advance the action.
                    if (vendorErrorCode == null) throw new DeviceException(ProgressErrorType.EXPECTED_RESPONSE_COULD_NOT_BE_SET, "response could not be set");

                    // vendor error codes: 5001 invalid password, 5002 invalid key, 6002 pairing button not pressed
                    if (vendorErrorCode == 5001) {
                        throw new DeviceException(ProgressErrorType.INVALID_PASSWORD, "invalid password provided.");
                    } else if (vendorErrorCode == 5002) {
                        throw new DeviceException(ProgressErrorType.INVALID_UNLOCK_KEY, "invalid key-uid provided.");
                    } else if (vendorErrorCode == 6002) {
                        //disconnect, as no more commands can be accepted
                        try {
                            // The disconnect is attempted before throwing. If it fails, the
                            // failure is only logged, so the pairing error is still reported.
                            bleHandler.disconnect(new DisconnectCallback() {
                                @Override
                                public void onDisconnected() {
                                }
                            });
                        } catch (Exception ignored) {
                            LogUtil.w(TAG, "failed to disconnect.");
                        }
                        throw new DeviceException(ProgressErrorType.PAIRING_BUTTON_NOT_PRESSED, "the pairing button on the lock must be pressed first.");
                    }
                }
            }
        } catch (DeviceException ex) {
            // Every failure in this handler ends the command through finishProgress; other
            // exceptions are wrapped as UNHANDLED_EXCEPTION and keep their cause.
            currentCmdBundle.finishProgress(ex);
        } catch (Exception ex) {
            currentCmdBundle.finishProgress(new DeviceException(ProgressErrorType.UNHANDLED_EXCEPTION, "unhandled exception in onCharacteristicChanged", ex));
        }
    }

    @Override
    public void startBleScan(DeviceCommand deviceCommand) {
        DeviceCommandSettings commandSettings = deviceCommand.getSettings();
        // Each scan overwrites the command's connection settings: recreate the connection, up to 5
        // times, with a delay value of 200 between attempts.
        commandSettings.setForceRecreateConnection(true);
        commandSettings.setRecreateConnectionCount(5);
        commandSettings.setRecreateConnectionDelay(200);

        //here we want to accept multiple devices found
        if (deviceCommand.isMultipleDeviceSearch()) {
            commandSettings.setRefreshFoundDevices(true);
        }

        // The scan filters on the lock service UUID and registers the notify characteristic list,
        // whose UUID onCharacteristicChanged checks for.
        bleHandler.startScan(commandSettings, ViansLockUtil.serviceUuidDevice, false, ViansLockUtil.notifyCharacteristics);
    }

    @Override
    public void executeCurrentAction(final DeviceAction currentAction) throws DeviceException {
        final DeviceCommand currentCommand = currentCmdBundle.getCommand();
        ViansLockActionType actionType = new ViansLockActionType(currentAction.getType());

        // A negative id means the action has no BLE command, so it is skipped; a null write
        // command is skipped the same way below.
        int currentBleCommandId = currentAction.getCurrentBleCommandId(this);
        if (currentBleCommandId < 0) {
            //no ble command found for this action, so finish it
            currentCmdBundle.switchToNextAction();
            return;
        }

        ViansLockBleWriteCommand writeCommand = ViansLockBleWriteCommand.getWriteCommand(currentCommand, currentAction, actionType, currentCmdBundle);
        if (writeCommand == null) {
            currentCmdBundle.switchToNextAction();
        } else {
            // Before the write, the finished flags, the expected-data flag and the lock data's
            // response fields are reset, so values left from the previous action cannot complete
            // this one.
            currentAction.resetFinished();

            currentAction.setRawBleCommand(writeCommand.getData());
            currentAction.setExpectedDataWasSet(false);
            getCurrentViansLockData().resetResponseProperties();

            // When a response is expected, a handler is armed with the command's action timeout.
            // Otherwise the response flag is set now, so the write callback alone can finish the
            // action.
            if (actionType.responseExpected(currentAction, currentBleCommandId)) {
                int responseTimeoutMs = currentCommand.getSettings().getActionTimeoutMs();
                currentCmdBundle.activateResponseHandler(responseTimeoutMs);
            } else {
                //response not expected, set this as success
                currentAction.setActionResponseReceived(true, false);
            }

            // Writes without GATT response; bleHandler calls the callback below when the write
            // action completes.
            executeAction(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE, currentCmdBundle.getBleDevice(), writeCommand, new CharacteristicActionCallback() {
                @Override
                public void onCharacteristicAction(int status, BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int newState) {
                    try {
                        // ON_ACTION_SENT is reported only for the first BLE command of the action
                        // (index 0), not for each one.
                        if (currentAction.getCurrentBleCommandIndex() == 0) {
                            currentCmdBundle.progressCallback(ProgressType.ON_ACTION_SENT, null);
                        }

                        currentAction.setActionExecuteCallbackReceived(true);

                        if (currentAction.isCompletelyFinished()) {
                            LogUtil.d(TAG, "onCharacteristicAction, action isCompletelyFinished, switch to next action");
                            currentCmdBundle.switchToNextAction();
                        } else {
                            LogUtil.d(TAG, "onCharacteristicAction received, but action not completely finished yet");
                        }
                    } catch (DeviceException ex) {
                        currentCmdBundle.finishProgress(ex);
                    } catch (Exception ex) {
                        currentCmdBundle.finishProgress(new DeviceException(ProgressErrorType.UNHANDLED_EXCEPTION, ex));
                    }
                }
            });
        }
    }

    /**
     * The cast holds only while the current device's data is a ViansLockData.
     */
    private ViansLockData getCurrentViansLockData() {
        return (ViansLockData) currentCmdBundle.getDevice().getData();
    }

    @Override
    public void onRetryAction(DeviceAction action) throws DeviceException {
        //retry from the first action of the command
        LogUtil.d(TAG, "onRetryAction...");
        DeviceCommand command = currentCmdBundle.getCommand();
        // Any retry restarts the command from its first action, whichever action triggered it.
        command.setFirstAction();
        currentCmdBundle.executeCurrentAction();
    }

    private boolean executeAction(int writeType, BleDevice bleDevice, ViansLockBleCommand bleWriteCommand, CharacteristicActionCallback actionCallback) throws DeviceException {
        // Sends the write command's data to its characteristic under the lock service, using the
        // command's action timeout.
        return this.bleHandler.executeAction(writeType, bleDevice, ViansLockUtil.serviceUuidDevice, bleWriteCommand.getCharacteristicUuid(), bleWriteCommand.getData(), currentCmdBundle.getCommand().getSettings().getActionTimeoutMs(), true, false, actionCallback, null);
    }
}
