/*
 * Describes the lock-specific actions on top of the generic device action types: which ids are
 * supported, which expect a response, which carry a string value instead of a number, and which
 * BLE command ids an answer must have at each step. getNecessaryBleCommandIds simply reuses the
 * fitting list, so both return the same ids.
 */
package com.renrivo.labs.omnilibrary.OmniCmd.Enum;

import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceAction;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceActionType;

import java.util.ArrayList;
import java.util.List;

public class OmniActionType extends DeviceActionType {
    public static final int GET_STATUS = 200;
    public static final int LOCK = 300;
    public static final int SET_AUTH_PW = 301;
    public static final int CHANGE_AUTH_PW = 302;
    public static final int SET_BLE_HARDWARE_BTN_ACTIVE = 303;
    public static final int SET_ANTITHEFT_MODE = 304;
    public static final int SET_AUTO_UNLOCK_LOW_BATTERY = 305;

    public OmniActionType(int typeId) {
        super(typeId);
    }

    @Override
    public boolean responseExpected(DeviceAction action, int stepNr) {
        // A response is expected only when the base class expects one and the id is one of these
        // lock actions; an id missing from the switch gets false even if the base class accepts
        // it.
        if (!super.responseExpected(action, stepNr)) {
            return false;
        }

        switch (getNumVal()) {
            case GET_STATUS: case LOCK: case SET_AUTH_PW: case CHANGE_AUTH_PW:
            case SET_BLE_HARDWARE_BTN_ACTIVE: case SET_ANTITHEFT_MODE: case SET_AUTO_UNLOCK_LOW_BATTERY:
                return true;
            default:
                return false;
        }
    }

    @Override
    public boolean isSupported() {
        // Unlike responseExpected, the base class result wins here: anything it supports stays
        // supported, and the lock ids are added on top.
        if (super.isSupported()) return true;

        switch (getNumVal()) {
            case GET_STATUS: case LOCK: case SET_AUTH_PW: case CHANGE_AUTH_PW:
            case SET_BLE_HARDWARE_BTN_ACTIVE: case SET_ANTITHEFT_MODE: case SET_AUTO_UNLOCK_LOW_BATTERY:
                return true;
            default:
                return false;
        }
    }

    @Override
    public boolean mustUseStringValue() {
        // Only the two password actions carry their value as a string; isReadAction relies on this
        // to choose which value to test.
        switch (getNumVal()) {
            case SET_AUTH_PW: case CHANGE_AUTH_PW:
                return true;
            default:
                return false;
        }
    }

    // BLE command ids of the answers expected for the given step
    @Override
    public List<Integer> getFittingBleCommandIds(DeviceAction action, int stepIdx) {
        List<Integer> bleCmdIds = new ArrayList<>();

        // Ids without a case, such as SET_AUTH_PW, and steps without a branch give an empty list;
        // for example GET_STATUS gives [49] at step 0 and [7] at every later step, while
        // CHANGE_AUTH_PW gives nothing from step 2 on.
        switch (getNumVal()) {
            case GET_STATUS:
                if (stepIdx == 0) {
                    bleCmdIds.add(49);
                } else {
                    bleCmdIds.add(7);
                }

                break;

            case LOCK:
                if (action.getValue() == 0) {
                    bleCmdIds.add(5);
                } else {
                    bleCmdIds.add(5);
                }
                break;

            case CHANGE_AUTH_PW:
                if (stepIdx == 0) {
                    bleCmdIds.add(51);
                } else if (stepIdx == 1) {
                    bleCmdIds.add(2);
                }
                break;

            case SET_BLE_HARDWARE_BTN_ACTIVE:
                if (stepIdx == 1) {
                    bleCmdIds.add(5);
                }
                break;

            case SET_ANTITHEFT_MODE:
                if (stepIdx == 1) {
                    bleCmdIds.add(5);
                }
                break;

            case SET_AUTO_UNLOCK_LOW_BATTERY:
                if (stepIdx == 0) {
                    bleCmdIds.add(53);
                }
                break;

        }

        return bleCmdIds;
    }

    @Override
    public List<Integer> getNecessaryBleCommandIds(DeviceAction action, int stepIdx) {
        return getFittingBleCommandIds(action, stepIdx);
    }

    @Override
    public boolean isReadAction(DeviceAction action) {
        // A missing string means a read for the password actions; for the rest a negative value
        // means a read, so SET_ANTITHEFT_MODE with -1 reads while 0 or 1 writes.
        if (mustUseStringValue()) return action.getStringValue() == null;
        return action.getValue() < 0;
    }

}
