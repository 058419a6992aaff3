/*
 * Scan match modes, with a stored int code for JSON and settings. The enum turns a code back into
 * a constant and maps a constant to the int that the platform ScanSettings expects. The nested
 * serializer writes name plus code.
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

public enum BleMatchMode {
    @SerializedName("0")
    AGGRESSIVE(0),

    @SerializedName("1")
    STICKY(1);

    private int numVal;

    BleMatchMode(int numVal) {
        this.numVal = numVal;
    }

    public int getNumVal() {
        return numVal;
    }

    /**
     * Searches by stored code, not by ordinal: 1 gives STICKY, and any other value besides 0 and 1
     * gives null.
     */
    public static BleMatchMode parse(int numVal){
        for (BleMatchMode matchMode : BleMatchMode.values()){
            if(matchMode.getNumVal() == numVal) return matchMode;
        }
        return null;
    }

    /**
     * AGGRESSIVE maps to MATCH_MODE_AGGRESSIVE on API 23 and up, and every other mode takes the
     * STICKY branch. Below API 23, a ScanSettings callback-type constant is returned instead. A
     * null argument throws NullPointerException at the switch, so a null from parse() must be
     * handled first.
     */
    public static int getAndroidMatchMode(BleMatchMode bleMatchMode) {
        switch (bleMatchMode) {
            case AGGRESSIVE:
                return Build.VERSION.SDK_INT >= 23 ? ScanSettings.MATCH_MODE_AGGRESSIVE : ScanSettings.CALLBACK_TYPE_ALL_MATCHES;
            default:
                return Build.VERSION.SDK_INT >= 23 ? ScanSettings.MATCH_MODE_STICKY : ScanSettings.CALLBACK_TYPE_FIRST_MATCH;
        }
    }

    public static class DeviceMatchModeSerializer implements JsonSerializer<BleMatchMode> {
        @Override
        public JsonElement serialize(BleMatchMode deviceType, Type typeOfSrc, JsonSerializationContext context) {
            return new JsonPrimitive(deviceType.toString() + " (" + deviceType.numVal + ")");
        }
    }
}
