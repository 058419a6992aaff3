/*
 * Connects the app's device-control framework to one BLE device type through a lazily created
 * singleton module. On CONNECTED it writes an auth command built from the action-300 key and the
 * configured user id, and sets isPendingAuth. onCharacteristicChanged then waits for the auth
 * reply, enables notifications and reports the connection ready. After that, executeCurrentAction
 * sends one BLE read or write per call. The action advances from the read/write callback or from a
 * matching notification, whichever completes it last. Every step works on the shared
 * currentCmdBundle, so each one assumes a command is active.
 */
package com.renrivo.labs.iweechlibrary;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.ParcelUuid;

import com.renrivo.labs.deviceControlLibrary.Device;
import com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.BleDevice;
import com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.BleUtil;
import com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.interfaces.CharacteristicActionCallback;
import com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.interfaces.SetNotificationsCallback;
import com.renrivo.labs.deviceControlLibrary.DeviceBle.DeviceConnectionState;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceAction;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceCommand;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceCommandBundle;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceCommandSettings;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceData;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.Exception.DeviceException;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.ProgressErrorType;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.ProgressType;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.SetNotificationData;
import com.renrivo.labs.deviceControlLibrary.DeviceControlApp;
import com.renrivo.labs.deviceControlLibrary.DeviceControlModule;
import com.renrivo.labs.deviceControlLibrary.DeviceProgress;
import com.renrivo.labs.deviceControlLibrary.ModuleType;
import com.renrivo.labs.deviceControlLibrary.Util.BaseUtil;
import com.renrivo.labs.deviceControlLibrary.Util.LogUtil;
import com.renrivo.labs.iweechlibrary.IWeechCmd.Enum.IWeechActionType;
import com.renrivo.labs.iweechlibrary.IWeechCmd.IWeechBleCommand;
import com.renrivo.labs.iweechlibrary.IWeechCmd.IWeechBleReadCommand;
import com.renrivo.labs.iweechlibrary.IWeechCmd.IWeechBleWriteCommand;
import com.renrivo.labs.iweechlibrary.IWeechCmd.IWeechCmdConfig;
import com.renrivo.labs.iweechlibrary.IWeechState.IWeechData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class IWeechModule extends DeviceControlModule
{
    private static final String TAG = BaseUtil.createTag(IWeechModule.class);
    /**
     * Holds the single instance that getInstance creates on its first call. destroy in this class
     * does not reset it, so later calls return the same object and ignore the arguments they pass.
     */
    private static IWeechModule iWeechModule = null;

    /**
     * Is true from the auth write until the device's auth reply is validated or the next command
     * starts. While it is set, onCharacteristicChanged only looks for the auth reply and skips all
     * action handling.
     */
    private boolean isPendingAuth = false;


    // ------------------------------------ Public API -------------------------------


    /**
     * creates a new instance or returns the existing module singleton
     *
     * @param app handler to application
     * @param appSettings
     * @return the new or existing module instance
     */
    public static synchronized IWeechModule getInstance(DeviceControlApp app, IWeechAppSettings appSettings, DeviceCommandSettings cmdSettings)
    {
        // The method is synchronized, so two callers cannot create two modules. The app, settings
        // and command settings are used only by the call that creates the instance.
        if (iWeechModule == null)
            iWeechModule = new IWeechModule(app, appSettings, cmdSettings);
        return iWeechModule;
    }

    public IWeechAppSettings getIWeechAppSettings()
    {
        // The cast relies on deviceAppSettings being the IWeechAppSettings object that the private
        // constructor handed to the superclass.
        return (IWeechAppSettings) deviceAppSettings;
    }

    // private due to singleton
    private IWeechModule(DeviceControlApp app, IWeechAppSettings appSettings, DeviceCommandSettings cmdSettings)
    {
        super(ModuleType.IWeech, app, appSettings, cmdSettings);

        // Rebuilds BaseUtil's pretty Gson once, when the singleton is created.
        IWeechUtil.registerGsonTypeAdapters();
        LogUtil.d(TAG, "IWeechModule initialized");
    }

    @Override
    public void destroy()
    {
        super.destroy();
    }

    @Override
    public void onConnectionStateChanged(DeviceProgress progress)
    {
        // The superclass sees the state change first; this override acts only on CONNECTED, where
        // it starts authentication.
        super.onConnectionStateChanged(progress);
        switch (progress.getDevice().getConnectionState())
        {
            case CONNECTED:
                try
                {
                    // The key is the string value of the first action of type 300 in the current
                    // command. It is null when the command has no such action.
                    String authKey = IWeechUtil.getAuthKey(currentCmdBundle.getCommand());
                    if (authKey == null)
                        throw new DeviceException(ProgressErrorType.INVALID_PARAMETER, "ble auth key is missing!");

                    // The check uses String.length(), so the key must be exactly AUTH_KEY_SIZE
                    // (16) characters; a 15-character key fails with INVALID_PARAMETER.
                    if (authKey.length() != IWeechUtil.AUTH_KEY_SIZE)
                        throw new DeviceException(ProgressErrorType.INVALID_PARAMETER, "invalid ble auth key length: " + authKey.length() + ". Length must be " + IWeechUtil.AUTH_KEY_SIZE + " bytes.");

                    // The user id comes from the module's app settings; a null or empty id ends
                    // the command with INVALID_PARAMETER before anything is written.
                    String userId = this.getIWeechAppSettings().getiWeechUserId();
                    if (userId == null || userId.length() == 0)
                        throw new DeviceException(ProgressErrorType.INVALID_PARAMETER, "userId of iWeech-Module is not set!");

                    // When getAuthCommand returns null, only a warning is logged: the flag stays
                    // false and no auth is sent.
                    IWeechBleWriteCommand cmd = IWeechBleWriteCommand.getAuthCommand(userId, authKey);
                    if (cmd != null)
                    {
                        // The flag is set before the write so that an auth reply arriving as a
                        // notification is routed to the auth branch of onCharacteristicChanged.
                        isPendingAuth = true;
                        // Arms the bundle's response handler with the command's action timeout
                        // while the auth reply is awaited. The write callback below is left empty
                        // because only the notification matters.
                        currentCmdBundle.activateResponseHandler(currentCmdBundle.getCommand().getSettings().getActionTimeoutMs());
                        // write action (1); the auth result arrives via onCharacteristicChanged()
                        executeAction(1, currentCmdBundle.getBleDevice(), cmd, new CharacteristicActionCallback()
                        {
                            @Override
                            public void onCharacteristicAction(int action, BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int charCallbackType)
                            {
                            }
                        });
                    } else
                        LogUtil.w(TAG, "not possible to execute auth, no auth command available");
                } catch (DeviceException authEx)
                {
                    // Validation errors finish the current command's progress with their own error
                    // type. Any other exception is wrapped as UNHANDLED_EXCEPTION.
                    currentCmdBundle.finishProgress(authEx);
                } catch (Exception ex)
                {
                    currentCmdBundle.finishProgress(new DeviceException(ProgressErrorType.UNHANDLED_EXCEPTION, ex));
                }
                break;
        }
    }

    @Override
    public List<Integer> getDefaultOnlineAuthorizationActions()
    {
        // Returns action types 301 and 302, the pair that executeCurrentAction and IWeechUtil
        // treat as the WLAN settings actions. The list is built fresh on each call, so callers may
        // modify it.
        return new ArrayList<>(Arrays.asList(new Integer[]{Integer.valueOf(301), Integer.valueOf(302)}));
    }

    @Override
    public boolean isSupportedActionType(Integer nativeActionType)
    {
        // Whether a native type is supported is decided entirely by the IWeechActionType wrapper.
        IWeechActionType actionType = new IWeechActionType(nativeActionType);
        return actionType.isSupported();
    }

    @Override
    public void onAddedScanResult(Device addedDevice)
    {

    }

    @Override
    public DeviceData getEmptyDeviceData()
    {
        // Device data must be an IWeechData, because onCharacteristicChanged and
        // executeCurrentAction cast getData() to it.
        return new IWeechData();
    }

    @Override
    protected void onCommandFinished(DeviceCommand finishedCommand, DeviceProgress finishProgress, DeviceException finishException)
    {
    }

    @Override
    public void onExecuteNextCommand(DeviceCommandBundle cmdBundle, boolean isStartup)
    {
        // Clears a pending-auth flag left over from an earlier command, so a new command never
        // starts in the auth branch.
        isPendingAuth = false;
    }

    @Override
    public void onProgressChanged(ProgressType progressType, DeviceException exception)
    {
        switch (progressType)
        {
            case ON_ACTION_SENT:
                break;
            case ON_DATA_CHANGED:
                break;
        }
    }

    @Override
    public List<Integer> getNecessaryBleCommandIds(DeviceAction action)
    {
        // Passes start index 0, so the list covers the action's BLE commands from its first one.
        IWeechActionType actionType = new IWeechActionType(action.getType());

        // return native commands of actiontype here
        return actionType.getNecessaryBleCommandIds(action, 0);
    }

    @Override
    public boolean verifyDeviceFound(BleDevice bleDevice)
    {
        // Every device found by the scan is accepted without further checks.
        return true;
    }

    // notifications from device
    @Override
    public void onCharacteristicChanged(BleDevice bleDevice, BluetoothGattCharacteristic characteristic, byte[] data)
    {
        try
        {
            // Converts the UUID to a ParcelUuid so the read command matches the ParcelUuid keys
            // that IWeechCmdConfig uses.
            ParcelUuid charUuid = ParcelUuid.fromString(characteristic.getUuid().toString());
            IWeechBleReadCommand cmd = new IWeechBleReadCommand(charUuid, data);
            LogUtil.d(TAG, "onCharacteristicChanged", LogUtil.createLogData("\n-----------onCharacteristicChanged--------------\n" +
                    "read characteristic: " + characteristic.getUuid().toString() + "\n" +
                    "(hex): " + BaseUtil.byteArrayToHex(data) + "\n" +
                    "--------------------------------"));

            // update internal data cache
            if (updateData(cmd))
                super.onDataChanged(currentCmdBundle.getCurrentProgress(ProgressType.ON_DATA_CHANGED, null));

            // Device data is updated before this check. That lets isBleAuthOk below see the value
            // carried by the auth reply itself.
            if (isPendingAuth)
            {
                // The auth characteristic is characteristic 0 of config entry 0, the same one
                // startBleScan adds to the scan's read list.
                IWeechCmdConfig authCmdConfig = IWeechCmdConfig.get(0);
                if (authCmdConfig == null)
                {
                    LogUtil.w(TAG, "onCharacteristicChanged, no auth characteristic found");
                    return;
                }

                ParcelUuid authCharUuid = authCmdConfig.getCharacteristic(0);
                // While auth is pending, notifications from any other characteristic are dropped
                // here, after their data has already been stored.
                if (authCharUuid == null || !cmd.isCharacterType(authCharUuid.getUuid().toString()))
                {
                    LogUtil.w(TAG, "onCharacteristicChanged, isPendingAuth but received cmd is not auth-cmd");
                    return;
                }

                // If the device data does not report auth as OK, the flag stays set and the module
                // keeps waiting for another auth reply.
                if (!((IWeechData) currentCmdBundle.getDevice().getData()).isBleAuthOk())
                {
                    LogUtil.d(TAG, "onCharacteristicChanged, received auth, auth not validated");
                    return;
                }

                isPendingAuth = false;
                LogUtil.d(TAG, "onCharacteristicChanged, auth VALIDATED");

                // The response timeout is cleared once auth succeeds. ON_CONNECTION_READY is
                // reported only after the notifications are set, and only when the callback
                // reports success; with no notifications to set, it is reported at once.
                List<SetNotificationData> setNotificationDatas = IWeechCmdConfig.getSetNotificationDataList();
                currentCmdBundle.clearResponseTimeout();
                if (setNotificationDatas.size() > 0)
                {
                    bleHandler.setNotifications(currentCmdBundle.getBleDevice(), setNotificationDatas, currentCmdBundle.getCommand().getSettings().getActionTimeoutMs(), false, new SetNotificationsCallback()
                    {
                        @Override
                        public void onSetNotification(int action, boolean setNotification, BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int charCallbackType)
                        {
                            if (setNotification)
                                onBleConnectionUpdate(ProgressType.ON_CONNECTION_READY, currentCmdBundle.getBleDevice());
                        }
                    });
                } else
                    onBleConnectionUpdate(ProgressType.ON_CONNECTION_READY, currentCmdBundle.getBleDevice());
                // Returns so the auth reply is never also matched against a command action.
                return;
            }
            // Outside auth, notifications are matched against actions only once the device is
            // CONNECTION_READY.
            if (currentCmdBundle.getDevice().getConnectionState() != DeviceConnectionState.CONNECTION_READY)
            {
                LogUtil.d(TAG, "onCharacteristicChanged, connection not ready yet");
                return;
            }

            DeviceAction currentAction = currentCmdBundle.getCommand().getCurrentAction();
            if (currentAction == null)
            {
                LogUtil.d(TAG, "onCharacteristicChanged, no current action");
                return;
            }

            // A notification counts as a response only if executeCurrentAction armed the response
            // handler, which it does when it decides to wait for a notification.
            if (!currentCmdBundle.isResponseHandlerActivated())
            {
                LogUtil.d(TAG, "response handler not activated");
                return;
            }

            IWeechActionType actionType = new IWeechActionType(currentAction.getType());
            // Read actions are completed from the read callback in executeCurrentAction, so
            // notifications are ignored for them.
            if (actionType.isReadAction(currentAction))
            {
                LogUtil.d(TAG, "onCharacteristicChanged, current action is not a write action -> break");
                return;
            }

            // Maps the notifying characteristic back to its config entry to get the cmd id that
            // the action type checks against.
            IWeechCmdConfig cmdConfig = IWeechCmdConfig.getByCharUuid(cmd.getCharacteristicUuid());
            if (cmdConfig == null)
            {
                LogUtil.d(TAG, "onCharacteristicChanged, no cmdConfig found from read data", LogUtil.createLogData("readUuid: " + cmd.getCharacteristicUuid()));
                return;
            }

            if (!actionType.notifiedDataFitsToOriginalCmd(currentAction, cmdConfig.getCmdId()))
            {
                LogUtil.d(TAG, "onCharacteristicChanged, read data not fits to currentActionType", LogUtil.createLogData("currentActionType: " + currentAction.getType() + ", readUuid: " + cmd.getCharacteristicUuid()));
                return;
            }

            // The expected value is checked against device data that was already updated from this
            // notification.
            boolean expectedResponseReceived = actionType.isExpectedResponseReceived(currentCmdBundle.getCommand(), currentAction, (IWeechData) currentCmdBundle.getDevice().getData());
            if (!expectedResponseReceived)
            {
                LogUtil.d(TAG, "onCharacteristicChanged, response received but has response was not expected");
                return;
            }

            // Both paths that can complete a write check isCompletelyFinished: this one after the
            // response and onCharacteristicAction after the execute callback. Whichever of the two
            // arrives second calls switchToNextAction.
            currentAction.setActionResponseReceived(true, false);

            if (currentAction.isCompletelyFinished())
            {
                LogUtil.d(TAG, "iWeech, expected response received, action completely finished, switchToNextAction...");
                currentCmdBundle.switchToNextAction();
            } else
            {
                LogUtil.d(TAG, "iWeech, expected response received, but onCharacteristicWrite() not received yet.");
            }
        } catch (DeviceException cmdEx)
        {
            // Any error while handling a notification ends the current command's progress.
            currentCmdBundle.finishProgress(cmdEx);
        } catch (Exception ex)
        {
            currentCmdBundle.finishProgress(new DeviceException(ProgressErrorType.UNHANDLED_EXCEPTION, "unhandled exception in onCharacteristicChanged", ex));
        }
    }

    @Override
    public void startBleScan(DeviceCommand deviceCmd)
    {
        IWeechCmdConfig cmdConfig = null;
        List<ParcelUuid> interestedCharacteristics = new ArrayList<>();
        ParcelUuid scanCharacteristic = null;

        // Optional: Add your characteristics to read after a scan event
        cmdConfig = IWeechCmdConfig.get(0);  // optional
        // Config entry 0 is optional. When it and its characteristic 0 exist, the scan also reads
        // that characteristic; otherwise the list stays empty.
        if (cmdConfig != null)
        {
            scanCharacteristic = cmdConfig.getCharacteristic(0);
            if (scanCharacteristic != null)
                interestedCharacteristics.add(scanCharacteristic);
        }

        // The scan is filtered by the device's service UUID from IWeechUtil and uses the current
        // command's settings.
        bleHandler.startScan(deviceCmd.getSettings(), IWeechUtil.serviceUuidDevice, true, interestedCharacteristics);
    }

    @Override
    public void executeCurrentAction(DeviceAction currentAction) throws DeviceException
    {
        final DeviceCommand currentCmd = currentCmdBundle.getCommand();
        final IWeechActionType actionType = new IWeechActionType(currentAction.getType());
        IWeechData data = (IWeechData) currentCmdBundle.getDevice().getData();
        // A negative id means the action has no further BLE command to send, so execution skips to
        // the next action.
        int currentNativeBleCommandId = currentAction.getCurrentBleCommandId(this);
        if (currentNativeBleCommandId < 0)
        {
            currentCmdBundle.switchToNextAction();
            return;
        }

        // 0 = read, 1 = write
        int actionTypeLocal = 0;
        // The local codes are 0 for read and 1 for write. executeAction receives the same codes,
        // and the callback below branches on them.
        if (!actionType.isReadAction(currentAction))
            actionTypeLocal = 1;

        IWeechBleCommand cmd = null;
        if (actionTypeLocal == 0)
        {
            cmd = IWeechBleReadCommand.getReadCommand(currentNativeBleCommandId);
        } else
        {
            cmd = IWeechBleWriteCommand.getWriteCommand(currentAction, currentNativeBleCommandId);
        }

        // If no BLE command can be built for this id, the action is skipped rather than failed.
        if (cmd == null)
        {
            currentCmdBundle.switchToNextAction();
            return;
        }

        // Clears the response and callback flags left by the previous BLE command, so stale flags
        // cannot complete this send early.
        currentAction.resetFinished();

        // responseExpected decides whether a write must also wait for a change notification from
        // the device.
        boolean waitForCharNotify = actionType.responseExpected(currentAction, currentNativeBleCommandId);
        if (actionTypeLocal == 1 && waitForCharNotify)
        {
            // what to do if value is already set to the expected value? how to go into callback, if our write doesnt have any effect?
            // here it could be quicker to send a read value instead, and check if the values match to the expected value first...
            if (IWeechBleWriteCommand.isExpectedResponseAlreadySet(currentAction, currentNativeBleCommandId, data))
            {
                // The device already holds the target value, so the write may produce no change
                // notification; waiting for one is dropped.
                waitForCharNotify = false;
            }
        }

        // SetWlanConfig requires 2 writes to 2 different uuids, wait for notify of last cmdId
        if (currentAction.getType().intValue() == 301 || currentAction.getType().intValue() == 302)
        {
            // Both a type-301 and a type-302 action with non-empty strings must be in the command.
            // Otherwise INVALID_PARAMETER is thrown to the caller before anything is written.
            if (!IWeechUtil.isValidSetWlanSettingsCommand(currentCmdBundle.getCommand()))
                throw new DeviceException(ProgressErrorType.INVALID_PARAMETER, "invalid command provided to update WLAN-config, wlanSsid and WlanPsk must be set in one command.");

            // Forces a wait only on the pair member that comes later in the command. With 301 at
            // index 0 and 302 at index 2, 302 waits because 2 <= 0 is false. The flag for 301
            // keeps whatever value was computed above.
            if (IWeechUtil.getIsLastOfWlanCmdSettingsActions(currentCmd, currentAction.getType()))
                waitForCharNotify = true;
        }

        // When waiting, the response handler is armed with the command's action timeout. Otherwise
        // the response is marked received up front, so the execute callback alone completes the
        // action.
        if (waitForCharNotify)
        {
            int commandTimeout = currentCmd.getSettings().getActionTimeoutMs();
            currentCmdBundle.activateResponseHandler(commandTimeout);
        } else
            currentAction.setActionResponseReceived(true, false);

        // Makes a final copy of the wait decision so the anonymous callback can read it.
        final boolean waitForNotificationChanged = waitForCharNotify;
        executeAction(actionTypeLocal, currentCmdBundle.getBleDevice(), cmd, new CharacteristicActionCallback()
        {
            @Override
            public void onCharacteristicAction(int action, BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int charCallbackType)
            {
                try
                {
                    LogUtil.d(TAG, "onCharacteristicAction", LogUtil.createLogData(
                            "type: " + BleUtil.getBleActionTypeName(action)
                                    + ", characteristic: " + characteristic.getUuid().toString()));

                    // generate send progress if this is the first command to be send
                    if (currentAction.getCurrentBleCommandIndex() == 0)
                        currentCmdBundle.progressCallback(ProgressType.ON_ACTION_SENT, null);

                    // The execute callback is recorded before any completion check, so
                    // isCompletelyFinished can see it.
                    currentAction.setActionExecuteCallbackReceived(true);
                    // Without a wait, the action advances as soon as the BLE operation reports
                    // back, whatever data it returned.
                    if (!waitForNotificationChanged)
                    {
                        // ignore response of command and switch to next action
                        currentCmdBundle.switchToNextAction();
                    } else
                    {
                        // For a write that waits, the action finishes here only if the matching
                        // notification has already been handled in onCharacteristicChanged.
                        if (action == 1)
                        {
                            // wait until the expected notification is received in onCharacteristicChanged()

                            if (currentAction.isCompletelyFinished())
                            {
                                LogUtil.d(TAG, "iWeech, onCharacteristicAction() received, action completely finished, switchToNextAction...");
                                currentCmdBundle.switchToNextAction();
                            } else
                            {
                                LogUtil.d(TAG, "iWeech, onCharacteristicAction() received, but notify not received yet.");
                            }
                        } else if (action == 0)
                        {
                            // process received read, compare with actionType
                            ParcelUuid charUuid = ParcelUuid.fromString(characteristic.getUuid().toString());
                            // For a read that waits, the value is stored in device data. The
                            // action advances only when the read's cmd id fits the action;
                            // otherwise it keeps waiting on the armed response handler.
                            IWeechCmdConfig cmdConfig = IWeechCmdConfig.getByCharUuid(charUuid);
                            if (cmdConfig != null)
                            {
                                IWeechBleReadCommand readCmd = new IWeechBleReadCommand(charUuid,
                                        characteristic.getValue());

                                // update internal data
                                updateData(readCmd);

                                if (actionType.notifiedDataFitsToOriginalCmd(currentAction, cmdConfig.getCmdId()))
                                {
                                    currentAction.setActionResponseReceived(true, false);
                                    currentCmdBundle.switchToNextAction();
                                } else
                                {
                                    LogUtil.d(TAG, "read characteristic not fits to actionType", LogUtil.createLogData("uuid: " + charUuid.getUuid().toString() + ", actionType: " + currentAction.getType()));
                                }
                            } else
                                LogUtil.w(TAG, "read characteristic uuid is unknown, uuid: " + charUuid.getUuid().toString());
                        }
                    }
                } catch (DeviceException ex)
                {
                    // Errors inside the callback end the current command's progress, the same way
                    // as in onCharacteristicChanged.
                    currentCmdBundle.finishProgress(ex);
                } catch (Exception ex)
                {
                    currentCmdBundle.finishProgress(new DeviceException(ProgressErrorType.UNHANDLED_EXCEPTION, ex));
                }
            }
        });
    }


    // ----------------------------------------- native access ------------------------------------------


    private boolean updateData(IWeechBleReadCommand cmd) throws DeviceException
    {
        // An empty payload leaves device data untouched and returns false, so
        // onCharacteristicChanged then raises no ON_DATA_CHANGED progress.
        if (cmd.getData().length > 0)
            return currentCmdBundle.getDevice().getData().update(cmd);
        return false;
    }

    /**
     * execute an action on native bluetooth layer
     *
     * @param actionType
     * @param cmd
     * @return
     */
    private boolean executeAction(int actionType, BleDevice bleDevice, IWeechBleCommand cmd, CharacteristicActionCallback actionCallback) throws DeviceException
    {
        // Passes the 0/1 read-write code, the command's characteristic and bytes, and the current
        // command's action timeout to the shared BLE handler.
        return bleHandler.executeAction(actionType, bleDevice, cmd.getCharacteristicUuid(), cmd.getData(), currentCmdBundle.getCommand().getSettings().getActionTimeoutMs(), actionCallback);
    }


    /**
     * return low number of a version number.
     * increment the number, when api gets changed, to inform caller.
     * @return
     */
    public static int getVersionCode()
    {
        // Encodes the same digits as getVersionName ("0.3.7" gives 37), so the two values must be
        // changed together.
        return 37;
    }

    /**
     * return string representation of version-code (with points like 1.0.3).
     * @return
     */
    public static String getVersionName()
    {
        return "0.3.7";
    }
}
