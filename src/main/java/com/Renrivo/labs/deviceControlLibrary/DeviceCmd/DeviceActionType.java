/*
 * Serves as the base for action type codes. The numbers 0–7 name the built-in connection and key
 * actions, and the ranges 100–199, 200–299 and 300–399 mark read-write, read-only and write-only
 * types. Subclasses decide which BLE command ids fit or are needed for a given DeviceAction and
 * text length. The fits method and the classifiers build on numVal and on those subclass answers.
 */
package com.renrivo.labs.deviceControlLibrary.DeviceCmd;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.List;

public abstract class DeviceActionType {
    public final static int SEARCH_DEVICE = 0;
    public final static int CONNECT = 1;
    public final static int DISCONNECT = 2;

    public final static int CREATE_OR_UPDATE_KEY = 3;
    public final static int DELETE_KEY = 4;
    public final static int GET_KEY = 5;

    public final static int GET_CONNECTION_STATE = 6;
    public final static int FINISH_MULTI_SEARCH = 7;

    /**
     * Writes the type to JSON as its code in string form, so code 3 becomes "3".
     */
    public static class DeviceActionTypeSerializer implements JsonSerializer<DeviceActionType> {
        @Override
        public JsonElement serialize(DeviceActionType s, Type typeOfSrc, JsonSerializationContext context) {
            return new JsonPrimitive("" + s.getNumVal());
        }
    }

    private final int numVal;

    protected DeviceActionType(int numVal) {
        this.numVal = numVal;
    }

    public int getNumVal(){
        return this.numVal;
    }

    /**
     * @return true if action is supported
     */
    public boolean isSupported() {
        // Only connection and key codes count as supported here, so a code such as 150 returns
        // false unless a subclass overrides this.
        return isBleConnectionCommand() || isKeyCommand(numVal);
    }

    //action type >=100 && <=199
    public boolean isReadWriteCommand() {
        return (numVal >= 100 && numVal <= 199);
    }

    //action type >=200 && <=299
    public boolean isReadonlyCommand() {
        return (numVal >= 200 && numVal <= 299);
    }

    //action type >=300 && <=399
    public boolean isWriteonlyCommand() {
        return (numVal >= 300 && numVal <= 399);
    }


    public boolean isBleConnectionCommand() {
        return (numVal == SEARCH_DEVICE
                || numVal == CONNECT
                || numVal == DISCONNECT
                || numVal == GET_CONNECTION_STATE
                || numVal == FINISH_MULTI_SEARCH);
    }

    public static boolean isKeyCommand(int actionType) {
        return (actionType == DeviceActionType.DELETE_KEY
                || actionType == DeviceActionType.CREATE_OR_UPDATE_KEY
                || actionType == DeviceActionType.GET_KEY);
    }

    /**
     * Connection actions expect no response and all other types do. The parameters are unused here
     * and are there for subclass overrides.
     */
    public boolean responseExpected(DeviceAction action, int bleCommandId) {
        return !isBleConnectionCommand();
    }

    /**
     * Gibt alle ble commands, die zu der DeviceActionType und Value passen zurück
     * @param action Aktion mit DeviceActionType und Value
     * @param length länge der stringValue, oder 0 wenn keine
     * @return alle ble commands, die zur action passen
     */
    public abstract List<Integer> getFittingBleCommandIds(DeviceAction action, int length);

    /**
     * Rebuilds the fitting list on every call and searches it in a linear scan. Each Integer is
     * unboxed to compare it with the int id.
     */
    public boolean fits(DeviceAction action, int bleCommandId, int length) {
        List<Integer> fittingBleCommandIds = getFittingBleCommandIds(action, length);
        for (Integer comandId : fittingBleCommandIds)
            if (comandId == bleCommandId)
                return true;

        return false;
    }

    public abstract List<Integer> getNecessaryBleCommandIds(DeviceAction action, int length);

    public abstract boolean isReadAction(DeviceAction action);

    public abstract boolean mustUseStringValue();
}
