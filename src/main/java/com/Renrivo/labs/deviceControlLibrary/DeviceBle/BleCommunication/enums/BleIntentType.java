/*
 * Events covering the scan, connection and Bluetooth-adapter life cycle, numbered 0 to 12 and
 * passed with a device to BleCallback.onUpdate. These constants have no @SerializedName, so Gson's
 * default enum handling would use the constant name. The nested serializer adds the code.
 */
package com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.enums;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public enum BleIntentType {
    SCAN_STARTED(0),
    SCAN_STOPPED(1),
    ON_DEVICE_FOUND(2),
    ON_CONNECTING(3),
    ON_CONNECTED(4),
    ON_SERVICES_DISCOVERED(5),
    ON_ENABLE_NOTIFICATIONS(6),
    ON_DESCRIPTOR_WRITE(7),
    ON_DISCONNECTING(8),
    ON_DISCONNECTED(9),
    BLUETOOTH_TURNED_ON(10),
    BLUETOOTH_TURNED_OFF(11),
    ON_DEVICE_UPDATED(12);

    private int numVal;

    BleIntentType(int numVal) {
        this.numVal = numVal;
    }

    public int getNumVal() {
        return numVal;
    }

    public static class BleIntentTypeSerializer implements JsonSerializer<BleIntentType> {
        @Override
        public JsonElement serialize(BleIntentType deviceType, Type typeOfSrc, JsonSerializationContext context) {
            // ON_CONNECTED, for example, is written as "ON_CONNECTED (4)".
            return new JsonPrimitive(deviceType.toString() + " (" + deviceType.numVal + ")");
        }
    }
}
