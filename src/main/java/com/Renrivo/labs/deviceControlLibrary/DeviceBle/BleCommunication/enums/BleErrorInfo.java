/*
 * Error reasons for Bluetooth setup, scanning, connecting and sending, numbered 0 to 11, each with
 * the same number as its @SerializedName label. Gson's default enum handling uses that label, and
 * getNumVal() exposes the stored int. The nested serializer writes name and code together for
 * readable JSON.
 */
package com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.enums;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.annotations.SerializedName;

import java.lang.reflect.Type;

public enum BleErrorInfo {
    @SerializedName("0")
    BLUETOOTH_NOT_SUPPORTED(0),

    @SerializedName("1")
    BLUETOOTH_OFF(1),

    @SerializedName("2")
    NO_BLE_SCANNER(2),

    @SerializedName("3")
    CONNECTION_TIMEOUT(3),

    @SerializedName("4")
    SCAN_FAILED(4),

    @SerializedName("5")
    NO_BLE_GATT(5),

    @SerializedName("6")
    NO_BLE_DEVICE(6),

    @SerializedName("7")
    EXCEPTION(7),

    @SerializedName("8")
    NO_CHARACTERISTIC(8),

    @SerializedName("9")
    GATT_ERROR(9),

    @SerializedName("10")
    SEND_TIMEOUT(10),

    @SerializedName("11")
    BIND_SERVICE_FAILED(11);

    private int numVal;

    BleErrorInfo(int numVal) {
        this.numVal = numVal;
    }

    public int getNumVal() {
        return numVal;
    }

    public static class BleErrorInfoSerializer implements JsonSerializer<BleErrorInfo> {
        @Override
        public JsonElement serialize(BleErrorInfo deviceProtocol, Type typeOfSrc, JsonSerializationContext context) {
            // Joins the constant name with the stored code, so SEND_TIMEOUT is written as
            // "SEND_TIMEOUT (10)" rather than its bare "10" label.
            return new JsonPrimitive(deviceProtocol.toString() + " (" + deviceProtocol.numVal + ")");
        }
    }
}
