/*
 * Error categories reported by the BLE layer, from BLE_NOT_SUPPORTED (0) to REQUEST_MTU_ERROR
 * (12). Each constant's @SerializedName label matches its stored int, which is what Gson's default
 * enum handling reads and writes. The nested serializer writes a name-plus-code string for
 * readable output. The codes are numbered on their own and differ from those in BleErrorInfo.
 */
package com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.enums;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.annotations.SerializedName;

import java.lang.reflect.Type;

public enum BleErrorType {

    @SerializedName("0")
    BLE_NOT_SUPPORTED(0),

    @SerializedName("1")
    BLUETOOTH_OFF(1),

    @SerializedName("2")
    BLE_SCAN_TIMEOUT(2),

    @SerializedName("3")
    BLE_CONNECT_TIMEOUT(3),

    @SerializedName("4")
    PERMISSION_NOT_GRANTED(4),

    @SerializedName("5")
    BLE_ERROR(5),

    @SerializedName("6")
    UNHANDLED_EXCEPTION(6),

    @SerializedName("7")
    BLE_SCAN_ERROR(7),

    @SerializedName("8")
    BLE_CONNECT_ERROR(8),

    @SerializedName("9")
    BLE_SEND_DATA_ERROR(9),

    @SerializedName("10")
    BLE_READ_DATA_ERROR(10),

    @SerializedName("11")
    BLE_SET_NOTIFICATION_ERROR(11),

    @SerializedName("12")
    REQUEST_MTU_ERROR(12);

    private int numVal;

    BleErrorType(int numVal) {
        this.numVal = numVal;
    }

    public int getNumVal() {
        return numVal;
    }

    public static class BleErrorTypeSerializer implements JsonSerializer<BleErrorType> {
        @Override
        public JsonElement serialize(BleErrorType errorType, Type typeOfSrc, JsonSerializationContext context) {
            // REQUEST_MTU_ERROR, for example, is written as "REQUEST_MTU_ERROR (12)", which is not
            // the "12" that @SerializedName declares.
            return new JsonPrimitive(errorType.toString() + " (" + errorType.numVal + ")");
        }
    }
}
