/*
 * Result codes for a BLE action, from OK (0) to READ_ERROR (15); each constant stores its code,
 * and its @SerializedName label is the same number as text. Gson's default enum handling writes
 * and reads those bare number labels. The nested serializer writes a readable name-plus-code
 * string instead, and only for the writing side. Callers that need the number itself use
 * getNumVal().
 */
package com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.enums;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.annotations.SerializedName;

import java.lang.reflect.Type;

public enum BleActionResultType {

    @SerializedName("0")
    OK(0),

    @SerializedName("1")
    TIMEOUT(1),

    @SerializedName("2")
    BIND_SERVICE_ERROR(2),

    @SerializedName("3")
    NO_BLE_DEVICE(3),

    @SerializedName("4")
    NO_BLE_GATT(4),

    @SerializedName("5")
    GATT_SERVICE_NOT_FOUND(5),

    @SerializedName("6")
    CHARACTERISTIC_NOT_FOUND(6),

    @SerializedName("7")
    NO_DATA(7),

    @SerializedName("8")
    DATA_TOO_BIG(8),

    @SerializedName("9")
    EXCEPTION(9),

    @SerializedName("10")
    COMMAND_QUEUE_TOO_BIG(10),

    @SerializedName("11")
    EXECUTION_NEEDS_TOO_LONG(11),

    @SerializedName("12")
    EXECUTE_ERROR(12),

    @SerializedName("13")
    PERMISSION_NOT_GRANTED(13),

    @SerializedName("14")
    BLUETOOTH_IS_OFF(14),

    @SerializedName("15")
    READ_ERROR(15);

    private int numVal;

    BleActionResultType(int numVal) {
        this.numVal = numVal;
    }

    public int getNumVal() {
        return numVal;
    }

    public static class BleSendResultTypeSerializer implements JsonSerializer<BleActionResultType> {
        @Override
        public JsonElement serialize(BleActionResultType deviceType, Type typeOfSrc, JsonSerializationContext context) {
            // toString() gives the constant name, so TIMEOUT serializes as "TIMEOUT (1)". That
            // string differs from the "1" label declared by @SerializedName.
            return new JsonPrimitive(deviceType.toString() + " (" + deviceType.numVal + ")");
        }
    }
}
