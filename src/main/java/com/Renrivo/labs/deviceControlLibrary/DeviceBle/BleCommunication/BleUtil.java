/*
 * Static checks on a GATT characteristic's property bit mask, a UUID lookup in a descriptor list
 * that ignores case, and naming and validation of the three action codes 0, 1 and 2.
 */
package com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import java.util.List;
import java.util.UUID;

public class BleUtil {

    /**
     * These match the platform's BluetoothGattCharacteristic flag values for read, write, write
     * without response and notify.
     */
    private static final int PROPERTY_READ = 2;
    private static final int PROPERTY_WRITE = 8;
    private static final int PROPERTY_WRITE_NO_RESPONSE = 4;
    private static final int PROPERTY_NOTIFY = 16;

    /**
     * True if either write bit is set. For properties 0x12 (read and notify), 0x12 & 0x0C = 0, so
     * the result is false.
     */
    public static boolean isCharacteristicWritable(BluetoothGattCharacteristic characteristic) {
        return (characteristic.getProperties()
                & (PROPERTY_WRITE | PROPERTY_WRITE_NO_RESPONSE)) != 0;
    }

    public static boolean isCharacteristicReadable(BluetoothGattCharacteristic characteristic) {
        return (characteristic.getProperties() & PROPERTY_READ) != 0;
    }

    public static boolean isCharacteristicNotifiable(BluetoothGattCharacteristic characteristic) {
        return (characteristic.getProperties() & PROPERTY_NOTIFY) != 0;
    }

    /**
     * Compares UUID strings without regard to case; an empty list gives false.
     */
    public static boolean hasUuid(List<BluetoothGattDescriptor> pDescriptorList,
                                  UUID pUuid) {
        for(int i = 0; i < pDescriptorList.size(); ++i) {
            if(pDescriptorList.get(i).getUuid().toString().toLowerCase().equals(pUuid.toString().toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Codes 0 to 2 are the same set isValidBleActionType accepts; any other code gives an empty
     * string.
     */
    public static String getBleActionTypeName(int pBleActionType) {
        switch (pBleActionType) {
            case 0:
                return "READ";
            case 1:
                return "WRITE";
            case 2:
                return "SET_NOTIFICATION";
            default:
                return "";
        }
    }

    public static boolean isValidBleActionType(int pBleActionType) {
        if(pBleActionType == 0 ||
                pBleActionType == 1 ||
                pBleActionType == 2) {
            return true;
        }
        return false;
    }
}
