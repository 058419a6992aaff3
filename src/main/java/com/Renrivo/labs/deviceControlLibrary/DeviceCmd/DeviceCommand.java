/*
 * Represents a device command: an ordered array of DeviceAction steps with a booking, settings and
 * a module type, built directly or parsed from JSON. The cursor currentActionIndex walks the
 * actions. The insert methods splice in extra actions relative to the cursor without moving it,
 * and setFinished pushes the cursor past the end. BLE read command ids that have already run are
 * recorded so that callers can skip repeats within the same command.
 */
package com.renrivo.labs.deviceControlLibrary.DeviceCmd;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;
import com.renrivo.labs.deviceControlLibrary.ModuleType;
import com.renrivo.labs.deviceControlLibrary.Util.BaseUtil;
import com.renrivo.labs.deviceControlLibrary.Util.LogUtil;
import com.renrivo.utilities.logger.LogData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DeviceCommand {
    private static final Gson gson =  new Gson();
    private final static String TAG = BaseUtil.createTag(DeviceCommand.class);

    @SerializedName("actions")
    private DeviceAction[] actions = new DeviceAction[0];

    @SerializedName("booking")
    private DeviceBooking booking;

    @SerializedName("settings")
    private DeviceCommandSettings settings;

    @SerializedName("moduleType")
    private ModuleType moduleType;

    private int currentActionIndex = 0;

    /**
     * Ids are appended without removing duplicates; membership is checked with contains.
     */
    private final List<Integer> executedBleReadCommandIds = new ArrayList<>();

    private boolean finished = false;

    /**
     * Private no-arg constructor used by Gson in parseString.
     */
    private DeviceCommand(){}

    public DeviceCommand(ModuleType moduleType, DeviceBooking booking, DeviceCommandSettings settings, DeviceAction[] actions){
        this.moduleType = moduleType;
        this.booking = booking;
        this.settings = settings;
        setActions(actions);
    }

    /**
     * Any failure is logged with the input string and returns null.
     */
    public static DeviceCommand parseString(String scooterCommandDataString) {
        try {
            JsonElement scooterCommandDataJson = gson.fromJson(scooterCommandDataString, JsonElement.class);
            DeviceCommand tobitScooterCommandData = gson.fromJson(scooterCommandDataJson, DeviceCommand.class);
            return tobitScooterCommandData;
        } catch (Exception ex) {
            LogUtil.e(TAG, ex, "parseString error", LogUtil.createLogData("scooterCommandDataString = " + scooterCommandDataString));
            return null;
        }
    }

    public LogData getLogData(){
        LogData logData = new LogData();
        logData.add("device_command", BaseUtil.toPrettyJson(this));
        return logData;
    }

    public String getLogJson(){
        return BaseUtil.toPrettyJson(this);
    }

    public DeviceBooking getBooking(){
        // Returns a new empty booking when none is set, so changes to that result are not kept on
        // the command.
        return booking == null ? new DeviceBooking() : booking;
    }

    /**
     * Needs a booking that has neither device id nor name, and every action must be SEARCH_DEVICE.
     */
    public boolean isMultipleDeviceSearch(){
        return booking != null && booking.isMultiDeviceCommand() && this.hasOnlySpecificActionType(DeviceActionType.SEARCH_DEVICE);
    }

    public void setBooking(DeviceBooking booking) {
        this.booking = booking;
    }

    public ModuleType getModuleType() { return moduleType; }

    public void setModuleType(ModuleType moduleType) { this.moduleType = moduleType; }

    public DeviceCommandSettings getSettings() { return settings; }

    public void setSettings(DeviceCommandSettings settings) { this.settings = settings; }

    public boolean hasActions(){
        return actions.length > 0;
    }

    public DeviceAction[] getActions() {
        return actions;
    }

    /**
     * Null or empty input is ignored and the current array is kept.
     */
    public void setActions(DeviceAction[] actions) {
        if(actions != null && actions.length > 0)
            this.actions = actions;
    }

    /**
     * Returns the first match. Null entries and actions with a null type are skipped, and the
     * result is -1 when nothing matches.
     */
    public int getActionIndex(int actionType) {
        if(actions == null)
            return -1;
        for (int i = 0; i < actions.length; i++) {
            if(actions[i] != null && actions[i].getType() != null && actions[i].getType() == actionType) {
                return i;
            }
        }
        return -1;
    }

    /**
     * gets the last index of a certain action type
     * @param actionType action type to look for
     * @return last index of a certain action type or -1
     */
    public int getLastActionIndex(int actionType) {
        int index = -1;
        if(actions == null)
            return index;

        for (int i = 0; i < actions.length; i++) {
            if(actions[i] != null && actions[i].getType() != null && actions[i].getType() == actionType) {
                index = i;
            }
        }

        return index;
    }

    public DeviceAction getAction(int actionType) {
        int index = getActionIndex(actionType);
        if(index >= 0)
            return actions[index];
        return null;
    }

    public DeviceAction getLastActionOfType(int actionType) {
        int index = getLastActionIndex(actionType);
        if(index >= 0)
            return actions[index];
        return null;
    }

    public int getLastActionIndexOfType(int actionType) {
        return getLastActionIndex(actionType);
    }

    /**
     * Returns null once the cursor has moved past the end, for example after setFinished.
     */
    public DeviceAction getCurrentAction() {
        if(currentActionIndex >= actions.length)
            return null;
        return actions[currentActionIndex];
    }

    public int getCurrentActionIndex() {
        return currentActionIndex;
    }

    /**
     * Inserts at the cursor, so the new action becomes the current one and the old current action
     * moves up by one. The cursor itself is not changed.
     */
    public void insertBeforeCurrentAction(DeviceAction action) {
        List<DeviceAction> deviceActions = new ArrayList<>();
        deviceActions.addAll(Arrays.asList(actions));
        deviceActions.add(currentActionIndex, action);
        actions = deviceActions.toArray(new DeviceAction[deviceActions.size()]);
    }

    /**
     * With five actions, cursor 2 and offset 1, the action is inserted at index 3. When the cursor
     * plus the offset reaches or passes the size, the action is appended. An offset of 0 behaves
     * like insertBeforeCurrentAction.
     */
    public void insertAfterCurrentAction(DeviceAction action, int offset) {
        List<DeviceAction> deviceActions = new ArrayList<>(Arrays.asList(actions));
        if((currentActionIndex + offset) >= deviceActions.size()) {
            deviceActions.add(action);
        } else {
            deviceActions.add(currentActionIndex + offset, action);
        }

        actions = deviceActions.toArray(new DeviceAction[0]);
    }

    /**
     * Also returns true for an empty array and after setFinished, because the cursor is then at or
     * past length - 1.
     */
    public boolean isLastAction() {
        if(currentActionIndex >= actions.length - 1)
            return true;

        return false;
    }

    /**
     * Never moves the cursor past the last index; only setFinished does that.
     */
    public boolean switchToNextAction() {
        if(currentActionIndex < actions.length - 1) {
            currentActionIndex++;
            return true;
        }

        return false;
    }

    public void addBleReadCommandExecuted(int bleCommandId) {
        executedBleReadCommandIds.add(bleCommandId);
    }

    public boolean bleReadCmdWasAlreadyExecuted(int bleCommandId) {
        return executedBleReadCommandIds.contains(bleCommandId);
    }


    /**
     * Setting the cursor to the array length makes getCurrentAction return null and isLastAction
     * return true.
     */
    public void setFinished() {
        LogUtil.v(TAG, "finished command()");
        currentActionIndex = actions.length;
        finished = true;
    }

    /**
     * An empty array passes the loop and returns true.
     */
    public boolean hasOnlySpecificActionType(int actionType) {
        if(actions == null)
            return false;

        for (DeviceAction action : actions) {
            if(action == null || action.getType() != actionType)
                return false;
        }
        return true;
    }

    public boolean isFinished() {
        return finished;
    }

    public void setFirstAction() {
        currentActionIndex = 0;
    }

    public void setPreviousAction() {
        if(currentActionIndex > 0)
            currentActionIndex--;
    }

    public boolean wasActionAlreadyExecutedByValue(DeviceAction deviceAction) {
        return wasActionAlreadyExecuted(deviceAction.type, deviceAction.value);
    }

    /**
     * Scans from index 0 up to and including the cursor, so the current action counts too. An
     * action matches when both its type and its value are equal to the given ones.
     */
    public boolean wasActionAlreadyExecuted(int type, int value) {
        for (int i = 0; i <= currentActionIndex; i++) {
            if(actions[i].type == type && actions[i].value == value)
                return true;
        }
        return false;
    }
}
