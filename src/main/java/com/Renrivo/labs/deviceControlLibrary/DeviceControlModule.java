/*
 * Coordinates BLE device commands for one module type. executeCommand checks a command, then on a
 * worker thread enqueues it in the CommandQueue, authenticates it through BackendAuthentication
 * and hands it to the long-lived currentCmdBundle, which drives execution over the BleHandler. BLE
 * events come back through onBleConnectionUpdate and onError and also land on currentCmdBundle, so
 * that bundle, the queue and the settings objects are the state all paths share. Subclasses supply
 * the device-specific parts through the abstract hooks. When a queued command finishes,
 * cmdFinishedCallback dequeues it so the next one can proceed.
 */
package com.renrivo.labs.deviceControlLibrary;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.le.ScanRecord;
import android.content.Context;
import android.os.Build;

import com.renrivo.labs.deviceControlLibrary.Authentication.BackendAuthentication;
import com.renrivo.labs.deviceControlLibrary.Authentication.CheckUserBookingCallback;
import com.renrivo.labs.deviceControlLibrary.Authentication.DeviceKey;
import com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.BleDevice;
import com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.enums.BleMatchMode;
import com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.enums.BleScanMode;
import com.renrivo.labs.deviceControlLibrary.DeviceBle.DeviceCommandCallback;
import com.renrivo.labs.deviceControlLibrary.DeviceBle.DisconnectCallback;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.CommandFinishedCallback;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceAction;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceBooking;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceCommand;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceCommandBundle;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceCommandSettings;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceData;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.Exception.DeviceException;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.ProgressErrorType;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.ProgressType;
import com.renrivo.labs.deviceControlLibrary.Util.BaseUtil;
import com.renrivo.labs.deviceControlLibrary.Util.LogUtil;
import com.renrivo.utilities.logger.LogData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public abstract class DeviceControlModule {

    private static final String TAG = BaseUtil.createTag(DeviceControlModule.class);

    private final ModuleType moduleType;

    private final DeviceControlApp deviceControlApp;
    protected final BackendAuthentication backendAuthentication;
    protected final CommandQueue commandQueue;
    public final BleHandler bleHandler;
    public final DeviceCommandBundle currentCmdBundle;
    /**
     * Field initializers run before the constructor body, so this call finds the field still null
     * and builds the default settings. The constructor replaces them only when it is given
     * non-null settings.
     */
    private DeviceCommandSettings defaultCommandSettings = getDefaultCommandSettings();
    protected DeviceAppSettings deviceAppSettings;

    /**
     * This runs while the superclass is still being constructed, so a subclass implementation runs
     * before that subclass's own field initializers and constructor body.
     */
    private List<Integer> requiresOnlineAuthenticationActions = getDefaultOnlineAuthorizationActions();
    /**
     * Starts as a fresh default list. The setter later swaps in the caller's list by reference.
     */
    private List<Integer> allowedActionsWithoutAuth = getDefaultAllowedActionsWithoutAuth();

    /**
     * Stays -1 until requestPermissions stores a code. While it is negative, isPermissionResult
     * accepts any request code.
     */
    private int requestPermissionCode = -1;


    protected DeviceControlModule(ModuleType moduleType, DeviceControlApp deviceControlApp, DeviceAppSettings appSettings, DeviceCommandSettings defaultCommandSettings) {
        this.moduleType = moduleType;
        this.deviceControlApp = deviceControlApp;
        // A null argument falls back to a default DeviceAppSettings, so deviceAppSettings is
        // non-null for the queue construction two lines below.
        deviceAppSettings = appSettings != null ? appSettings : new DeviceAppSettings();
        // With null, the setter only logs a warning, and the default built by the field
        // initializer stays in place.
        setDefaultCommandSettings(defaultCommandSettings);
        backendAuthentication = new BackendAuthentication(this);
        commandQueue = new CommandQueue(deviceAppSettings.getFallbackCommandExecutionTimeout());
        bleHandler = new BleHandler(this);
        // cmdFinishedCallback is declared further down but is a field initializer, so it is
        // already set when this runs. This bundle lives as long as the module and receives each
        // authenticated command through executeNextCommand.
        currentCmdBundle = DeviceCommandBundle.getEmpty(this, bleHandler, cmdFinishedCallback);
        // finishProgress is called on the empty shared bundle once, before any command has been
        // handed to it.
        currentCmdBundle.finishProgress();
        LogUtil.d(TAG, "deviceControlModule initialized (moduleType: " + moduleType.getNumVal() + ")", getLogData());
    }

    public
    ModuleType getModuleType() {
        return moduleType;
    }

    public
    DeviceControlApp getDeviceControlApp() {
        return deviceControlApp;
    }

    public void destroy() {
        // The BLE core's receiver is unregistered before the BLE client is ended.
        bleHandler.getBleClient().getBleCore().unregisterReceiver();
        bleHandler.getBleClient().end();
    }

    public
    Context getContext() {
        return deviceControlApp.getContext();
    }

    private
    LogData getLogData() {
        LogData logData = new LogData();
        logData.add("app_settings", BaseUtil.toPrettyJson(deviceAppSettings));
        logData.add("default_command_settings", BaseUtil.toPrettyJson(getDefaultCommandSettings()));
        return logData;
    }

    /**
     * Returns the stored list itself, so edits by the caller change what
     * onlineAuthorizationRequired checks.
     */
    public List<Integer> getRequiresOnlineAuthenticationActions() {
        return requiresOnlineAuthenticationActions;
    }

    /**
     * A null argument is ignored and the previous list stays. Otherwise the given list is stored
     * by reference.
     */
    public void setRequiresOnlineAuthenticationActions(List<Integer> requiresOnlineAuthenticationActions) {
        if (requiresOnlineAuthenticationActions != null) {
            this.requiresOnlineAuthenticationActions = requiresOnlineAuthenticationActions;
        }
    }

    public List<Integer> getAllowedActionsWithoutAuth() {
        return allowedActionsWithoutAuth;
    }

    public void setAllowedActionsWithoutAuth(List<Integer> allowedActionsWithoutAuth) {
        if (allowedActionsWithoutAuth != null) {
            this.allowedActionsWithoutAuth = allowedActionsWithoutAuth;
        }
    }

    /**
     * Returns true only when every action has a non-null type that appears in
     * allowedActionsWithoutAuth. A null action or type gives false, and a command with no actions
     * gives true. Example with the default list 0,2,4,5,6,7: types [2,4] give true, while types
     * [2,3] give false at the second action.
     */
    public boolean allActionsAreAllowedWithoutAuth(DeviceCommand deviceCommand) {
        for (DeviceAction action : deviceCommand.getActions()) {
            if (action == null || action.getType() == null) {
                return false;
            }
            boolean actionIsAllowedWithoutAuth = false;
            for (Integer allowedActionType : allowedActionsWithoutAuth) {
                if (action.getType().equals(allowedActionType)) {
                    actionIsAllowedWithoutAuth = true;
                    break;
                }
            }
            if (!actionIsAllowedWithoutAuth) {
                return false;
            }
        }
        return true;
    }

    /**
     * Unlike the check above, null actions and types are skipped instead of failing. The result is
     * true at the first action whose type is in requiresOnlineAuthenticationActions, and false for
     * a command with no actions.
     */
    public boolean onlineAuthorizationRequired(DeviceCommand deviceCommand) {
        for (DeviceAction action : deviceCommand.getActions()) {
            if (action == null || action.getType() == null) {
                continue;
            }
            for (Integer onlineAuth : requiresOnlineAuthenticationActions) {
                if (action.getType().equals(onlineAuth)) {
                    return true;
                }
            }
        }
        return false;
    }

    public String[] getRequiredPermissions() {
        return bleHandler.getBleClient().getBlePermission().getRequiredPermissions();
    }

    public boolean isPermissionResult(int requestCode) {
        // Before requestPermissions has stored a code, every request code counts as a permission
        // result. Afterwards the BLE permission helper decides.
        if (requestPermissionCode < 0) {
            return true;
        }
        return bleHandler.getBleClient().getBlePermission().isBleClientPermissionResult(requestCode);
    }

    public boolean requestPermissions(Activity activity, int requestCode) {
        // The code is stored before the request is made, so from this call on isPermissionResult
        // defers to the permission helper.
        this.requestPermissionCode = requestCode;
        return bleHandler.getBleClient().getBlePermission().requestPermissions(activity, requestCode);
    }

    public boolean allPermissionGranted() {
        return bleHandler.getBleClient().getBlePermission().allPermissionGranted();
    }

    /**
     * Checks the command synchronously. It then does the queueing, authentication and hand-over on
     * a new thread, so it returns before the command runs. Apart from a null callback, each
     * outcome reaches cmdCallback through the bundle's progress and finish calls.
     */
    public void executeCommand(final DeviceCommand cmd, final DeviceCommandCallback cmdCallback) {
        // Without a callback no result could be reported, so the command is dropped after a
        // warning.
        if (cmdCallback == null) {
            LogUtil.w(TAG, "executeDeviceCommand(), no callback defined");
            return;
        }
        // Fills the module defaults into the caller's command object. getDefaultCommandSettings
        // never returns null, so the settings check below always has settings to test for a
        // non-null command.
        if (cmd != null && cmd.getSettings() == null) {
            cmd.setSettings(getDefaultCommandSettings());
        }
        {
            LogData logData = new LogData();
            logData.add("device_command", BaseUtil.toPrettyJson(cmd));
            LogUtil.i(TAG, "execute deviceCommand", logData);
        }
        // The bundle starts with no finished callback. A command rejected by the checks below
        // therefore reaches the caller without running cmdFinishedCallback, which dequeues.
        final DeviceCommandBundle cmdBundle = DeviceCommandBundle.getEmpty(this, bleHandler, null);
        cmdBundle.setCommandBundle(cmd, null, cmdCallback);
        // The checks run in this order, and the first failing one finishes the bundle with its
        // error. For example, a null command on SDK 17 reports BLE_NOT_SUPPORTED, not
        // INVALID_PARAMETER.
        if (Build.VERSION.SDK_INT < 18) {
            cmdBundle.finishProgress(new DeviceException(ProgressErrorType.BLE_NOT_SUPPORTED, "SDK Version " + Build.VERSION.SDK_INT + " < 18"));
        } else if (cmd == null) {
            cmdBundle.finishProgress(new DeviceException(ProgressErrorType.INVALID_PARAMETER, "no cmd provided"));
        } else if (cmd.getBooking() == null || !cmd.getBooking().isValid()) {
            cmdBundle.finishProgress(new DeviceException(ProgressErrorType.INVALID_PARAMETER, "invalid booking provided"));
        } else if (!cmd.getSettings().isValid()) {
            cmdBundle.finishProgress(new DeviceException(ProgressErrorType.INVALID_PARAMETER, "invalid settings provided"));
        } else if (!cmd.hasActions()) {
            cmdBundle.finishProgress(new DeviceException(ProgressErrorType.INVALID_PARAMETER, "no cmd-actions provided"));
        } else if (cmd.getBooking().isMultiDeviceCommand() && !cmd.hasOnlySpecificActionType(2) && !cmd.hasOnlySpecificActionType(0) && !cmd.hasOnlySpecificActionType(7)) {
            cmdBundle.finishProgress(new DeviceException(ProgressErrorType.INVALID_PARAMETER, "actions except SEARCH_DEVICE and FINISH_MULTI_SEARCH are not allowed for multi device search."));
        } else {
            Thread thread = new Thread() {
                @Override
                public void run() {
                    try {
                        // onCommandEnqueued runs when the command gets its queue turn. Only then
                        // is cmdFinishedCallback attached, so finishing the bundle from that point
                        // on also dequeues it.
                        commandQueue.enqueue(cmd, new CommandQueueCallback() {
                            @Override
                            public void onCommandEnqueued() {
                                onNewCommandEnqueued(cmdBundle);
                                cmdBundle.setCommandFinishedCallback(cmdFinishedCallback);
                                cmdBundle.progressCallback(ProgressType.ON_COMMAND_ENQUEUED, null);
                                // Once another command is enqueued, the shared bundle is asked to
                                // finish if it is running a multiple search.
                                currentCmdBundle.finishIfIsMultipleSearch();
                            }

                            @Override
                            public void onExecutionTimeout() {
                                // When the queue signals its timeout, set from
                                // getFallbackCommandExecutionTimeout, the command ends with
                                // COMMAND_EXECUTION_TIMEOUT.
                                cmdBundle.finishProgress(new DeviceException(ProgressErrorType.COMMAND_EXECUTION_TIMEOUT));
                            }
                        });
                        // When the bundle handles the command's key actions itself, the command
                        // finishes here without backend authentication or BLE work.
                        if (cmdBundle.handleKeyActions(backendAuthentication)) {
                            cmdBundle.finishProgress();
                            return;
                        }
                        cmdBundle.progressCallback(ProgressType.ON_AUTHENTICATING, null);
                        backendAuthentication.authenticateUser(cmdBundle.getCommand(), new CheckUserBookingCallback() {
                            @Override
                            public void onAuthenticated(boolean accessAllowed, DeviceKey key, final boolean keyCreated, final boolean keyUpdated) {
                                try {
                                    // The key from the backend is stored on this bundle before
                                    // ON_AUTHENTICATED is reported.
                                    cmdBundle.setCurrentKey(key);
                                    cmdBundle.progressCallback(ProgressType.ON_AUTHENTICATED, null);
                                    ProgressType changedEventType = null;
                                    if (keyCreated) {
                                        changedEventType = ProgressType.ON_KEY_CREATED;
                                    }
                                    // If both flags are set, ON_KEY_UPDATED overwrites
                                    // ON_KEY_CREATED, so at most one key event is reported.
                                    if (keyUpdated) {
                                        changedEventType = ProgressType.ON_KEY_UPDATED;
                                    }
                                    if (changedEventType != null) {
                                        cmdBundle.progressCallback(changedEventType, null);
                                    }

                                    // Compares the device of the command the shared bundle holds
                                    // with the device of the new command.
                                    final Device currentDevice = currentCmdBundle.getDevice();
                                    final Device newDevice = cmdBundle.getDevice();
                                    final boolean deviceHasChanged = deviceChanged(currentDevice, newDevice);
                                    // A connection-state action may be answered from the current
                                    // device, which ends the command here without a hand-over.
                                    if (cmdBundle.handleConnectionStateAction(currentDevice, deviceHasChanged)) {
                                        cmdBundle.finishProgress();
                                        return;
                                    }

                                    // For a different device, the open BLE connection is closed
                                    // first and the hand-over waits for onDisconnected. For the
                                    // same device, the hand-over happens at once.
                                    if (deviceHasChanged) {
                                        bleHandler.disconnect(new DisconnectCallback() {
                                            @Override
                                            public void onDisconnected() {
                                                currentCmdBundle.executeNextCommand(cmdBundle, deviceHasChanged);
                                            }
                                        });
                                    } else {
                                        currentCmdBundle.executeNextCommand(cmdBundle, deviceHasChanged);
                                    }
                                } catch (Exception ex) {
                                    // An exception inside the authentication callback is caught
                                    // here and reported to the caller as UNHANDLED_EXCEPTION.
                                    cmdBundle.finishProgress(new DeviceException(ProgressErrorType.UNHANDLED_EXCEPTION, ex));
                                }
                            }

                            @Override
                            public void onError(DeviceException deviceException) {
                                cmdBundle.finishProgress(deviceException);
                            }
                        });
                    } catch (DeviceException deviceException) {
                        // Errors thrown by enqueue, key handling or starting authentication end
                        // the command through its own bundle.
                        cmdBundle.finishProgress(deviceException);
                    } catch (Exception ex) {
                        cmdBundle.finishProgress(new DeviceException(ProgressErrorType.UNHANDLED_EXCEPTION, ex));
                    }
                }
            };
            thread.start();
        }
    }

    /**
     * BLE connection events go to the shared bundle, which holds the command in progress. Any
     * exception thrown there finishes that command instead of propagating to the BLE caller.
     */
    public void onBleConnectionUpdate(ProgressType progressType, BleDevice connectedDevice) {
        try {
            currentCmdBundle.onProgressChanged(progressType, connectedDevice);
        } catch (DeviceException ex) {
            currentCmdBundle.finishProgress(ex);
        } catch (Exception ex) {
            currentCmdBundle.finishProgress(new DeviceException(ProgressErrorType.UNHANDLED_EXCEPTION, ex));
        }
    }

    public void onError(final DeviceException deviceException) {
        // An error from the BLE side ends whatever command the shared bundle is running.
        currentCmdBundle.finishProgress(deviceException);
    }

    /**
     * Checks whether the device matches the booking of the current command.
     *
     * @param device - the device provided by the library
     * @return true if this is the searched device, else false
     */
    public boolean isSearchedDevice(BleDevice device) {
        if (device == null) {
            return false;
        }
        // A device id in the booking takes precedence over a name: when both are present, only the
        // MAC is compared.
        DeviceBooking booking = currentCmdBundle.getCommand().getBooking();
        if (booking != null) {
            if (booking.hasDeviceId()) {
                return device.hasMac(booking.getDeviceId());
            }
            if (booking.hasDeviceName()) {
                // Without the prefix flag, the whole name must match. With it, the device is
                // checked by endsWithName against the booked name.
                if (!booking.isUseDeviceNamePrefix()) {
                    return device.hasName(booking.getDeviceName());
                } else {
                    return device.endsWithName(booking.getDeviceName());
                }
            }
        }
        return false;
    }

    public boolean isSearchedDevice(BluetoothDevice device) {
        if (device == null) {
            return false;
        }
        // Uses the same precedence as the overload above, but the name is compared through
        // BaseUtil.hasName and the prefix flag is not read.
        DeviceBooking booking = currentCmdBundle.getCommand().getBooking();
        if (booking != null) {
            if (booking.hasDeviceId()) {
                return BaseUtil.hasMac(device, booking.getDeviceId());
            }
            if (booking.hasDeviceName()) {
                return BaseUtil.hasName(device, booking.getDeviceName());
            }
        }
        return false;
    }

    /**
     * Decides whether the new command targets a different device, which makes executeCommand
     * disconnect first. A non-null answer from getDeviceChangedType wins. Otherwise MACs are
     * compared when both are non-empty, then names when both are non-empty. If neither pair is
     * complete, the device counts as unchanged.
     */
    private boolean deviceChanged(Device oldDevice, Device newDevice) {
        Boolean changedByDeviceControlModule = getDeviceChangedType(oldDevice, newDevice);
        if (changedByDeviceControlModule != null) {
            return changedByDeviceControlModule.booleanValue();
        }
        // Example: an old MAC that is set with a new MAC that is empty skips this check and falls
        // through to the names.
        String oldMac = oldDevice.getMac();
        String newMac = newDevice.getMac();
        if (newMac != null && newMac.length() > 0 && oldMac != null && oldMac.length() > 0) {
            return !currentCmdBundle.getDevice().hasMac(newMac);
        }
        String oldDeviceName = oldDevice.getName();
        String newDeviceName = newDevice.getName();
        if (newDeviceName != null && newDeviceName.length() > 0 && oldDeviceName != null && oldDeviceName.length() > 0) {
            // With the prefix flag, the new name is checked with the booking's endsWithName rather
            // than compared in full.
            if (currentCmdBundle.getCommand() != null && currentCmdBundle.getCommand().getBooking() != null && currentCmdBundle.getCommand().getBooking().isUseDeviceNamePrefix()) {
                return !currentCmdBundle.getCommand().getBooking().endsWithName(newDevice.name);
            } else {
                return !currentCmdBundle.getDevice().hasName(newDeviceName);
            }
        }
        return false;
    }

    DeviceCommandBundle getCurrentCmdBundle() {
        return currentCmdBundle;
    }

    public DeviceAppSettings getSettings() {
        return deviceAppSettings;
    }

    public
    DeviceCommandSettings getDefaultCommandSettings() {
        // Built on first use and cached, so every later caller gets the same instance until
        // setDefaultCommandSettings replaces it. The result is never null.
        if (defaultCommandSettings != null) {
            return defaultCommandSettings;
        } else {
            return defaultCommandSettings = new DeviceCommandSettings(
                    15_000,
                    10_000,
                    10_000,
                    5_000,
                    5,
                    BleScanMode.LOW_LATENCY,
                    BleMatchMode.AGGRESSIVE,
                    3,
                    false
            );
        }
    }

    /**
     * Commands that were already given the previous defaults keep that object, because
     * executeCommand stores the object itself on the command.
     */
    public void setDefaultCommandSettings(DeviceCommandSettings defaultCommandSettings) {
        if (defaultCommandSettings != null) {
            this.defaultCommandSettings = defaultCommandSettings;
            LogUtil.d(TAG, "setDefaultCommandSettings", defaultCommandSettings.getLogData());
        } else {
            LogUtil.w(TAG, "setDefaultCommandSettings, settings are null");
        }
    }

    /**
     * Besides storing the settings, this pushes the new fallback timeout into the queue, which the
     * constructor built from the earlier settings. Null leaves both unchanged.
     */
    public void setDeviceAppSettings(DeviceAppSettings appSettings) {
        if (appSettings != null) {
            deviceAppSettings = appSettings;
            commandQueue.setExecutionTimeout(appSettings.getFallbackCommandExecutionTimeout());
            LogUtil.i(TAG, "set appSettings", deviceAppSettings.getLogData());
        } else {
            LogUtil.w(TAG, "set appSettings, appSettings are null");
        }
    }

    // action type ids that may run without authentication
    public List<Integer> getDefaultAllowedActionsWithoutAuth() {
        // Returns a new mutable list on each call, so editing the module's list does not change
        // later defaults.
        return new ArrayList<>(Arrays.asList(
                0,
                2,
                4,
                5,
                6,
                7
        ));
    }

    //region New Commands

    public abstract boolean isSupportedActionType(Integer type);

    public abstract void executeCurrentAction(final DeviceAction currentAction) throws DeviceException;

    public abstract boolean verifyDeviceFound(final BleDevice currentDevice);

    /**
     * Does nothing unless a subclass overrides it.
     */
    public void onRetryAction(final DeviceAction currentAction) throws DeviceException {

    }

    /**
     * Accepts every scan record unless a subclass overrides it.
     */
    public boolean verifyScanRecord(BluetoothDevice device, ScanRecord scanResult, byte[] scanRecord) {
        return true;
    }


    //endregion

    protected abstract void onCommandFinished(DeviceCommand deviceCommand, DeviceProgress deviceProgress, DeviceException deviceException);

    public abstract List<Integer> getDefaultOnlineAuthorizationActions();

    public abstract void onExecuteNextCommand(final DeviceCommandBundle nextCmdBundle, boolean executeGetCurrentDataCommand);

    public abstract DeviceData getEmptyDeviceData();

    public abstract void onProgressChanged(ProgressType progressType, DeviceException ex);

    public abstract void onCharacteristicChanged(BleDevice device, BluetoothGattCharacteristic characteristicChanged, byte[] data);

    public abstract void onAddedScanResult(Device device);

    public abstract List<Integer> getNecessaryBleCommandIds(final DeviceAction action);

    public abstract void startBleScan(final DeviceCommand cmd);


    /**
     * Null leaves deviceChanged to compare MACs and names, while TRUE or FALSE decides the outcome
     * outright.
     */
    public Boolean getDeviceChangedType(final Device oldDevice, final Device newDevice) {
        return null;
    }

    /**
     * Called when a command gets its queue turn, before its bundle receives the finished callback
     * and reports ON_COMMAND_ENQUEUED. Empty by default.
     */
    public void onNewCommandEnqueued(final DeviceCommandBundle currentCommandBundle) {

    }

    /**
     * Shared by the persistent bundle and every enqueued bundle. It clears the BLE disconnect
     * callback, dequeues so the next queued command can proceed, and stops the shared bundle's
     * notification simulator. Only then does it pass the result to the subclass.
     */
    private CommandFinishedCallback cmdFinishedCallback = new CommandFinishedCallback() {
        @Override
        public void onCommandFinishedCallback(DeviceCommand deviceCommand, DeviceProgress deviceProgress, Map<String, Object> callbackData, DeviceException ex) {
            bleHandler.resetDisconnectCallback();
            commandQueue.dequeue();
            currentCmdBundle.stopNotificationSimulator();
            onCommandFinished(deviceCommand, deviceProgress, ex);
        }
    };

    //region Static Methods
    public static int getVersionCode() {
        return 96;
    }

    public static String getVersionName() {
        return "0.9.6";
    }

    //endregion

    // Callbacks
    public void onConnectionStateChanged(DeviceProgress deviceProgress) {
        // Connection and data updates are forwarded unchanged to the owning DeviceControlApp.
        deviceControlApp.onConnectionStateChanged(deviceProgress);
    }

    public void onDataChanged(DeviceProgress deviceProgress) {
        deviceControlApp.onDataChanged(deviceProgress);
    }
}
