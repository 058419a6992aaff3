/*
 * Converts raw scooter drive-mode values to enum constants and back. parse scans every constant
 * for a matching number, and the nested serializer gives Gson a readable text form.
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

public enum DriveMode {
    @SerializedName("0")    ECO(0),
    @SerializedName("1")    FIT(1),
    @SerializedName("2")    SPORT(2);

    private int numVal;

    DriveMode(int numVal) {
        this.numVal = numVal;
    }

    public int getNumVal() {
        return this.numVal;
    }

    public static DriveMode parse(int val) throws DeviceException {
        for (DriveMode value : DriveMode.values()) {
            if (value.getNumVal() == val) {
                return value;
            }
        }
        // This is reached only when no constant matched. -1 falls back to ECO, and any other
        // unknown value, such as 3, throws a DeviceException tagged PARSE_DATA_ERROR.
        if(val == -1) {
            return ECO;
        }
        throw new DeviceException(ProgressErrorType.PARSE_DATA_ERROR, "parse driveMode error, val: " + val);
    }

    public static class DriveModeSerializer implements JsonSerializer<DriveMode> {
        @Override
        public JsonElement serialize(DriveMode src, Type typeOfSrc, JsonSerializationContext context) {
            // Once registered with Gson, this writes, for example, "SPORT (2)" instead of the
            // plain "2" that @SerializedName gives.
            return new JsonPrimitive(src.toString() + " (" + src.numVal + ")");
        }
    }
}
