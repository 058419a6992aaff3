/*
 * Controls a Bluetooth LE scooter through the inherited device-control framework, working on the
 * shared currentCmdBundle that the base module holds. On connect it writes a token request, and it
 * reports the connection ready only once both the write callback and the token notification have
 * arrived, in either order. Each command action is turned into one or more BLE write commands,
 * which may be turned into reads, and sent over the write characteristic. Each action completes
 * when its write callback is paired with a matching parsed notification, which also updates the
 * device data. The connection token is set and cleared through static methods of
 * ScooterBleWriteCommand.
 */
package com.renrivo.labs.zimoscooterlibrary;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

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
import com.renrivo.labs.zimoscooterlibrary.Data.CommunicationInterval;
import com.renrivo.labs.zimoscooterlibrary.Data.RideSet;
import com.renrivo.labs.zimoscooterlibrary.ScooterCmd.Enum.ScooterActionType;
import com.renrivo.labs.zimoscooterlibrary.ScooterCmd.ScooterBleReadCommand;
import com.renrivo.labs.zimoscooterlibrary.ScooterCmd.ScooterBleWriteCommand;
import com.renrivo.labs.zimoscooterlibrary.ScooterState.ScooterData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ZimoScooterModule extends DeviceControlModule {

    private static final String TAG = BaseUtil.createTag(ZimoScooterModule.class);

    /**
     * Single shared instance, created on the first getInstance call and returned by every later
     * call.
     */
    private static ZimoScooterModule zimoScooterApp = null;

    /**
     * Synchronized so that concurrent first calls create only one module. After the first call,
     * the arguments of later calls are ignored.
     */
    public static synchronized ZimoScooterModule getInstance(DeviceControlApp app, ZimoScooterAppSettings settings, DeviceCommandSettings defaultCommandSettings) {
        if (zimoScooterApp == null)
            zimoScooterApp = new ZimoScooterModule(app, settings, defaultCommandSettings);
        return zimoScooterApp;
    }

    /**
     * Private, so instances come only from getInstance. The Gson type adapters are therefore
     * registered once, when the singleton is built.
     */
    private ZimoScooterModule(DeviceControlApp app, ZimoScooterAppSettings settings, DeviceCommandSettings defaultCommandSettings) {
        super(ModuleType.ZimoScooter, app, settings, defaultCommandSettings);
        ScooterUtil.registerGsonTypeAdapters();
        LogUtil.d(TAG, "ZimoScooterModule initialized");
    }

    @Override
    public void destroy() {
        super.destroy();
    }

    @Override
    public void onConnectionStateChanged(final DeviceProgress progress) {
        switch (progress.getProgressType()) {
            case ON_CONNECTED:
                try {
                    // Starts the response handler with the command's action timeout before the
                    // token write is sent. onCharacteristicChanged clears that timeout when the
                    // token notification arrives.
                    this.currentCmdBundle.activateResponseHandler(currentCmdBundle.getCommand().getSettings().getActionTimeoutMs());
                    // Clears the auth action's finished flags, so callback or token flags left
                    // from an earlier connection cannot make it look complete.
                    this.currentCmdBundle.getDefaultAuthAction().resetFinished();

                    ScooterBleWriteCommand aquireTokenCommand = ScooterBleWriteCommand.getAquireTokenCommand();
                    // The write callback and the token notification can arrive in either order.
                    // Each sets its own flag on the auth action, and whichever finds the action
                    // completely finished reports ON_CONNECTION_READY.
                    sendData(this.currentCmdBundle.getBleDevice(), aquireTokenCommand, new CharacteristicActionCallback() {
                        @Override
                        public void onCharacteristicAction(int status, BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int statusI) {
                            try {
                                currentCmdBundle.getDefaultAuthAction().setActionExecuteCallbackReceived(true);
                                if (currentCmdBundle.getDefaultAuthAction().isCompletelyFinished()) {
                                    // Wraps the callback's gatt in a new BleDevice for the ready
                                    // report.
                                    ZimoScooterModule.this.onBleConnectionUpdate(ProgressType.ON_CONNECTION_READY, new BleDevice(gatt));
                                } else {
                                    LogUtil.d(TAG, "ZimoScooter, write aquireToken OK, onCharacteristicAction() received, status: " + statusI + ", but token not received yet.");
                                }
                            } catch (Exception e) {
                                // The callback runs outside the surrounding try, so its exceptions
                                // are caught here and end the bundle's progress as
                                // UNHANDLED_EXCEPTION.
                                currentCmdBundle.finishProgress(new DeviceException(ProgressErrorType.UNHANDLED_EXCEPTION, e));
                            }
                        }
                    });
                } catch (DeviceException e) {
                    this.currentCmdBundle.finishProgress(e);
                } catch (Exception e) {
                    this.currentCmdBundle.finishProgress(new DeviceException(ProgressErrorType.UNHANDLED_EXCEPTION, e));
                }
                break;
            case ON_DISCONNECTED:
                // Clears the token so that a token from a previous connection is not kept after
                // disconnecting.
                ScooterBleWriteCommand.resetConnectionToken();
                break;
        }
        // Base handling runs for every progress type, after the scooter-specific steps above.
        super.onConnectionStateChanged(progress);
    }

    @Override
    public List<Integer> getDefaultOnlineAuthorizationActions() {
        // A fresh mutable list is built on each call, so a caller changing it does not affect
        // later calls.
        return new ArrayList<>(Arrays.asList(117, 109, 110, 111, 112,
                113, 114, 119, 120, 115,
                116, 117, 118, 301,
                302, 303, 304));
    }

    @Override
    public boolean isSupportedActionType(Integer actionTypeInteger) {
        ScooterActionType actionType = new ScooterActionType(actionTypeInteger);
        return actionType.isSupported();
    }

    @Override
    protected void onCommandFinished(DeviceCommand command, DeviceProgress progress, DeviceException exception) {
    }

    @Override
    public DeviceData getEmptyDeviceData() {
        return new ScooterData();
    }

    @Override
    public void onExecuteNextCommand(DeviceCommandBundle currentCmdBundle, boolean forceNewConnection) {

        if (forceNewConnection) {
            // The cast relies on the device data being ScooterData, as getEmptyDeviceData creates
            // it.
            ScooterData data = (ScooterData) this.currentCmdBundle.getDevice().getData();
            this.currentCmdBundle.getDevice().setData(new ScooterData(data.getRideSet(), data.getComInterval()));
        } else {
            this.currentCmdBundle.getDevice().resetData();
        }
    }

    @Override
    public void onProgressChanged(ProgressType progressType, DeviceException exception) {

        switch (progressType) {

        }
    }

    @Override
    public boolean verifyDeviceFound(BleDevice scanResult) {
        // Every scan result is accepted; no device filtering happens here.
        return true;
    }

    @Override
    public List<Integer> getNecessaryBleCommandIds(DeviceAction currentAction) {
        return new ScooterActionType(currentAction.getType()).getNecessaryBleCommandIds(currentAction, 0);
    }

    @Override
    public void onAddedScanResult(Device device) {

    }

    @Override
    public void onCharacteristicChanged(final BleDevice device, final BluetoothGattCharacteristic characteristic, byte[] parsedData) {
        try {
            final ScooterBleReadCommand response = new ScooterBleReadCommand(parsedData);
            LogUtil.d(TAG, "read decrypted", LogUtil.createLogData("(hex): " + BaseUtil.byteArrayToHex(response.getDecryptedPackage())));
            if (response.isAquireToken()) {
                // The token has arrived, so the timeout armed in onConnectionStateChanged is
                // cleared before the token is stored.
                this.currentCmdBundle.clearResponseTimeout();
                ScooterBleWriteCommand.setConnectionToken(response.getData());
                this.currentCmdBundle.getDefaultAuthAction().setActionResponseReceived(true, false);
                if (this.currentCmdBundle.getDefaultAuthAction().isCompletelyFinished()) {
                    this.onBleConnectionUpdate(ProgressType.ON_CONNECTION_READY, device);
                } else {
                    LogUtil.d(TAG, "ZimoScooter, write aquireToken OK, token received, but onCharacteristicWrite() not received yet.");
                }
            } else {
                byte[] dataRead = response.getData();
                // Empty payloads skip the data update but can still complete the current action
                // below.
                if (dataRead.length > 0) {
                    // command 1 carries the bluetooth name
                    if (response.getCmd() == 1) {
                        this.currentCmdBundle.getDevice().updateBluetoothName(dataRead);
                    }
                    // onDataChanged is raised only when update reports that the data changed.
                    if (this.currentCmdBundle.getDevice().getData().update(response)) {
                        super.onDataChanged(this.currentCmdBundle.getCurrentProgress(ProgressType.ON_DATA_CHANGED, null));
                    }
                }
                DeviceAction currentAction = currentCmdBundle.getCommand().getCurrentAction();
                if (currentAction != null) {
                    ScooterActionType actionType = new ScooterActionType(currentAction.getType());
                    // A notification that does not fit the current action's type and cmd leaves
                    // the action waiting for its own response.
                    if (actionType.fits(currentAction, response.getCmd(), 0)) {
                        // Removes as many characters from the action's string value as the
                        // response length gives, before the completion checks below.
                        currentAction.removeCharsFromStringVal(response.getLen());
                        // For reads of server settings, a null character at the end of the data
                        // marks the value as complete. The action then jumps to its last BLE
                        // command, so its remaining BLE commands are not sent.
                        if (actionType.isServerSettingCommand() && actionType.isReadAction(currentAction)
                                && BaseUtil.lastCharIsNullChar(response.getData())) {
                            LogUtil.d(TAG, "removeRemainingBleCommands", LogUtil.createLogData("dataRead: " + BaseUtil.getPrettyString(response.getData())));
                            currentAction.setLastBleCommandIndex(this);
                        }
                        currentAction.setActionResponseReceived(true, false);
                        // Completion needs both the response flag set just above and the
                        // write-callback flag, so whichever arrives last advances the bundle.
                        if (currentAction.isCompletelyFinished()) {
                            LogUtil.d(TAG, "ZimoScooter, response received, action completely finished, switchToNextAction...");
                            this.currentCmdBundle.switchToNextAction();
                        } else {
                            LogUtil.d(TAG, "ZimoScooter, response received, but onCharacteristicWrite() not received yet.");
                        }
                    }
                }
            }
        } catch (DeviceException e) {
            // DeviceExceptions end the bundle unchanged; any other exception is wrapped as
            // UNHANDLED_EXCEPTION with a message.
            this.currentCmdBundle.finishProgress(e);
        } catch (Exception e) {
            this.currentCmdBundle.finishProgress(new DeviceException(ProgressErrorType.UNHANDLED_EXCEPTION, "unhandled exception in onCharacteristicChanged", e));
        }
    }

    @Override
    public void executeCurrentAction(final DeviceAction currentAction) throws DeviceException {
        final DeviceCommand command = this.currentCmdBundle.getCommand();
        ScooterActionType actionType = new ScooterActionType(currentAction.getType());
        ScooterData deviceData = (ScooterData) this.currentCmdBundle.getDevice().getData();
        RideSet rideSet = deviceData.getRideSet();
        CommunicationInterval communicationInterval = deviceData.getComInterval();
        boolean isReadAction = actionType.isReadAction(currentAction);

        // A non-read ride-set or communication-interval action whose stored values are not from
        // the device gets a new action of the same type (value -1) inserted before it. That
        // inserted action runs first, and the original runs after it.
        if (((actionType.isRideSetCommand() && !rideSet.isFromDevice())
                || (actionType.isCommunicationInterval() && !communicationInterval.isFromDevice())) && !actionType.isReadAction(currentAction)) {
            command.insertBeforeCurrentAction(new DeviceAction(currentAction.getType(), -1));
            this.currentCmdBundle.executeCurrentAction();
            return;
        } else if (actionType.getNumVal() == 304 && !isReadAction) {
            for (int i = 0; i < command.getActions().length; i++ ) {
                DeviceAction action = command.getActions()[i];
                ScooterActionType actionTypeCurrent = new ScooterActionType(action.getType());
                if (actionTypeCurrent.getNumVal() == 304 && !actionTypeCurrent.isReadAction(action)) {
                    command.insertBeforeCurrentAction(new DeviceAction(100, 1));
                    this.currentCmdBundle.executeCurrentAction();
                    return;
                } else if (actionTypeCurrent.getNumVal() == 100 && !actionTypeCurrent.isReadAction(action)) {
                    try {
                        // Blocks the calling thread for one second before the 304 command
                        // continues.
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {   // wait 1 second
                        e.printStackTrace();
                    }
                    break;
                }
            }
        }
        // A negative id means the action has no further BLE command, so the bundle moves on
        // without sending anything.
        int currentBleCmdId = currentAction.getCurrentBleCommandId(this);
        if (currentBleCmdId < 0) {
            this.currentCmdBundle.switchToNextAction();
            return;
        } else {
            // Clears finished flags so that this BLE command's write callback and response are
            // tracked afresh.
            currentAction.resetFinished();
        }
        final ScooterBleWriteCommand scooterCommand = ScooterBleWriteCommand.getWriteCommand(currentAction, actionType, rideSet, communicationInterval, currentBleCmdId);
        if (scooterCommand == null) {
            this.currentCmdBundle.switchToNextAction();
            return;
        } else if (actionType.isWriteonlyCommand() || (!isReadAction && !actionType.isReadonlyCommand())) {
            // no transformation necessary
        } else if (command.bleReadCmdWasAlreadyExecuted(scooterCommand.getCmd())) {
            this.currentCmdBundle.switchToNextAction();
            return;
        } else {
            // Turns the write into a read and records its cmd for the check above.
            scooterCommand.transformToReadCommand();
            command.addBleReadCommandExecuted(scooterCommand.getCmd());
        }
        // When no response is expected, the response flag is set at once, so the write callback
        // alone completes the action.
        if (actionType.responseExpected(currentAction, currentBleCmdId)) {
            int timeout = command.getSettings().getActionTimeoutMs();
            this.currentCmdBundle.activateResponseHandler(timeout);
        } else {
            currentAction.setActionResponseReceived(true, false);
        }
        sendData(this.currentCmdBundle.getBleDevice(), scooterCommand, new CharacteristicActionCallback() {
            @Override
            public void onCharacteristicAction(int status, BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int statusI) {
                try {
                    // ON_ACTION_SENT is reported only for the action's first BLE command, not once
                    // per BLE command.
                    if (currentAction.getCurrentBleCommandIndex() == 0) {
                        currentCmdBundle.progressCallback(ProgressType.ON_ACTION_SENT, null);
                    }
                    currentAction.setActionExecuteCallbackReceived(true);
                    // Finished only once the matching notification has also been handled, or no
                    // response was expected.
                    if (!currentAction.isCompletelyFinished()) {
                        LogUtil.d(TAG, "ZimoScooter, onCharacteristicAction() received, but notify not received yet.");
                    } else {
                        LogUtil.d(TAG, "ZimoScooter, onCharacteristicAction() received, action completely finished, switchToNextAction...");
                        currentCmdBundle.switchToNextAction();
                    }
                } catch (DeviceException e) {
                    currentCmdBundle.finishProgress(e);
                } catch (Exception e) {
                    currentCmdBundle.finishProgress(new DeviceException(ProgressErrorType.UNHANDLED_EXCEPTION, e));
                }
            }
        });
    }

    @Override
    public void startBleScan(DeviceCommand deviceCommand) {
        // The scan is filtered on the scooter service UUID, and the read characteristic is passed
        // as the only entry of the characteristic list.
        List characteristics = Collections.singletonList(ScooterUtil.readCharacteristicDevice);
        bleHandler.startScan(deviceCommand.getSettings(), ScooterUtil.serviceUuidDevice, true, characteristics);
    }

    private boolean sendData(BleDevice characteristicDevice, ScooterBleWriteCommand command, CharacteristicActionCallback actionCallback) throws DeviceException {
        // Every write goes to the write characteristic, carrying the encrypted package and the
        // current command's action timeout. Neither caller uses the returned boolean.
        return bleHandler.executeAction(1, characteristicDevice, ScooterUtil.writeCharacteristicDevice, command.getEncryptedPackage(),
                this.currentCmdBundle.getCommand().getSettings().getActionTimeoutMs(), actionCallback);
    }

    /**
     * Library version as an integer code and a matching display name, exposed by the static
     * getters below.
     */
    private static final int VERSION_CODE = 236;
    private static final String VERSION_NAME = "2.3.6";

    public static int getVersionCode() {
        return VERSION_CODE;
    }

    public static String getVersionName() {
        return VERSION_NAME;
    }
}
