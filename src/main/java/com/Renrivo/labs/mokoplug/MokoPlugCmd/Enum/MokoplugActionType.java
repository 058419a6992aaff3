/*
 * Defines the plug's numeric action codes and tells the shared device layer how each action is
 * sent and whether it is supported. The codes sit in three blocks: 100–105, 200–205 and 300–303.
 * Every action maps to BLE command id 1. An action counts as a read when it carries no value: a
 * null string for the string-valued code, or a negative number for the others.
 */
package com.renrivo.labs.mokoplug.MokoPlugCmd.Enum;

import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceAction;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceActionType;

import java.util.ArrayList;
import java.util.List;

public class MokoplugActionType extends DeviceActionType {

    public MokoplugActionType(int numVal) {
        super(numVal);
    }

    public static final int STATE = 100;
    public static final int BROADCAST_INTERVAL = 101;
    public static final int BROADCAST_NAME = 102;
    public static final int DEVICE_POWER_ON_STATUS = 103;
    public static final int TOTAL_ENERGY_CONSUMPTION_PARAMETER = 104;
    public static final int OVERLOAD_VALUE = 105;

    public static final int CURRENT_CONSUMPTION = 200;
    public static final int TOTAL_CONSUMPTION = 201;
    public static final int FIRMWARE_VERSION = 202;
    public static final int COUNTDOWN_STATUS = 203;
    public static final int ELECTRIC_CONSTANT = 204;
    public static final int LOAD_STATUS = 205;


    public static final int RESET_ENERGY_CONSUMPTION = 300;
    public static final int START_COUNTDOWN = 301;
    public static final int FACTORY_RESET = 302;
    public static final int TIME_SYNCHRONIZATION = 303;


    @Override
    public List<Integer> getFittingBleCommandIds(DeviceAction deviceAction, int numRepeats) {
        // A new list is built on each call and always holds just id 1, whatever the action or
        // repeat count, so every transmission and every repeat uses the same command id.
        List<Integer> list = new ArrayList<>();
        list.add(1);
        return list;
    }

    @Override
    public List<Integer> getNecessaryBleCommandIds(DeviceAction deviceAction, int numRepeats) {
        // Necessary ids are the fitting ids, so nothing beyond command 1 is ever required.
        return getFittingBleCommandIds(deviceAction, numRepeats);
    }

    @Override
    public boolean responseExpected(DeviceAction deviceAction, int indexInRepeatedTransmission) {
        if(!super.responseExpected(deviceAction, indexInRepeatedTransmission)){
            return false;
        }

        // Only a default branch exists, so every action that passes the base check expects a
        // response; add a case here to exempt one code.
        switch (getNumVal()){

            default:
                return true;
        }
    }

    @Override
    public boolean isSupported() {
        // Any type the base class supports stays supported; this class only adds its own sixteen
        // codes.
        if(super.isSupported()){
            return true;
        }

        switch (getNumVal()){
            case STATE:
            case BROADCAST_INTERVAL:
            case BROADCAST_NAME:
            case DEVICE_POWER_ON_STATUS:
            case TOTAL_ENERGY_CONSUMPTION_PARAMETER:
            case OVERLOAD_VALUE:
            case CURRENT_CONSUMPTION:
            case TOTAL_CONSUMPTION:
            case FIRMWARE_VERSION:
            case COUNTDOWN_STATUS:
            case ELECTRIC_CONSTANT:
            case LOAD_STATUS:
            case RESET_ENERGY_CONSUMPTION:
            case START_COUNTDOWN:
            case FACTORY_RESET:
            case TIME_SYNCHRONIZATION:
                return true;
        }
        return false;
    }

    @Override
    public boolean mustUseStringValue() {
        // BROADCAST_NAME is the only code whose value travels as a string.
        switch (getNumVal()){
            case BROADCAST_NAME:
                return true;
        }
        return false;
    }

    @Override
    public boolean isReadAction(DeviceAction deviceAction) {
        // For a string-valued action a null string marks a read; otherwise a value below zero
        // does, e.g. -1 reads while 0 or 1 writes.
        if(mustUseStringValue()){
            return deviceAction.getStringValue() == null;
        }

        return deviceAction.getValue() < 0;
    }

}
