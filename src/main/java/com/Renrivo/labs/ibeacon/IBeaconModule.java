/*
 * Drives iBeacon devices over BLE as a singleton DeviceControlModule: it scans with the iBeacon
 * filter list, runs each queued DeviceAction as a read or a write of one characteristic, and
 * advances the shared currentCmdBundle when an action is done. executeCurrentAction picks the BLE
 * command and service, arms the response handler when a notification is expected, and sends the
 * command with a callback, while onCharacteristicChanged handles incoming notifications. Both
 * paths mark their own part of the action and switch only when isCompletelyFinished reports true,
 * so the action advances from whichever path finds it finished. Some write types queue a follow-up
 * action of the same type, whose read result is checked against the value recorded when the write
 * completed. Exceptions in the notification handler and in the BLE callback end the command bundle
 * through finishProgress.
 */
package com.renrivo.labs.ibeacon;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.ParcelUuid;

import com.renrivo.labs.deviceControlLibrary.Device;
import com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.BleDevice;
import com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.BleUtil;
import com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.interfaces.CharacteristicActionCallback;
import com.renrivo.labs.deviceControlLibrary.DeviceBle.DeviceConnectionState;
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
import com.renrivo.labs.ibeacon.IBeaconCmd.Enum.IBeaconActionType;
import com.renrivo.labs.ibeacon.IBeaconCmd.IBeaconBleCommand;
import com.renrivo.labs.ibeacon.IBeaconCmd.IBeaconBleReadCommand;
import com.renrivo.labs.ibeacon.IBeaconCmd.IBeaconBleWriteCommand;
import com.renrivo.labs.ibeacon.IBeaconCmd.IBeaconCmdConfig;
import com.renrivo.labs.ibeacon.IBeaconState.IBeaconData;

import java.util.ArrayList;
import java.util.List;

public class IBeaconModule extends DeviceControlModule
{
    private static final String TAG = BaseUtil.createTag(IBeaconModule.class);

    /**
     * Singleton instance, created lazily by getInstance; the BLE callback in executeCurrentAction
     * also reaches onDataChanged through it.
     */
    private static IBeaconModule iBeaconModule = null;

    /**
     * Lower bound for the command setting delayedEnableNotification: startBleScan raises any
     * smaller value to this one, so 200 becomes 500 while 800 is kept. The settings object is
     * changed in place, so the raised value stays on that command.
     */
    public final static int minDelayedNotificationValue = 500;

    //-----------------------------------------------------------------------------------------------------------------------

    public static synchronized IBeaconModule getInstance(DeviceControlApp deviceControlApp, IBeaconAppSettings deviceAppSettings, DeviceCommandSettings optionalDefaultSettings)
    {
        // Only the first call constructs the module; arguments passed to later calls are ignored
        // and the existing instance is returned. The method is synchronized so two threads cannot
        // both see null and create two instances.
        if (iBeaconModule == null)
            iBeaconModule = new IBeaconModule(deviceControlApp, deviceAppSettings, optionalDefaultSettings);
        return iBeaconModule;
    }
    private IBeaconModule(DeviceControlApp deviceControlApp, IBeaconAppSettings deviceAppSettings, DeviceCommandSettings optionalDefaultSettings)
    {
        super(ModuleType.IBeacon, deviceControlApp, deviceAppSettings, optionalDefaultSettings);
        IBeaconUtil.registerGsonTypeAdapters();
        LogUtil.d(TAG, "IBeaconModule initialized");
    }

    /**
     * The cast holds because getInstance only accepts an IBeaconAppSettings for the constructor,
     * which hands it to the base class.
     */
    public IBeaconAppSettings getIWeechAppSettings() { return (IBeaconAppSettings)deviceAppSettings; }

    @Override
    public void destroy()
    {
        super.destroy();
    }

    @Override
    protected void onCommandFinished(DeviceCommand cmd, DeviceProgress cmdResult, DeviceException e)
    {
    }

    //-----------------------------------------------------------------------------------------------------------------------

    public static int getVersionCode()
    {
        // getVersionName returns the same version as a dotted string, so 19 pairs with 0.1.9; both
        // need updating together.
        return 19;
    }
    public static String getVersionName()
    {
        return "0.1.9";
    }

    //-----------------------------------------------------------------------------------------------------------------------


    @Override
    public void onExecuteNextCommand(DeviceCommandBundle cmdBundle, boolean onBleAuthOk)
    {
    }

    @Override
    public void onConnectionStateChanged(DeviceProgress progress)
    {
        // The base class handles every state change; only CONNECTED gets extra work here, and all
        // other states pass through the switch unchanged.
        super.onConnectionStateChanged(progress);
        switch (progress.getDevice().getConnectionState())
        {
            case CONNECTED:
                try
                {
                    // Short pause before signalling that the connection is ready
                    Thread.sleep(200);
                    onBleConnectionUpdate(ProgressType.ON_CONNECTION_READY, currentCmdBundle.getBleDevice());
                }
                catch(Exception e)
                {
                    // Any failure here, including an interrupted sleep, ends the current bundle
                    // with UNHANDLED_EXCEPTION instead of leaving the connection unreported.
                    currentCmdBundle.finishProgress(new DeviceException(ProgressErrorType.UNHANDLED_EXCEPTION, e));
                }
                break;
        }
    }

    @Override
    public List<Integer> getDefaultOnlineAuthorizationActions()
    {
        // A new empty list on each call, so by default no actions need online authorization, and
        // callers can change the list without affecting later calls.
        return new ArrayList<>();
    }

    @Override
    public boolean verifyDeviceFound(BleDevice device)
    {
        // Accepts every found device; the filtering this module does is the bleFilterList passed
        // to the scan in startBleScan.
        return true;
    }

    @Override
    public boolean isSupportedActionType(Integer actionType) { return new IBeaconActionType(actionType).isSupported(); }

    @Override
    public void onAddedScanResult(Device newDevice)
    {
    }

    /**
     * Returns a new IBeaconData on each call; executeCurrentAction and onCharacteristicChanged
     * cast the device data to IBeaconData.
     */
    @Override
    public DeviceData getEmptyDeviceData() { return new IBeaconData(); }

    @Override
    public void onProgressChanged(ProgressType progressType, DeviceException e)
    {
        // For single-device commands, both ON_COMMAND_ENQUEUED and ON_DEVICE_FOUND refresh the
        // bundle device's data from its stored scan record and MAC; other progress types are
        // ignored.
        switch (progressType)
        {
            case ON_COMMAND_ENQUEUED:
            case ON_DEVICE_FOUND:
                if (!currentCmdBundle.getCommand().isMultipleDeviceSearch())
                {
                    Device device = currentCmdBundle.getDevice();
                    device.getData().updateByScanRecord(device.getScanRecord(), device.getScanRecordObj(), device.getMac());
                }
                break;
        }
    }

    @Override
    public List<Integer> getNecessaryBleCommandIds(DeviceAction action)
    {
        return new IBeaconActionType(action.getType()).getNecessaryBleCommandIds(action, 0);
    }

    @Override
    public void onCharacteristicChanged(BleDevice gatt, BluetoothGattCharacteristic characteristic, byte[] value)
    {
        try
        {
            // The UUID is rewrapped as a ParcelUuid so it can be matched against IBeaconCmdConfig
            // entries and carried by the read command.
            ParcelUuid receivedCharacteristicUuid = ParcelUuid.fromString(characteristic.getUuid().toString());
            IBeaconBleReadCommand readCommand = new IBeaconBleReadCommand(receivedCharacteristicUuid, value);

            LogUtil.d(TAG, "onCharacteristicChanged", LogUtil.createLogData(
                    "\n-----------onCharacteristicChanged--------------"
                    + "\nread characteristic: " + characteristic.getUuid().toString()
                    + "\n(hex): " + BaseUtil.byteArrayToHex(value)
                    + "\n--------------------------------"));

            // Update iBeaconData with received data
            if (updateData(readCommand))
                super.onDataChanged(currentCmdBundle.getCurrentProgress(ProgressType.ON_DATA_CHANGED, null));

            // Check if connection is in ready state
            if (currentCmdBundle.getDevice().getConnectionState() != DeviceConnectionState.CONNECTION_READY)
            {
                // The notified value has already been stored and reported above, so notifications
                // arriving before CONNECTION_READY still update the device data; only the action
                // handling below is skipped.
                LogUtil.d(TAG, "onCharacteristicChanged, connection not ready yet");
                return;
            }

            // From here on the notification is treated as a possible response to the action in
            // progress; each early return only logs and leaves that action as it is.
            DeviceAction currentAction = currentCmdBundle.getCommand().getCurrentAction();
            if (currentAction == null)
            {
                LogUtil.d(TAG, "onCharacteristicChanged, no current action");
                return;
            }

            if (!currentCmdBundle.isResponseHandlerActivated())
            {
                // executeCurrentAction arms the response handler only when responseExpected is
                // true, so notifications for actions that expect no response stop here.
                LogUtil.d(TAG, "response handler not activated");
                return;
            }

            // Only write actions are handled here
            IBeaconActionType actionType = new IBeaconActionType(currentAction.getType());
            if (actionType.isReadAction(currentAction))
            {
                // Read actions are completed in the read branch of the execute callback in
                // executeCurrentAction, not by notifications.
                LogUtil.d(TAG, "onCharacteristicChanged, current action is not a write action -> break");
                return;
            }

            // Check if characteristic uuid is known
            IBeaconCmdConfig cmdConfig = IBeaconCmdConfig.getByCharUuid(readCommand.getCharacteristicUuid());
            // A characteristic with no IBeaconCmdConfig entry cannot be tied to a command id, so
            // it cannot count as the answer to this action.
            if (cmdConfig == null)
            {
                LogUtil.d(TAG, "onCharacteristicChanged, no cmdConfig found from read data",
                        LogUtil.createLogData("readUuid: " + readCommand.getCharacteristicUuid()));
                return;
            }

            // Check if characteristic fits to currentActionType
            if (!actionType.notifiedDataFitsToOriginalCmd(currentAction, cmdConfig.getCmdId()))
            {
                LogUtil.d(TAG, "onCharacteristicChanged, read data not fits to currentActionType",
                        LogUtil.createLogData("currentActionType: " + currentAction.getType() + ", readUuid: " + readCommand.getCharacteristicUuid()));
                return;
            }

            // Check if received response is expected
            if (!actionType.isExpectedResponseReceived(currentCmdBundle.getCommand(), currentAction, (IBeaconData) currentCmdBundle.getDevice().getData()))
            {
                // isExpectedResponseReceived inspects the IBeaconData that updateData has just
                // changed, so this check has to come after the update at the top of the method.
                LogUtil.d(TAG, "onCharacteristicChanged, response received but has response was not expected");
                return;
            }

            // Mark action was received & processed successfully
            currentAction.setActionResponseReceived(true, false);

            // Switch to next action if other callbacks are already finished
            if (currentAction.isCompletelyFinished())
            {
                // The write callback in executeCurrentAction runs the same isCompletelyFinished
                // check after setting its own flag; if this notification arrives first, that
                // callback does the switch later.
                LogUtil.d(TAG, "iWeech, expected response received, action completely finished, switchToNextAction...");
                currentCmdBundle.switchToNextAction();
            } else
                LogUtil.d(TAG, "iWeech, expected response received, but onCharacteristicWrite() not received yet.");
        }
        // Send finished with exception if exception is thrown
        catch(DeviceException e)
        {
            // Exceptions are not rethrown from here; the failure reaches callers by ending the
            // current bundle with it, and anything other than a DeviceException is wrapped as
            // UNHANDLED_EXCEPTION.
            currentCmdBundle.finishProgress(e);
        }
        catch(Exception e)
        {
            currentCmdBundle.finishProgress(new DeviceException(ProgressErrorType.UNHANDLED_EXCEPTION, "unhandled exception in onCharacteristicChanged", e));
        }
    }

    @Override
    public void startBleScan(DeviceCommand deviceCommand)
    {
        if (deviceCommand.getSettings().getDelayedEnableNotification() < minDelayedNotificationValue)
            deviceCommand.getSettings().setDelayedEnableNotification(minDelayedNotificationValue);

        // The handler gets the settings object that was adjusted above, so the raised notification
        // delay applies to this scan.
        bleHandler.startScan(deviceCommand.getSettings(), IBeaconUtil.bleFilterList);
    }

    @Override
    public void executeCurrentAction(DeviceAction currentAction) throws DeviceException
    {
        final DeviceCommand deviceCommand = currentCmdBundle.getCommand();
        final IBeaconActionType actionType = new IBeaconActionType(currentAction.getType());
        final IBeaconData iBeaconData = (IBeaconData)currentCmdBundle.getDevice().getData();

        final int actionIndex = currentAction.getCurrentBleCommandId(this);
        // A negative id is treated as nothing to send: the action is skipped and the bundle moves
        // on without any BLE traffic.
        if (actionIndex < 0)
        {
            currentCmdBundle.switchToNextAction();
            return;
        }

        boolean isReadAction = actionType.isReadAction(currentAction);

        // 0 = read characteristic, 1 = write characteristic
        int actionType_ = isReadAction ? 0 : 1;
        final IBeaconBleCommand characteristicCommand =  isReadAction ?
                IBeaconBleReadCommand.getReadCommand(actionIndex)
                : IBeaconBleWriteCommand.getWriteCommand(currentAction, actionIndex);

        // Having no command for this id and direction also skips the action instead of failing the
        // bundle.
        if(characteristicCommand == null)
        {
            currentCmdBundle.switchToNextAction();
            return;
        }

        // Check if  password already has been set
        if(iBeaconData.isBleAuthOk()
                && (actionType.getNumVal() == 300))
        {
            LogUtil.d(TAG, "password already set, --> switchToNextAction()");
            currentCmdBundle.switchToNextAction();
            return;
        }

        // Runs before the response flag may be set below; both callbacks later test
        // isCompletelyFinished on this action.
        currentAction.resetFinished();

        final boolean waitForNotificationChanged = actionType.responseExpected(currentAction, actionIndex);
        // With a response expected, the action needs both the execute callback and a matching
        // notification or read result; otherwise the response is marked received at once, so the
        // execute callback alone completes the action.
        if(waitForNotificationChanged)
        {
            int timeoutMs = deviceCommand.getSettings().getActionTimeoutMs();
            // Armed before the command is sent, so a fast notification is not turned away by the
            // isResponseHandlerActivated check in onCharacteristicChanged.
            currentCmdBundle.activateResponseHandler(timeoutMs);
        }
        else
        {
            currentAction.setActionResponseReceived(true, false);
        }
        // Send command after response handler is activated

        ParcelUuid executeCharacteristicUuid =
                actionType.getNumVal() == 300 || actionType.getNumVal() == 201
                ? IBeaconUtil.serviceUuidPw
                : IBeaconUtil.serviceUuidDevice;

        // After a write, queue a read of the same value to verify it
        if (actionType_ == 1)
        {
            // Only types 100, 101, 102 and 105 get a follow-up action, of the same type and placed
            // right after this one; for example, writing type 101 queues DeviceAction(101, -1),
            // whose read then runs checkMinorIdWasWrittenSuccessfully. The follow-up is queued
            // before the write is sent.
            if (currentAction.getType().intValue() == 100) {
                deviceCommand.insertAfterCurrentAction(new DeviceAction(100, -1), 1);
            } else if (currentAction.getType().intValue() == 101) {
                deviceCommand.insertAfterCurrentAction(new DeviceAction(101, -1), 1);
            } else if (currentAction.getType().intValue() == 102) {
                deviceCommand.insertAfterCurrentAction(new DeviceAction(102, -1), 1);
            } else if (currentAction.getType().intValue() == 105) {
                deviceCommand.insertAfterCurrentAction(new DeviceAction(105, -1), 1);
            }
        }

        // Send command over BleHandler
        executeAction(actionType_, executeCharacteristicUuid, currentCmdBundle.getBleDevice(), characteristicCommand, new CharacteristicActionCallback()
        {
            @Override
            public void onCharacteristicAction(int bleActionType, BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
            {
                // bleActionType uses the same coding as actionType_ above: 0 for a read, 1 for a
                // write.
                try
                {
                    // Log received data
                    LogUtil.d(TAG, "onCharacteristicAction", LogUtil.createLogData(
                            "type: " + BleUtil.getBleActionTypeName(bleActionType)
                            + ", characteristic: " + characteristic.getUuid().toString()
                    ));

                    // Report the action as sent on its first BLE command
                    if (currentAction.getCurrentBleCommandIndex() == 0)
                        currentCmdBundle.progressCallback(ProgressType.ON_ACTION_SENT, null);

                    // Records that the BLE execute callback arrived; when a response is still
                    // expected, the isCompletelyFinished check below also needs the notification
                    // to have been marked.
                    currentAction.setActionExecuteCallbackReceived(true);

                    // Remember the written value so the following read can verify it
                    if (bleActionType == 1) {
                        // The written value is stored before any switch, so the queued follow-up
                        // action can compare against it; type 102 stores the string value, the
                        // other types the numeric value.
                        if (currentAction.getType().intValue() == 100) {
                            iBeaconData.setWrittenMajorId(currentAction.getValue());
                        } else if (currentAction.getType().intValue() == 101) {
                            iBeaconData.setWrittenMinorId(currentAction.getValue());
                        } else if (currentAction.getType().intValue() == 102) {
                            iBeaconData.setWrittenUuid(currentAction.getStringValue());
                        } else if (currentAction.getType().intValue() == 105) {
                            iBeaconData.setWrittenTxPower(currentAction.getValue());
                        }
                    }

                    // Switch to next action if other callbacks are already finished
                    if(!waitForNotificationChanged)
                        currentCmdBundle.switchToNextAction();
                    else if (bleActionType == 1)
                    {

                        // A write that expects a notification waits here until
                        // onCharacteristicChanged has marked the response, and that handler then
                        // does the switch.
                        if(currentAction.isCompletelyFinished())
                        {
                            LogUtil.d(TAG, "iBeacon, onCharacteristicAction() received, action completely finished, switchToNextAction...");
                            currentCmdBundle.switchToNextAction();
                        }
                        else
                            LogUtil.d(TAG, "iBeacon, onCharacteristicAction() received, but notify not received yet.");
                    }
                    else if (bleActionType == 0)
                    {
                        // For reads the value arrives in this callback rather than as a
                        // notification, so it is parsed and stored here the same way
                        // onCharacteristicChanged does.
                        ParcelUuid readCharUuid = ParcelUuid.fromString(characteristic.getUuid().toString());
                        IBeaconCmdConfig cmdConfig = IBeaconCmdConfig.getByCharUuid(readCharUuid);
                        if (cmdConfig != null)
                        {
                            IBeaconBleReadCommand readCommand = new IBeaconBleReadCommand(readCharUuid, characteristic.getValue());
                            if (updateData(readCommand))
                                iBeaconModule.onDataChanged(currentCmdBundle.getCurrentProgress(ProgressType.ON_DATA_CHANGED, null));

                            // Check if read data fits to the read action
                            if (actionType.notifiedDataFitsToOriginalCmd(currentAction, cmdConfig.getCmdId()))
                            {
                                // Mark action was received & processed successfully
                                currentAction.setActionResponseReceived(true, false);

                                // These checks run after updateData has stored the value just
                                // read. A failed check throws, and the catch below turns it into
                                // finishProgress, so the command ends with
                                // BLE_EXECUTE_ACTION_FAILED and the message carries both the
                                // written and the read value.
                                if (currentAction.getType().intValue() == 100 && !iBeaconData.checkMajorIdWasWrittenSuccessfully()) {
                                    throw new DeviceException(ProgressErrorType.BLE_EXECUTE_ACTION_FAILED, "write majorId failed, written majorId: " + iBeaconData.getWrittenMajorId() + ", checked majorId: " + iBeaconData.getMajorId());
                                } else if (currentAction.getType().intValue() == 101 && !iBeaconData.checkMinorIdWasWrittenSuccessfully()) {
                                    throw new DeviceException(ProgressErrorType.BLE_EXECUTE_ACTION_FAILED, "write minorId failed, written minorId: " + iBeaconData.getWrittenMinorId() + ", checked minorId: " + iBeaconData.getMinorId());
                                } else if (currentAction.getType().intValue() == 102 && !iBeaconData.checkUuidWasWrittenSuccessfully()) {
                                    throw new DeviceException(ProgressErrorType.BLE_EXECUTE_ACTION_FAILED, "write uuid failed, written uuid: " + iBeaconData.getWrittenUuid() + ", checked uuid: " + iBeaconData.getUuid());
                                } else if (currentAction.getType().intValue() == 105 && !iBeaconData.checkTxPowerWasWrittenSuccessfully()) {
                                    throw new DeviceException(ProgressErrorType.BLE_EXECUTE_ACTION_FAILED, "write txPower failed, written txPower: " + iBeaconData.getWrittenTxPower() + ", checked txPower: " + iBeaconData.getTxPower());
                                }
                                // Reads advance without an isCompletelyFinished check, since the
                                // execute callback flag was set above and the response was marked
                                // just before.
                                currentCmdBundle.switchToNextAction();
                            }
                            else
                                LogUtil.d(TAG, "read characteristic not fits to actionType", LogUtil.createLogData(
                                        "uuid: " + readCharUuid.getUuid().toString()
                                                + ", actionType: " + currentAction.getType()
                                ));



                        }
                        else
                            LogUtil.w(TAG, "read characteristic uuid is unknown, uuid: " + readCharUuid.getUuid().toString());
                    } // reading characteristic action
                }
                // Send finished with exception if exception is thrown
                catch(DeviceException e)
                {
                    // Kept apart from the general catch so verification failures keep their own
                    // error type instead of becoming UNHANDLED_EXCEPTION.
                    currentCmdBundle.finishProgress(e);
                }
                catch(Exception e)
                {
                    currentCmdBundle.finishProgress(new DeviceException(ProgressErrorType.UNHANDLED_EXCEPTION, e));
                }
            }
        });
    }
    /**
     * Stores a read or notified value in the bundle device's data. A null or empty payload returns
     * false without calling update, so a zero-length notification triggers no ON_DATA_CHANGED;
     * otherwise the result of DeviceData.update decides.
     */
    private boolean updateData(IBeaconBleReadCommand readCommand) throws DeviceException
    {
        byte[] readData = readCommand.getData();
        return (readData != null
                && readData.length > 0)
                && currentCmdBundle.getDevice().getData().update(readCommand);
    }
    /**
     * Sends one BLE read or write through bleHandler, taking the characteristic UUID and payload
     * from the command and the timeout from the current command's settings; the outcome comes back
     * through the callback.
     */
    private boolean executeAction(int actionType, final ParcelUuid executeServiceUuid, BleDevice gatt, IBeaconBleCommand characteristicCommand, CharacteristicActionCallback callback)
    throws DeviceException
    {
        return bleHandler.executeAction(actionType, gatt, executeServiceUuid, characteristicCommand.getCharacteristicUuid(), characteristicCommand.getData(), currentCmdBundle.getCommand().getSettings().getActionTimeoutMs(), callback);
    }
}
