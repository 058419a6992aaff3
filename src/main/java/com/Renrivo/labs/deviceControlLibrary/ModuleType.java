/*
 * Lists the supported module types, each with a fixed integer. parse maps the integer back to its
 * constant, and Gson's default enum handling writes the constant as the @SerializedName string.
 */
package com.renrivo.labs.deviceControlLibrary;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.annotations.SerializedName;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.Exception.DeviceException;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.ProgressErrorType;

import java.lang.reflect.Type;

/**
 * Contains the types of the different modules.
 */
public enum ModuleType {

    @SerializedName("0")
    ZimoScooter(0),
    @SerializedName("1")
    PsLock(1),
    @SerializedName("2")
    IWeech(2),
    @SerializedName("3")
    Nbrato(3),
    @SerializedName("4")
    Omni(4),
    @SerializedName("5")
    IBeacon(5),
    @SerializedName("6")
    MokoPlug(6),
    @SerializedName("7")
    ViansLock(7),
    @SerializedName("8")
    VanMoof(8),
    @SerializedName("9")
    ExtremeLineHeater(9);

    private int numVal;

    ModuleType(int numVal) {
        this.numVal = numVal;
    }

    public int getNumVal() {
        return numVal;
    }

    public static ModuleType parse(int numVal) throws DeviceException {
        // Searches all constants in order. An integer with no constant, such as 10 or -1, throws
        // DeviceException with PARSE_DATA_ERROR instead of returning null.
        for (ModuleType moduleType : ModuleType.values()) {
            if (moduleType.getNumVal() == numVal) {
                return moduleType;
            }
        }
        throw new DeviceException(ProgressErrorType.PARSE_DATA_ERROR, "parse ModuleType error, val: " + numVal);
    }

    /**
     * Writes a readable label instead of the bare number: a constant with numVal 4 becomes its
     * name followed by " (4)". It takes effect only where it is registered on a Gson builder.
     */
    public static class ModuleTypeTypeSerializer implements JsonSerializer<ModuleType> {
        @Override
        public JsonElement serialize(ModuleType src, Type typeOfSrc, JsonSerializationContext context) {
            return new JsonPrimitive(src.toString() + " (" + src.numVal + ")");
        }
    }
}
