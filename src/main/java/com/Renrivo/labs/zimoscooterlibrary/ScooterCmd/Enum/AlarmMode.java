/*
 * Converts raw scooter alarm values to enum constants and back. parse scans every constant for a
 * matching number, and the nested serializer gives Gson a readable text form.
 */
package com.renrivo.labs.zimoscooterlibrary.ScooterCmd.Enum;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.annotations.SerializedName;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.Exception.DeviceException;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.ProgressErrorType;

import java.lang.reflect.Type;

public enum AlarmMode {
    @SerializedName("0")    OFF(0),
    @SerializedName("1")    ON(1),
    /**
     * The numbers are offset from the names: ALARM_MODE_1 holds 2 and serializes by default as
     * "2".
     */
    @SerializedName("2")    ALARM_MODE_1(2),
    @SerializedName("3")    ALARM_MODE_2(3),
    @SerializedName("4")    ALARM_MODE_3(4);

    private int numVal;

    AlarmMode(int numVal) {
        this.numVal = numVal;
    }

    public int getNumVal() {
        return this.numVal;
    }

    public static AlarmMode parse(int val) throws DeviceException {
        for (AlarmMode value : AlarmMode.values()) {
            if (value.getNumVal() == val) {
                return value;
            }
        }
        // This is reached only after the scan finds no match. -1 is accepted as OFF, and any other
        // unknown value, such as 5, throws a DeviceException tagged PARSE_DATA_ERROR.
        if(val == -1) {
            return OFF;
        }
        throw new DeviceException(ProgressErrorType.PARSE_DATA_ERROR, "parse alarmMode error, val: " + val);
    }

    public static class AlarmModeSerializer implements JsonSerializer<AlarmMode> {
        @Override
        public JsonElement serialize(AlarmMode src, Type typeOfSrc, JsonSerializationContext context) {
            // Once registered with Gson, this writes the name and number together, so ALARM_MODE_2
            // becomes "ALARM_MODE_2 (3)" instead of the digit string set by @SerializedName.
            return new JsonPrimitive(src.toString() + " (" + src.numVal + ")");
        }
    }
}
