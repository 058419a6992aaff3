/*
 * Drives one device command through its actions. It holds the current command, key, callback, scan
 * results and connected BLE device. BLE progress events come in through onProgressChanged, which
 * records scanned devices and connects to a found device. When the connection is ready, or the
 * event completes the current action, it runs or advances the action; switchToNextAction and
 * executeCurrentAction call each other until an action needs the module or the device, or the
 * command ends. Every outcome goes out through progressCallback to the module, the finished
 * callbacks and the per-command callback. A main-looper timeout and a notification simulator are
 * started and stopped around each action.
 */
package com.renrivo.labs.deviceControlLibrary.DeviceCmd;

import android.os.Handler;
import android.os.Looper;

import com.renrivo.labs.deviceControlLibrary.Authentication.BackendAuthentication;
import com.renrivo.labs.deviceControlLibrary.Authentication.DeviceKey;
import com.renrivo.labs.deviceControlLibrary.BleHandler;
import com.renrivo.labs.deviceControlLibrary.Device;
import com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.BleDevice;
import com.renrivo.labs.deviceControlLibrary.DeviceBle.DeviceCommandCallback;
import com.renrivo.labs.deviceControlLibrary.DeviceBle.DeviceConnectionState;
import com.renrivo.labs.deviceControlLibrary.DeviceBle.DisconnectCallback;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.Exception.DeviceException;
import com.renrivo.labs.deviceControlLibrary.DeviceControlModule;
import com.renrivo.labs.deviceControlLibrary.DeviceProgress;
import com.renrivo.labs.deviceControlLibrary.NotificationSimulator;
import com.renrivo.labs.deviceControlLibrary.Util.BaseUtil;
import com.renrivo.labs.deviceControlLibrary.Util.LogUtil;
import com.renrivo.utilities.logger.Log;
import com.renrivo.utilities.logger.LogData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Instances come only from getEmpty; setCommandBundle or executeNextCommand must load a real
 * command before events do anything beyond module notification. Only the BLE device, the timeout
 * flag, the back-stack log and the simulator are guarded by locks.
 */
public class DeviceCommandBundle {
    private static final String TAG = BaseUtil.createTag(DeviceCommandBundle.class);

    private final DeviceControlModule deviceControlModule;
    private final BleHandler bleHandler;
    private final DeviceAction defaultAuthAction;

    /**
     * Called after the global finished callback on each terminal event; can be replaced at any
     * time through setCommandFinishedCallback.
     */
    private CommandFinishedCallback cmdFinishedCallback;

    /**
     * Starts as an empty, already finished command, so progressCallback returns early for events
     * that arrive before a real command is set.
     */
    private DeviceCommand command;
    /**
     * Defaults to a no-op so progressCallback can call it without a null check.
     */
    private DeviceCommandCallback callback;
    private DeviceKey currentKey;
    /**
     * Deduplicated by MAC in addToScanResult and cleared by setCommandBundle; the same list
     * instance goes into every DeviceProgress, so receivers see later additions.
     */
    private final List<Device> currentScanResult;
    /**
     * Created once and mutated in place for every command; it outlives commands, so its connection
     * state carries over from one command to the next.
     */
    private final Device currentDevice;

    /**
     * Guarded by connectedDeviceSync; null means no device is currently attached.
     */
    private BleDevice connectedBleDevice;
    private final Object connectedDeviceSync = new Object();

    /**
     * Set when finishProgress starts a forced disconnect, so a second error during that disconnect
     * does not start another one; reset when the command reaches a terminal event.
     */
    private boolean disconnectingWasExecuted = false;
    private NotificationSimulator notificationSimulator = null;
    private final Object syncNotificationSimulator = new Object();

    /**
     * Bound to the main looper, so timeout runnables run on the main thread whatever thread armed
     * them.
     */
    private final Handler responseHandler;
    private final Object syncResponseHandler;
    private boolean responseHandlerActivated;
    /**
     * Milliseconds slept on the calling thread before each retry of an action; zero or less skips
     * the sleep.
     */
    private int retryDelay = 200;

    private final Object syncBackStackLog = new Object();
    /**
     * Passed to both finished callbacks; the lock covers only individual get, put and clear calls.
     */
    private final transient Map<String, Object> backStackLog = new HashMap<>();


    private DeviceCommandBundle(DeviceControlModule deviceControlModule,
                                BleHandler bleHandler,
                                CommandFinishedCallback cmdFinishedCallback) {
        this.deviceControlModule = deviceControlModule;
        this.bleHandler = bleHandler;
        this.cmdFinishedCallback = cmdFinishedCallback;
        this.syncResponseHandler = new Object();
        this.responseHandlerActivated = false;
        this.currentScanResult = new ArrayList<>();
        // Placeholder command with no actions, marked finished right away; see the field comment.
        this.command = new DeviceCommand(deviceControlModule.getModuleType(), new DeviceBooking(), null, new DeviceAction[0]);
        this.command.setFinished();
        this.callback = new DeviceCommandCallback() {
            @Override
            public void onProgressChanged(DeviceProgress progress) {

            }
        };
        this.connectedBleDevice = null;
        this.currentKey = null;
        this.currentDevice = new Device(deviceControlModule);
        // Main looper, so timeouts fire on the UI thread.
        this.responseHandler = new Handler(Looper.getMainLooper());
        this.defaultAuthAction = new DeviceAction();
    }

    //ACCESSOR
    public DeviceCommand getCommand() {
        return command;
    }

    public Device getCurrentDevice() {
        return currentDevice;
    }

    public DeviceCommandCallback getCallback(){
        return callback;
    }

    //INSTANCE OF (EMPTY)
    public static DeviceCommandBundle getEmpty(DeviceControlModule deviceControlModule,
                                               BleHandler bleHandler,
                                               CommandFinishedCallback cmdFinishedCallback) {
        return new DeviceCommandBundle(deviceControlModule, bleHandler, cmdFinishedCallback);
    }

    //CONNECTED BLE DEVICE
    public BleDevice getBleDevice() {
        // Locked so a reader never sees a half-written update from setHwBleDevice.
        synchronized (connectedDeviceSync) {
            return connectedBleDevice;
        }
    }

    //MAIN COMMANDS
    public void setHwBleDevice(BleDevice bleDevice) {
        // Copies only the non-null attributes onto currentDevice, so a partial BleDevice keeps
        // earlier values. Passing null clears the reference but leaves the MAC, name and other
        // copied data on currentDevice.
        synchronized (connectedDeviceSync) {
            connectedBleDevice = bleDevice;

            if (connectedBleDevice != null) {
                if (connectedBleDevice.getAddress() != null) {
                    currentDevice.setMac(connectedBleDevice.getAddress());
                }
                if (connectedBleDevice.getName() != null) {
                    currentDevice.setName(connectedBleDevice.getName());
                }
                if (connectedBleDevice.getScanRecord() != null) {
                    currentDevice.setScanRecord(connectedBleDevice.getScanRecord());
                }
                if (connectedBleDevice.getScanRecordObj() != null) {
                    currentDevice.setScanRecordObj(connectedBleDevice.getScanRecordObj());
                }
                if (connectedBleDevice.getRssi() != null) {
                    currentDevice.setRssi(connectedBleDevice.getRssi());
                }
            }
        }
    }

    /**
     * Returns false when a device with the same MAC is already listed, true after adding.
     * bleDevice must be non-null. A device with a null address never matches, so each one is
     * appended again.
     */
    public boolean addToScanResult(BleDevice bleDevice, DeviceConnectionState deviceConnectionState) {
        for (int i = 0; i < currentScanResult.size(); i++) {
            Device device = currentScanResult.get(i);
            if (device != null && device.getMac() != null && bleDevice.getAddress() != null && device.getMac().equals(bleDevice.getAddress())) {
                LogUtil.v(TAG, "addToScanResult, device already exists, mac: " + device.getMac());
                return false;
            }
        }

        Device device = new Device(deviceControlModule, bleDevice, deviceConnectionState);
        // Parses the advertisement into device data right away, before the module is told about
        // the new entry.
        device.getData().updateByScanRecord(bleDevice.getScanRecord(), bleDevice.getScanRecordObj(), bleDevice.getAddress());
        currentScanResult.add(device);
        // Notifies the module only for new entries; duplicates return before this.
        deviceControlModule.onAddedScanResult(device);
        return true;
    }

    /**
     * Replaces the scan record of the first entry whose MAC matches and reparses its data. Returns
     * false when nothing matches or an exception is caught; onProgressChanged then drops the
     * event.
     */
    public boolean updateScanRecord(BleDevice bleDevice) {
        try {
            for (int i = 0; i < currentScanResult.size(); i++) {
                Device device = currentScanResult.get(i);
                if (device != null && device.getMac() != null && bleDevice.getAddress() != null && device.getMac().equals(bleDevice.getAddress())) {
                    byte[] oldScanRecord = device.getScanRecord();
                    byte[] newScanRecord = bleDevice.getScanRecord();

                    LogUtil.v(TAG, "update scan record, device:" + bleDevice.getName() + "\n" +
                            BaseUtil.byteArrayToHex(oldScanRecord) + "\n" +
                            BaseUtil.byteArrayToHex(newScanRecord));
                    // Same object as device; the record is stored before being reparsed.
                    currentScanResult.get(i).setScanRecord(bleDevice.getScanRecord());
                    device.getData().updateByScanRecord(bleDevice.getScanRecord(), bleDevice.getScanRecordObj(), bleDevice.getAddress());
                    return true;
                }
            }
        } catch (Exception e) {
            LogUtil.w(TAG, e, "failed to update scanRecord");
        }
        return false;
    }

    /**
     * Loads a new command, key and callback and points currentDevice at the booking's device. The
     * BLE device and connection state are left as they are, so a live connection carries over into
     * the new command.
     */
    public void setCommandBundle(DeviceCommand command, DeviceKey currentKey, DeviceCommandCallback callback) {
        this.command = command;
        this.currentKey = currentKey;
        this.callback = callback;
        this.currentDevice.setMac(command.getBooking().getDeviceId());
        this.currentDevice.setName(command.getBooking().getDeviceName());
        // Cleared so results from the previous command are not reported under the new one.
        this.currentScanResult.clear();
    }

    public void removeConnectedDevice() {
        setHwBleDevice(null);
    }

    //DEVICE
    public Device getDevice() {
        return currentDevice;
    }

    //RESULT
    public List<Device> getCurrentScanResult() {
        return currentScanResult;
    }

    //PROGRESS
    public void finishProgress() {
        finishProgress(null);
    }

    /**
     * Ends the command, with an error when exception is non-null. The timeout is cleared first so
     * a pending timeout cannot report a second error. On error, scanning is stopped and, if
     * checkForceDisconnectAfterProgress requires it, the error is reported only from the
     * disconnect callback, after the link is down.
     */
    public void finishProgress(final DeviceException exception) {
        clearResponseTimeout();
        if (exception != null) {
            try {
                // A failure here is only logged, so the error report below still happens.
                bleHandler.stopScan();
            } catch (Exception e) {
                Log.e(TAG, e, "finish progress, error in stop scan");
            }
            boolean forceDisconnect = checkForceDisconnectAfterProgress();
            // Skipped when a forced disconnect is already running; the error is then reported at
            // once.
            if (forceDisconnect && !disconnectingWasExecuted) {
                disconnectingWasExecuted = true;
                bleHandler.disconnect(new DisconnectCallback() {
                    @Override
                    public void onDisconnected() {
                        progressCallback(ProgressType.ON_COMMAND_ERROR, exception);
                    }
                });
            } else {
                progressCallback(ProgressType.ON_COMMAND_ERROR, exception);
            }
        } else {
            // Success never forces a disconnect; the connection stays as the actions left it.
            progressCallback(ProgressType.ON_COMMAND_FINISHED, null);
        }
    }

    /**
     * True when an action of type 2 (disconnect) is still pending from the current index onward,
     * or the device is connecting or connected. Example: actions of types 0, 3, 2 with current
     * index 1 gives true at index 2. An exception while scanning is logged, and the connection
     * state alone decides.
     */
    public boolean checkForceDisconnectAfterProgress(){
        boolean forceDisconnect = false;
        try{
            if (command != null && command.getActions() != null) {
                // Starts at the current action itself, so a failing disconnect action also counts.
                for (int i = command.getCurrentActionIndex(); i < command.getActions().length ; i++) {
                    DeviceAction action = command.getActions()[i];
                    if (action != null) {
                        //DISCONNECT ACTION PENDING
                        if (action.getType().intValue() == 2) {
                            forceDisconnect = true;
                            LogUtil.v(TAG, "exception, forceDisconnect");
                            break;
                        }
                    }
                }
            }
        }catch (Exception e){
            Log.w(TAG, e, "failed to get forceDisconnect");
        }

        if (forceDisconnect
                || currentDevice.getConnectionState() == DeviceConnectionState.CONNECTING
                || currentDevice.getConnectionState() == DeviceConnectionState.CONNECTED) {
            return true;
        }
        return false;
    }

    /**
     * Reports one event. Connection events first update the connection state, and the module
     * always hears the event, even for a finished command. Terminal events then mark the command
     * finished before any callback runs, so events raised during those callbacks are dropped by
     * the early return.
     */
    public void progressCallback(ProgressType progressType, DeviceException exception) {
        switch (progressType) {
            case ON_CONNECTING:
                setConnectionState(DeviceConnectionState.CONNECTING);
                break;
            case ON_CONNECTED:
                setConnectionState(DeviceConnectionState.CONNECTED);
                break;
            case ON_CONNECTION_READY:
                setConnectionState(DeviceConnectionState.CONNECTION_READY);
                break;
            case ON_DISCONNECTING:
                setConnectionState(DeviceConnectionState.DISCONNECTING);
                break;
            case ON_DISCONNECTED:
                // Device data is reset before the state change is published, and the BLE device is
                // cleared last.
                currentDevice.resetData();
                setConnectionState(DeviceConnectionState.DISCONNECTED);
                removeConnectedDevice();
                break;
        }

        deviceControlModule.onProgressChanged(progressType, exception);

        // From here on, only events for a running command reach the finished callbacks and the
        // per-command callback.
        if (command.isFinished()) {
            LogUtil.d(TAG, "command already finished", LogUtil.createLogData("progressType: " + progressType + (exception != null ? "\n" + exception.getLogString() : "")));
            return;
        }

        DeviceProgress progress = getCurrentProgress(progressType, exception);
        String msg = "onProgressChanged: " + progressType.toString();

        if (progressType == ProgressType.ON_COMMAND_FINISHED || progressType == ProgressType.ON_COMMAND_ERROR) {
            command.setFinished();
            // Re-arms the forced-disconnect guard for the next command.
            disconnectingWasExecuted = false;

            try{
                // A global callback, when set, replaces the log output below. Any exception from
                // it or from logging is caught, so the per-bundle callback still runs.
                CommandFinishedCallback globalFinishedCallback = deviceControlModule.getDeviceControlApp().getGlobalCommandFinishedCallback();
                if (globalFinishedCallback != null){
                    globalFinishedCallback.onCommandFinishedCallback(command, progress, getBackStackLog(), exception);
                }else{
                    String logMsg = "deviceCommand finished";
                    if (progressType != ProgressType.ON_COMMAND_FINISHED){
                        logMsg = "deviceCommand failed";
                    }
                    LogData logData = progress.getLogData();
                    logData.add("event_id", command.getModuleType());
                    // ProgressErrorType.OK stands for success when there is no exception.
                    logData.add("custom_number", exception != null ? exception.getExceptionType() : ProgressErrorType.OK);
                    logData.add("custom_text", getDevice().getMac());
                    if (progressType == ProgressType.ON_COMMAND_ERROR){
                        // The full command is logged only for failures.
                        logData.add("device_command", command.getLogJson());
                    }
                    if (progressType == ProgressType.ON_COMMAND_FINISHED){
                        LogUtil.i(TAG, logMsg, logData);
                    }else{
                        LogUtil.w(TAG, logMsg, logData);
                    }
                }
            }catch (Exception e){
                LogUtil.w(TAG, e, "failed to log deviceCommand finished");
            }

            // Local copy, so a concurrent setCommandFinishedCallback cannot swap the field between
            // the null check and the call.
            CommandFinishedCallback theCallback = this.cmdFinishedCallback;
            if (theCallback != null){
                theCallback.onCommandFinishedCallback(command, progress, getBackStackLog(), exception);
            }
        } else {
            LogUtil.d(TAG, msg);
        }

        // Runs for terminal events too, after both finished callbacks.
        callback.onProgressChanged(progress);
    }

    public DeviceProgress getCurrentProgress(ProgressType progressType, DeviceException exception) {
        // Built per call; the scan list, device and key are passed by reference.
        return new DeviceProgress(deviceControlModule.getModuleType(), progressType, command.getCurrentAction(), currentScanResult, currentDevice, currentKey, exception);
    }

    /**
     * Always stores the state, but tells the module only on a real change. The progress type comes
     * from connectionState.parse().
     */
    private void setConnectionState(DeviceConnectionState connectionState) {
        DeviceConnectionState oldConnectionState = currentDevice.getConnectionState();
        currentDevice.setConnectionState(connectionState);

        if (oldConnectionState != connectionState) {
            DeviceProgress progress = new DeviceProgress(deviceControlModule.getModuleType(), connectionState.parse(), command.getCurrentAction(), currentScanResult, currentDevice, currentKey, null);
            LogUtil.d(TAG, "onConnectionStateChanged, new state: " + connectionState.toString(), progress.getLogData());
            deviceControlModule.onConnectionStateChanged(progress);
        }
    }

    //EVENTS
    public boolean onProgressChanged(ProgressType progressType, BleDevice bleDevice) throws DeviceException {
        if (progressType == null) {
            return false;
        }

        if (progressType == ProgressType.ON_DEVICE_FOUND) {
            // The result is ignored: a device already in the list still goes on to be attached and
            // connected below.
            addToScanResult(bleDevice, DeviceConnectionState.DISCONNECTED);
        }
        if (progressType == ProgressType.ON_DEVICE_UPDATED) {
            LogUtil.v(TAG, "ON_DEVICE_UPDATED, name: " + bleDevice.getName());
            // An update for a device not in the list stops processing here.
            if (!updateScanRecord(bleDevice)) {
                return false;
            }
        }

        //MULTIPLE DEVICE SEARCH
        if (command.isMultipleDeviceSearch()) {
            progressCallback(progressType, null);
            return false;
        }

        if (progressType == ProgressType.ON_DEVICE_FOUND || progressType == ProgressType.ON_CONNECTED) {
            // A found device becomes the target before it is connected; a connected event
            // refreshes the data from the live link.
            setHwBleDevice(bleDevice);
        }

        progressCallback(progressType, null);

        DeviceAction currentAction = command.getCurrentAction();
        // Nothing to drive when the command has no current action or its type is unknown.
        if (currentAction == null || currentAction.getType() == null) {
            return false;
        }

        //CHECK IF ACTION WAS PERFORMED
        if (progressType.isFinished(currentAction.getType())) {
            switchToNextAction();
            return true;
        }

        //ERROR HANDLING (ACTION TYPE 2 = DISCONNECT)
        if (currentAction.getType().intValue() != 2 && !bleHandler.getBleClient().getBleCore().btIsOn()) {
            setConnectionState(DeviceConnectionState.DISCONNECTED);
            finishProgress(new DeviceException(ProgressErrorType.BLUETOOTH_OFF, "cmd cannot be finished; bt is off"));
            return false;
        }

        switch (progressType) {
            case ON_CONNECTION_READY:
                // The connection is ready, so the pending action can run now.
                executeCurrentAction();
                break;
            case ON_DEVICE_FOUND:
                // Connects to the found device; the resulting connection events come back through
                // this method.
                bleHandler.getBleClient().connect(bleDevice);
                break;
        }

        return false;
    }

    /**
     * Adopts the command, key and callback of another bundle and starts its current action. Any
     * failure, including an unexpected runtime exception, ends the command through finishProgress
     * instead of reaching the caller.
     */
    public void executeNextCommand(DeviceCommandBundle nextCommand, boolean finishCurrentProgress) {
        try {
            setCommandBundle(nextCommand.getCommand(), nextCommand.getCurrentKey(), nextCommand.getCallback());
            deviceControlModule.onExecuteNextCommand(nextCommand, finishCurrentProgress);
            executeCurrentAction();

        } catch (DeviceException e) {
            finishProgress(e);

        } catch (Exception e) {
            finishProgress(new DeviceException(ProgressErrorType.UNHANDLED_EXCEPTION, e));
        }
    }

    /**
     * Advances one step, stopping the simulator and the timeout first. The step is a retry of the
     * same action, the next BLE command inside the action, or the next action. When no action
     * remains, the command finishes. Does nothing once the command is finished.
     */
    public void switchToNextAction() throws DeviceException {
        stopNotificationSimulator();
        clearResponseTimeout();

        if (command.isFinished()) {
            LogUtil.d(TAG, "switchToNextAction() disabled, because progress finished already");

        } else {
            DeviceAction action = command.getCurrentAction();
            // A retry-flagged action runs again until increaseTryCount returns false; then this
            // throws EXPECTED_RESPONSE_COULD_NOT_BE_SET.
            if (action != null && action.isTryAgain()) {
                if (action.increaseTryCount()) {
                    LogUtil.i(TAG, "switchToNextAction(), try again", LogUtil.createLogData("current try-count: " + action.getTryCount()));
                    if (retryDelay > 0) {
                        try {
                            // Blocks the calling thread, which can be the main thread, for
                            // retryDelay ms before the retry.
                            Thread.sleep(retryDelay);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    deviceControlModule.onRetryAction(action);
                } else {
                    throw new DeviceException(ProgressErrorType.EXPECTED_RESPONSE_COULD_NOT_BE_SET, "device could not set the expected response after " + action.getMaxTryCount() + " tries.");
                }

            } else if (!(action != null && action.switchToNextBleCommandId(deviceControlModule))) {
                progressCallback(ProgressType.ON_ACTION_FINISHED, null);

                // False means there is no further action, so the command ends successfully.
                if (!command.switchToNextAction()) {
                    finishProgress();

                } else {
                    // Optional pause between steps; it sleeps on the calling thread, and any
                    // exception from the sleep is ignored.
                    if (command.getSettings().getActionPauseMs() > 0) {
                        try {
                            Thread.sleep(command.getSettings().getActionPauseMs());
                        } catch (Exception e) {}
                    }
                    executeCurrentAction();
                }
            } else {
                if (command.getSettings().getActionPauseMs() > 0) {
                    try {
                        Thread.sleep(command.getSettings().getActionPauseMs());
                    } catch (Exception e) {}
                }
                executeCurrentAction();
            }
        }
    }

    //GATT OPERATIONS
    public void executeCurrentAction() throws DeviceException {
        DeviceAction currentAction = command.getCurrentAction();
        if (currentAction == null) {
            LogUtil.w(TAG, "currentAction is null; switch to next action...");
            switchToNextAction();
            return;
        }

        Integer actionType = currentAction.getType();
        if (actionType == null) {
            LogUtil.w(TAG, "unknown actionType; switch to next action...");
            switchToNextAction();
            return;
        }

        // Types the module does not support end the command with ACTION_NOT_SUPPORTED.
        if (!deviceControlModule.isSupportedActionType(actionType)) {
            finishProgress(new DeviceException(ProgressErrorType.ACTION_NOT_SUPPORTED, "actionType is not supported, actionType = " + actionType.toString()));
            return;
        }

        // Key command types are never executed here.
        if (DeviceActionType.isKeyCommand(actionType)) {
            LogUtil.d(TAG, "actionType is key command; switch to next action...");
            switchToNextAction();
            return;
        }

        DeviceConnectionState state = currentDevice.getConnectionState();

        //FINISH MULTIPLE DEVICE SEARCH
        if (actionType.intValue() == 7) {
            LogUtil.d(TAG, "actionType is FINISH_MULTI_SEARCH, switch to next action...");
            switchToNextAction();
            return;
        }

        //DISCONNECT
        if (actionType.intValue() == 2) {
            // Starts the disconnect and returns without advancing; a later progress event has to
            // complete the action.
            bleHandler.disconnect(null);
            return;
        }

        //CHECK CONNECTION STATE
        if (state == DeviceConnectionState.DISCONNECTED || command.isMultipleDeviceSearch()) {
            deviceControlModule.startBleScan(command);
            return;

        } else if (state != DeviceConnectionState.CONNECTION_READY) {
            finishProgress(new DeviceException(ProgressErrorType.CONNECTION_NOT_READY_YET, "connection not ready yet"));
            return;
        }

        //ACTION WAS PERFORMED ALREADY
        if (actionType.intValue() == 0 || actionType.intValue() == 1) {
            LogUtil.d(TAG, "actionType " + actionType + ", already connected...; switch to next action...");
            switchToNextAction();
            return;
        }

        // Stops any simulated notifications from the previous step before the module sends the
        // action.
        stopNotificationSimulator();
        deviceControlModule.executeCurrentAction(currentAction);
    }

    //TIMEOUT HANDLER
    public void activateResponseHandler(final int timeoutMsecs) {
        activateResponseHandler(timeoutMsecs, null);
    }

    /**
     * Schedules a timeout. Without a custom callback it ends the command with
     * BLE_RESPONSE_NOT_RECEIVED; otherwise it runs the callback and ends the command only if the
     * callback throws. Repeated calls stack runnables, and clearResponseTimeout removes them all.
     */
    public void activateResponseHandler(final int timeoutMsecs, final ActionTimeoutCallback actionTimeoutCallback) {
        synchronized (syncResponseHandler) {
            // Set before posting. finishProgress resets it through clearResponseTimeout, but a
            // custom callback that does not finish or clear leaves it true.
            responseHandlerActivated = true;
            responseHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (actionTimeoutCallback == null) {
                        String msg = "no action-response received from device after " + timeoutMsecs + "ms";
                        finishProgress(new DeviceException(ProgressErrorType.BLE_RESPONSE_NOT_RECEIVED, msg));
                    } else {
                        try {
                            LogUtil.w(TAG, "onActionTimeout() after " + timeoutMsecs + "ms, using custom callback");
                            actionTimeoutCallback.onActionTimeout();
                        } catch (DeviceException e) {
                            finishProgress(e);
                        } catch (Exception e) {
                            finishProgress(new DeviceException(ProgressErrorType.UNHANDLED_EXCEPTION, e));
                        }
                    }
                }
            }, timeoutMsecs);
        }
    }

    public void clearResponseTimeout() {
        try {
            synchronized (syncResponseHandler) {
                // Null removes every pending runnable and message on this handler, not only the
                // last timeout.
                responseHandler.removeCallbacksAndMessages(null);
                responseHandlerActivated = false;
            }
        } catch (Exception e) {
            LogUtil.w(TAG, e, "clearResponseTimeout() error");
        }
    }

    public boolean isResponseHandlerActivated() {
        synchronized (syncResponseHandler) {
            return responseHandlerActivated;
        }
    }

    /**
     * Ends a running multiple-device search as a success before another command takes over;
     * finished or single-device commands are left alone.
     */
    public void finishIfIsMultipleSearch() {
        if (command.isMultipleDeviceSearch() && !command.isFinished()) {
            LogUtil.d(TAG, "new command, stopping the current multiple device search...");
            bleHandler.stopScan();
            try {
                // Short pause after stopping the scan, before the command is finished.
                Thread.sleep(100);
            } catch (InterruptedException e) {}
            finishProgress();
        }
    }

    public void setCommandFinishedCallback(CommandFinishedCallback commandFinishedCallback) {
        this.cmdFinishedCallback = commandFinishedCallback;
    }

    public DeviceKey getCurrentKey() {
        return currentKey;
    }

    public void setCurrentKey(DeviceKey currentKey) {
        this.currentKey = currentKey;
    }

    /**
     * Handles the current action when its type is 4 (deletes the backend key) or type 5 (stores
     * the backend key as the current key). Returns true when no further action follows, so the
     * caller must finish the command itself; false for other types or when more actions remain.
     */
    public boolean handleKeyActions(BackendAuthentication backendAuth) throws DeviceException {
        DeviceAction action = command.getCurrentAction();
        if (action != null && action.getType() != null){
            if (action.getType().intValue() == 4){
                backendAuth.deleteKey();
                progressCallback(ProgressType.ON_ACTION_FINISHED, null);
                return !command.switchToNextAction();

            }else if (action.getType().intValue() == 5){
                setCurrentKey(backendAuth.getKey());
                progressCallback(ProgressType.ON_ACTION_FINISHED, null);
                return !command.switchToNextAction();
            }
        }
        return false;
    }

    /**
     * Completes a type-6 current action. The incoming device's connection state is copied unless
     * fakeStateChanged is true, and the copy bypasses setConnectionState, so the module gets no
     * state-change event. Returns true when no further action follows.
     */
    public boolean handleConnectionStateAction(Device device, boolean fakeStateChanged) throws DeviceException {
        DeviceAction action = command.getCurrentAction();
        if (action != null
                && action.getType() != null
                && action.getType().intValue() == 6) {

            if (!fakeStateChanged) {
                currentDevice.setConnectionState(device.getConnectionState());
            }
            progressCallback(ProgressType.ON_ACTION_FINISHED, null);
            return !command.switchToNextAction();
        }
        return false;
    }

    public boolean isConnectionStateAction() {
        DeviceAction action = command.getCurrentAction();
        return action != null && action.getType() != null && action.getType().intValue() == 6;
    }

    public DeviceAction getDefaultAuthAction() {
        return defaultAuthAction;
    }

    public int getRetryDelay() {
        return retryDelay;
    }

    public void setRetryDelay(int retryDelay) {
        this.retryDelay = retryDelay;
    }

    /**
     * Returns the live map, not a copy; later puts show up in callbacks that kept the reference.
     */
    public Map<String, Object> getBackStackLog() {
        synchronized (syncBackStackLog) {
            return backStackLog;
        }
    }

    public void addToBackStackLog(String key, Object o) {
        // Null keys or values are dropped silently.
        if (key != null && o != null) {
            synchronized (syncBackStackLog) {
                try {
                    backStackLog.put(key, o);
                } catch (Exception e) {
                    LogUtil.w(TAG, e, "addCustomLogData failed");
                }
            }
        }
    }

    public void clearBackStackLog() {
        synchronized (syncBackStackLog) {
            backStackLog.clear();
        }
    }

    /**
     * Replaces any running simulator with one bound to the BLE device connected at this moment.
     * The nested stop takes the same lock again, which Java allows.
     */
    public void startNotificationSimulator(ArrayList<NotificationFallback> fallbacks, int repeatStartDelayMs, int maxSimulationRetries, int repeatDelayMs) {
        synchronized (syncNotificationSimulator) {
            stopNotificationSimulator();
            notificationSimulator = new NotificationSimulator(deviceControlModule, getBleDevice(),
                    repeatStartDelayMs, maxSimulationRetries, repeatDelayMs, fallbacks);
            notificationSimulator.start();
        }
    }

    public void stopNotificationSimulator() {
        synchronized (syncNotificationSimulator) {
            if (notificationSimulator != null) {
                // Stopped before the reference is dropped, so no stale simulator keeps running.
                notificationSimulator.stop();
                notificationSimulator = null;
            }
        }
    }
}
