/*
 * Defines the numeric action codes for the lock and tells the shared device-command layer how each
 * code behaves. Each instance wraps one code, and every method branches on getNumVal() against the
 * constants below. Every action maps to the single BLE command id 1. Support and expected
 * responses defer to the superclass first. Whether an action carries a string or a numeric value
 * decides how isReadAction tells a read from a write.
 */
package com.renrivo.labs.vianslock.ViansLockCmd.Enum;

import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceAction;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceActionType;

import java.util.ArrayList;
import java.util.List;

public class ViansLockActionType extends DeviceActionType {

    /**
     * Codes passed to the constructor and compared against getNumVal(); they are grouped by
     * hundreds (100, 200–201, 300–310).
     */
    public static final int LOCK = 100;
    public static final int GET_PAIRED_CARDS = 200;
    public static final int GET_OPEN_LOG = 201;
    public static final int USE_PASSWORD = 300;
    public static final int USE_KEY = 301;
    public static final int NEW_PW = 302;
    public static final int NEW_KEY = 303;
    public static final int CREATE_KEY = 304;
    public static final int CHANGE_PW = 305;
    public static final int RESET_LOCK = 306;
    public static final int START_CARD_PAIR = 307;
    public static final int REMOVE_ALL_CARDS = 308;
    public static final int UPDATE_CARD_NAME = 309;
    public static final int REMOVE_SINGLE_CARD = 310;

    public ViansLockActionType(int type) {
        super(type);
    }

    /**
     * Ignores both arguments and returns a new mutable list holding only command id 1, so every
     * action type uses the same BLE command.
     */
    @Override
    public List<Integer> getFittingBleCommandIds(DeviceAction action, int actionJobSequenceGroup) {
        List<Integer> result = new ArrayList<>();
        result.add(1);
        return result;
    }

    /**
     * Delegates to getFittingBleCommandIds, so the necessary and fitting id lists are always
     * equal, each being just [1].
     */
    @Override
    public List<Integer> getNecessaryBleCommandIds(DeviceAction action, int actionJobSequenceGroup) {
        return getFittingBleCommandIds(action, actionJobSequenceGroup);
    }

    /**
     * The superclass can veto a response. Past that, default falls through into the listed cases,
     * so any code, listed or not, expects a response.
     */
    @Override
    public boolean responseExpected(DeviceAction action, int actionJobSequenceGroup) {
        if (!super.responseExpected(action, actionJobSequenceGroup)) {
            return false;
        }
        switch (getNumVal()) {
            default:
                //fall through
            case LOCK:
                //fall through
            case USE_PASSWORD:
                //fall through
            case USE_KEY:
                //fall through
            case NEW_KEY:
                //fall through
            case NEW_PW:
                //fall through
            case CREATE_KEY:
                //fall through
            case CHANGE_PW:
                //fall through
            case RESET_LOCK:
                //fall through
            case START_CARD_PAIR:
                //fall through
            case REMOVE_ALL_CARDS:
                //fall through
            case UPDATE_CARD_NAME:
                //fall through
            case REMOVE_SINGLE_CARD:
                //fall through
            case GET_PAIRED_CARDS:
                //fall through
            case GET_OPEN_LOG:
                return true;
        }
    }

    /**
     * Superclass support wins first. Otherwise only the fourteen constants declared here are
     * supported, so a code such as 150 returns false.
     */
    @Override
    public boolean isSupported() {
        if (super.isSupported()) {
            return true;
        }
        switch (getNumVal()) {
            case LOCK:
                //fall through
            case GET_PAIRED_CARDS:
                //fall through
            case GET_OPEN_LOG:
                //fall through
            case USE_PASSWORD:
                //fall through
            case USE_KEY:
                //fall through
            case NEW_KEY:
                //fall through
            case NEW_PW:
                //fall through
            case CREATE_KEY:
                //fall through
            case CHANGE_PW:
                //fall through
            case RESET_LOCK:
                //fall through
            case START_CARD_PAIR:
                //fall through
            case REMOVE_ALL_CARDS:
                //fall through
            case UPDATE_CARD_NAME:
                //fall through
            case REMOVE_SINGLE_CARD:
                return true;
            default:
                return false;
        }
    }

    /**
     * Only USE_PASSWORD, USE_KEY, NEW_KEY and NEW_PW carry a string value. GET_OPEN_LOG and
     * unknown codes reach default and return false.
     */
    @Override
    public boolean mustUseStringValue() {
        switch (getNumVal()) {
            default:
                //fall through
            case LOCK:
                //fall through
            case GET_PAIRED_CARDS:
                //fall through
            case CREATE_KEY:
                //fall through
            case CHANGE_PW:
                //fall through
            case RESET_LOCK:
                //fall through
            case START_CARD_PAIR:
                //fall through
            case REMOVE_ALL_CARDS:
                //fall through
            case UPDATE_CARD_NAME:
                //fall through
            case REMOVE_SINGLE_CARD:
                return false;
            case USE_PASSWORD:
                //fall through
            case USE_KEY:
                //fall through
            case NEW_KEY:
                return true;
            case NEW_PW:
                return true;
        }
    }

    /**
     * For string-valued types a null string value marks a read. For the rest a negative number
     * does, so LOCK with value -1 is a read and with 0 is not.
     */
    @Override
    public boolean isReadAction(DeviceAction action) {
        if (mustUseStringValue()) {
            return action.getStringValue() == null;
        } else {
            return action.getValue() < 0;
        }
    }
}
