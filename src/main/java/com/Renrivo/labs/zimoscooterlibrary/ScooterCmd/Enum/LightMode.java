/*
 * Converts raw scooter light values to enum constants and back. parse scans every constant for a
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

public enum LightMode {
    @SerializedName("0")    OFF(0),
    @SerializedName("1")    ON(1),
    /**
     * The numbers are offset from the names: FLASH_MODE_1 holds 2 and serializes by default as
     * "2".
     */
    @SerializedName("2")    FLASH_MODE_1(2),
    @SerializedName("3")    FLASH_MODE_2(3),
    @SerializedName("4")    FLASH_MODE_3(4);

    private int numVal;

    LightMode(int numVal) {
        this.numVal = numVal;
    }

    public int getNumVal() {
        return this.numVal;
    }

    public static LightMode parse(int val) throws DeviceException {
        for (LightMode value : LightMode.values()) {
            if (value.getNumVal() == val) {
                return value;
            }
        }
        // This is reached only after the scan finds no match. -1 is accepted as OFF, and any other
        // unknown value, such as 7, throws a DeviceException tagged PARSE_DATA_ERROR.
        if(val == -1) {
            return OFF;
        }
        throw new DeviceException(ProgressErrorType.PARSE_DATA_ERROR, "parse lightMode error, val: " + val);
    }

    public static class LightModeSerializer implements JsonSerializer<LightMode> {
        @Override
        public JsonElement serialize(LightMode src, Type typeOfSrc, JsonSerializationContext context) {
            // Once registered with Gson, this writes the name and number together, so FLASH_MODE_3
            // becomes "FLASH_MODE_3 (4)".
            return new JsonPrimitive(src.toString() + " (" + src.numVal + ")");
        }
    }
}
