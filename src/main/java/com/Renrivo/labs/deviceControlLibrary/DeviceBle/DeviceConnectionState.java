package com.renrivo.labs.deviceControlLibrary.DeviceBle;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.annotations.SerializedName;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.ProgressType;

import java.lang.reflect.Type;

/**
 * Connection state of a device.
 */
public enum DeviceConnectionState {

    /**
     * Gson writes and reads these constants as the strings "0" to "4" instead of their names.
     */
    @SerializedName("0")
    DISCONNECTED(0),
    @SerializedName("1")
    CONNECTING(1),
    @SerializedName("2")
    CONNECTED(2),
    @SerializedName("3")
    CONNECTION_READY(3),
    @SerializedName("4")
    DISCONNECTING(4);

    private int numVal;

    DeviceConnectionState(int numVal) {
        this.numVal = numVal;
    }

    public ProgressType parse() {
        switch (this) {
            case CONNECTING:
                return ProgressType.ON_CONNECTING;
            case CONNECTED:
                return ProgressType.ON_CONNECTED;
            case CONNECTION_READY:
                return ProgressType.ON_CONNECTION_READY;
            case DISCONNECTING:
                return ProgressType.ON_DISCONNECTING;
            default:
                // DISCONNECTED and any constant not listed map to ON_DISCONNECTED.
                return ProgressType.ON_DISCONNECTED;
        }
    }

    public static class DeviceConnectionStateSerializer implements JsonSerializer<DeviceConnectionState> {
        @Override
        public JsonElement serialize(DeviceConnectionState src, Type typeOfSrc, JsonSerializationContext context) {
            // Writes text such as "CONNECTED (2)", not the "2" of @SerializedName.
            return new JsonPrimitive(src.toString() + " (" + src.numVal + ")");
        }
    }
}
