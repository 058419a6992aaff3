/*
 * Scan power and latency modes, with OPPORTUNISTIC at -1 and the others at 0 to 2. Each stored
 * code is also its @SerializedName label. The enum converts a code back into a constant and maps a
 * constant to a platform ScanSettings scan-mode int. The nested serializer writes name plus code
 * for readable JSON.
 */
package com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.enums;

import android.bluetooth.le.ScanSettings;
import android.os.Build;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.annotations.SerializedName;

import java.lang.reflect.Type;

public enum BleScanMode {
    @SerializedName("-1")
    OPPORTUNISTIC(-1),
    @SerializedName("0")
    LOW_POWER(0),
    @SerializedName("1")
    BALANCED(1),
    @SerializedName("2")
    LOW_LATENCY(2);

    private int numVal;

    BleScanMode(int numVal) {
        this.numVal = numVal;
    }

    public int getNumVal() {
        return numVal;
    }

    /**
     * Looks up by stored code rather than ordinal, so -1 gives OPPORTUNISTIC and 2 gives
     * LOW_LATENCY. Codes outside -1 to 2 give null.
     */
    public static BleScanMode parse(int numVal){
        for (BleScanMode scanMode : BleScanMode.values()){
            if(scanMode.getNumVal() == numVal) return scanMode;
        }
        return null;
    }

    /**
     * Each constant maps to the ScanSettings scan mode of the same name. Both sides of every
     * version check give the same constant, so the result does not depend on the API level. A null
     * argument throws NullPointerException at the switch.
     */
    public static int getAndroidScanMode(BleScanMode bleScanMode) {
        switch (bleScanMode) {
            case OPPORTUNISTIC:
                return Build.VERSION.SDK_INT >= 23 ? ScanSettings.SCAN_MODE_OPPORTUNISTIC : ScanSettings.SCAN_MODE_OPPORTUNISTIC;
            case LOW_POWER:
                return Build.VERSION.SDK_INT >= 21 ? ScanSettings.SCAN_MODE_LOW_POWER : ScanSettings.SCAN_MODE_LOW_POWER;
            case BALANCED:
                return Build.VERSION.SDK_INT >= 21 ? ScanSettings.SCAN_MODE_BALANCED : ScanSettings.SCAN_MODE_BALANCED;
            case LOW_LATENCY:
                return Build.VERSION.SDK_INT >= 21 ? ScanSettings.SCAN_MODE_LOW_LATENCY : ScanSettings.SCAN_MODE_LOW_LATENCY;
            default:
                return Build.VERSION.SDK_INT >= 21 ? ScanSettings.SCAN_MODE_BALANCED : ScanSettings.SCAN_MODE_BALANCED;
        }
    }

    public static class DeviceScanModeSerializer implements JsonSerializer<BleScanMode> {
        @Override
        public JsonElement serialize(BleScanMode deviceType, Type typeOfSrc, JsonSerializationContext context) {
            // LOW_LATENCY, for example, is written as "LOW_LATENCY (2)".
            return new JsonPrimitive(deviceType.toString() + " (" + deviceType.numVal + ")");
        }
    }
}
