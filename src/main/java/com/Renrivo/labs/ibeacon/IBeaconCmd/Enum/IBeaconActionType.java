/*
 * Maps the iBeacon action type numbers (100–105 for beacon fields, 200–201 for battery and serial
 * number, 300 for the password) onto the byte ids of IBeaconCmdId. For each action it decides
 * whether it is a read or a write, whether a reply is awaited and whether a reply matches. An
 * action counts as a read when it carries no value: a null string for the UUID and password types,
 * and a negative integer for the rest. The command ids returned here are the keys later looked up
 * in IBeaconCmdConfig to build read or write commands.
 */
package com.renrivo.labs.ibeacon.IBeaconCmd.Enum;

import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceAction;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceActionType;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceCommand;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.Exception.DeviceException;
import com.renrivo.labs.deviceControlLibrary.Util.BaseUtil;
import com.renrivo.labs.ibeacon.IBeaconCmd.IBeaconCmdId;
import com.renrivo.labs.ibeacon.IBeaconState.IBeaconData;

import java.util.ArrayList;
import java.util.List;

public class IBeaconActionType extends DeviceActionType {
    private static final String TAG = BaseUtil.createTag(IBeaconActionType.class);

    public static final int MAJOR_ID = 100;
    public static final int MINOR_ID = 101;
    public static final int UUID = 102;
    public static final int LED_SWITCH = 103;
    public static final int ADVERTISING_INTERVAL = 104;
    public static final int TX_POWER = 105;
    public static final int USE_PASSWORD = 300;
    public static final int BATTERY_PERCENTAGE = 200;
    public static final int GET_SERIAL_NUMBER = 201;

    public IBeaconActionType(int type) {
        super(type);
    }

    /**
     * Returns a one-element list with the matching command id, e.g. TX_POWER (105) gives [7]; a
     * type number outside the nine constants gives an empty list, so no command is built for it.
     */
    @Override
    public List<Integer> getFittingBleCommandIds(DeviceAction action, int cmdId) {
        List<Integer> cmdIds = new ArrayList<>();

        switch (getNumVal()) {
            case BATTERY_PERCENTAGE:
                cmdIds.add((int) IBeaconCmdId.BATTERY_PERCENTAGE);
                break;
            case GET_SERIAL_NUMBER:
                cmdIds.add((int) IBeaconCmdId.GET_SERIAL_NUMBER);
                break;
            case MAJOR_ID:
                cmdIds.add((int) IBeaconCmdId.MAJOR_ID);
                break;
            case MINOR_ID:
                cmdIds.add((int) IBeaconCmdId.MINOR_ID);
                break;
            case UUID:
                cmdIds.add((int) IBeaconCmdId.UUID);
                break;
            case LED_SWITCH:
                cmdIds.add((int) IBeaconCmdId.LED_SWITCH);
                break;
            case ADVERTISING_INTERVAL:
                cmdIds.add((int) IBeaconCmdId.ADVERTISING_INTERVAL);
                break;
            case TX_POWER:
                cmdIds.add((int) IBeaconCmdId.TX_POWER);
                break;
            case USE_PASSWORD:
                cmdIds.add((int) IBeaconCmdId.USE_PASSWORD);
                break;
            default:
                break;
        }

        return cmdIds;
    }

    /**
     * Every fitting command is also a required one, so both lists are always the same.
     */
    @Override
    public List<Integer> getNecessaryBleCommandIds(DeviceAction action, int cmdId) {
        return this.getFittingBleCommandIds(action, cmdId);
    }

    /**
     * Reads are accepted whatever command they came from; a write matches only when the origin id
     * equals the id mapped from the action's own type, e.g. type 102 (UUID) with origin 3 gives
     * true and with origin 1 gives false. Unknown types give false.
     */
    public boolean notifiedDataFitsToOriginalCmd(DeviceAction action, int originCmdId) {
        if (isReadAction(action)) {
            return true;
        }

        switch ((int) action.getType()) {
            case BATTERY_PERCENTAGE:
                return (originCmdId == IBeaconCmdId.BATTERY_PERCENTAGE);
            case GET_SERIAL_NUMBER:
                return (originCmdId == IBeaconCmdId.GET_SERIAL_NUMBER);
            case MAJOR_ID:
                return (originCmdId == IBeaconCmdId.MAJOR_ID);
            case MINOR_ID:
                return (originCmdId == IBeaconCmdId.MINOR_ID);
            case UUID:
                return (originCmdId == IBeaconCmdId.UUID);
            case LED_SWITCH:
                return (originCmdId == IBeaconCmdId.LED_SWITCH);
            case ADVERTISING_INTERVAL:
                return (originCmdId == IBeaconCmdId.ADVERTISING_INTERVAL);
            case TX_POWER:
                return (originCmdId == IBeaconCmdId.TX_POWER);
            case USE_PASSWORD:
                return (originCmdId == IBeaconCmdId.USE_PASSWORD);
            default:
                break;
        }

        return false;
    }

    /**
     * The base class can veto a reply first. The null check comes before isReadAction, which
     * dereferences the action. Writes to major, minor, UUID and TX power expect no reply, while
     * LED, advertising interval and password writes still do.
     */
    @Override
    public boolean responseExpected(DeviceAction action, int originCmdId) {
        if (!super.responseExpected(action, originCmdId)) {
            return false;
        }
        if (action == null || isReadAction(action)) {
            return true;
        }
        switch (getNumVal()) {
            case MAJOR_ID:
            case MINOR_ID:
            case UUID:
                return false;
            case TX_POWER:
                return false;
        }

        return true;
    }

    /**
     * Reads always count as answered. A password write counts only once a string was sent and the
     * beacon state reports a successful BLE authentication; every other write returns false.
     */
    public boolean isExpectedResponseReceived(DeviceCommand command, DeviceAction action, IBeaconData data)
            throws DeviceException {
        if (isReadAction(action)) {
            return true;
        }
        switch ((int) action.getType()) {
            case USE_PASSWORD:
                return ((action.getStringValue() != null) && (data.isBleAuthOk()));
            default:
                return false;
        }
    }

    /**
     * Types the base class already supports stay supported; of the rest, every constant except
     * BATTERY_PERCENTAGE is added, so battery support depends only on the base class.
     */
    @Override
    public boolean isSupported() {
        if (super.isSupported()) {
            return true;
        }

        switch (getNumVal()) {
            case GET_SERIAL_NUMBER:
            case MAJOR_ID:
            case MINOR_ID:
            case UUID:
            case LED_SWITCH:
            case ADVERTISING_INTERVAL:
            case TX_POWER:
            case USE_PASSWORD:
                return true;
            default:
                return false;
        }
    }

    /**
     * The UUID and password types carry their value as a string; all others use the integer value.
     */
    @Override
    public boolean mustUseStringValue() {
        return (getNumVal() == UUID) || (getNumVal() == USE_PASSWORD);
    }

    /**
     * For example a TX_POWER action with value -1 is a read and with value 2 a write, and a UUID
     * action with a null string is a read.
     */
    @Override
    public boolean isReadAction(DeviceAction action) {
        if (mustUseStringValue()) {
            return (action.getStringValue() == null);
        }
        return (action.getValue() < 0);
    }
}
