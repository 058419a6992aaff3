package com.renrivo.labs.mokoplug.MokoPlugCmd;

import android.os.ParcelUuid;

import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceAction;
import com.renrivo.labs.mokoplug.MokoPlugCmd.Enum.MokoplugActionType;

/**
 * Builds the write frame for a plug action; read actions send an empty payload, and some types
 * only read.
 */
public class MokoplugBleWriteCommand extends MokoplugBleCommand {

    private MokoplugBleWriteCommand(ParcelUuid characteristicUuid, byte[] data) {
        super(characteristicUuid, data);
    }

    private static MokoplugBleWriteCommand create(MokoPlugCmdDefinition definition, byte[] payload) {
        return new MokoplugBleWriteCommand(definition.getCharacteristicUuid(), definition.createFrame(payload));
    }

    /**
     * Big-endian, keeping only the low size bytes: toBytes(0x1234, 2) is {0x12, 0x34}, and
     * toBytes(300, 1) is {0x2C}.
     */
    private static byte[] toBytes(int value, int size) {
        byte[] bytes = new byte[size];
        for (int i = 0; i < size; i++) {
            bytes[i] = (byte) (value >> (8 * (size - 1 - i)));
        }
        return bytes;
    }

    /**
     * @return the command for the action, null if the action has none
     */
    public static MokoplugBleWriteCommand getWriteCommand(DeviceAction action, MokoplugActionType actionType) {
        boolean isRead = actionType.isReadAction(action);
        // Unboxed by toBytes on the write paths, so a write action without a value throws
        // NullPointerException.
        Integer value = action.getValue();
        byte[] empty = new byte[0];

        switch (action.getType()) {
            case MokoplugActionType.STATE:
                return isRead ? create(MokoPlugCmdDefinition.getState, empty) : create(MokoPlugCmdDefinition.setState, toBytes(value, 1));
            case MokoplugActionType.BROADCAST_INTERVAL:
                // Sent in steps of 100, truncated: 1050 becomes 10; only values below 25600 fit
                // the byte.
                return isRead ? create(MokoPlugCmdDefinition.getBroadcastInterval, empty) : create(MokoPlugCmdDefinition.setBroadcastInterval, toBytes(value / 100, 1));
            case MokoplugActionType.BROADCAST_NAME:
                // Encoded with the platform default charset (UTF-8 on Android), so one character
                // can take several bytes.
                return isRead ? create(MokoPlugCmdDefinition.getBroadcastName, empty) : create(MokoPlugCmdDefinition.setBroadcastName, action.getStringValue().getBytes());
            case MokoplugActionType.DEVICE_POWER_ON_STATUS:
                return isRead ? create(MokoPlugCmdDefinition.getDevicePowerOnStatus, empty) : create(MokoPlugCmdDefinition.setDevicePowerOnStatus, toBytes(value, 1));
            case MokoplugActionType.TOTAL_ENERGY_CONSUMPTION_PARAMETER:
                // value: storage interval (high byte), storage power change value (low byte)
                return isRead ? create(MokoPlugCmdDefinition.getTotalEnergyConsumptionParameter, empty) : create(MokoPlugCmdDefinition.setTotalEnergyConsumptionParameter, toBytes(value, 2));
            case MokoplugActionType.OVERLOAD_VALUE:
                return isRead ? create(MokoPlugCmdDefinition.getOverloadInformation, empty) : create(MokoPlugCmdDefinition.setOverloadValue, toBytes(value, 2));
            // From here on, each type builds its command whether or not the action counts as a
            // read.
            case MokoplugActionType.CURRENT_CONSUMPTION:
                return create(MokoPlugCmdDefinition.getCurrentConsumption, empty);
            case MokoplugActionType.TOTAL_CONSUMPTION:
                return create(MokoPlugCmdDefinition.getTotalConsumption, empty);
            case MokoplugActionType.FIRMWARE_VERSION:
                return create(MokoPlugCmdDefinition.getFirmwareVersion, empty);
            case MokoplugActionType.COUNTDOWN_STATUS:
                return create(MokoPlugCmdDefinition.getCountdownInformation, empty);
            case MokoplugActionType.ELECTRIC_CONSTANT:
                return create(MokoPlugCmdDefinition.getElectricConstant, empty);
            case MokoplugActionType.LOAD_STATUS:
                return create(MokoPlugCmdDefinition.getLoadStatus, empty);
            case MokoplugActionType.RESET_ENERGY_CONSUMPTION:
                return create(MokoPlugCmdDefinition.resetEnergyConsumption, empty);
            case MokoplugActionType.START_COUNTDOWN:
                return create(MokoPlugCmdDefinition.startCountdown, toBytes(value, 4));
            case MokoplugActionType.FACTORY_RESET:
                return create(MokoPlugCmdDefinition.factoryReset, empty);
            case MokoplugActionType.TIME_SYNCHRONIZATION:
                // Unix seconds cast to int and sent as four bytes big-endian; the cast stays
                // positive only below 2^31.
                return create(MokoPlugCmdDefinition.timeSynchronization, toBytes((int) (System.currentTimeMillis() / 1000), 4));
        }
        // Types not listed give null.
        return null;
    }
}
