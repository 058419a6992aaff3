/*
 * Numbers each progress event a command reports, from ON_COMMAND_ENQUEUED (0) to ON_DEVICE_UPDATED
 * (20), and writes that number as the Gson name. parse() turns a BLE intent into one of these
 * events. isFinished() tells whether this event completes the operation chosen by a small integer
 * code.
 */
package com.renrivo.labs.deviceControlLibrary.DeviceCmd;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.annotations.SerializedName;
import com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.enums.BleIntentType;

import java.lang.reflect.Type;

public enum ProgressType
{
    @SerializedName("0")
    ON_COMMAND_ENQUEUED(0),
    @SerializedName("1")
    ON_AUTHENTICATING(1),
    @SerializedName("2")
    ON_AUTHENTICATED(2),
    @SerializedName("3")
    ON_KEY_CREATED(3),
    @SerializedName("4")
    ON_KEY_UPDATED(4),
    @SerializedName("5")
    ON_SCAN_STARTED(5),
    @SerializedName("6")
    ON_SCAN_STOPPED(6),
    @SerializedName("7")
    ON_DEVICE_FOUND(7),
    @SerializedName("8")
    ON_CONNECTING(8),
    @SerializedName("9")
    ON_CONNECTED(9),
    @SerializedName("10")
    ON_CONNECTION_READY(10),
    @SerializedName("11")
    ON_ACTION_SENT(11),
    @SerializedName("12")
    ON_ACTION_FINISHED(12),
    @SerializedName("13")
    ON_COMMAND_FINISHED(13),
    @SerializedName("14")
    ON_COMMAND_ERROR(14),
    @SerializedName("15")
    ON_DISCONNECTING(15),
    @SerializedName("16")
    ON_DISCONNECTED(16),
    @SerializedName("17")
    ON_KEY_DELETED(17),
    @SerializedName("18")
    ON_KEY_RECEIVED(18),
    @SerializedName("19")
    ON_DATA_CHANGED(19),
    @SerializedName("20")
    ON_DEVICE_UPDATED(20);

    private int numVal;

    ProgressType(int numVal)
    {
        this.numVal = numVal;
    }

    public int getNumVal()
    {
        return numVal;
    }

    /**
     * Returns null for any intent not listed, so callers must be ready for no event; a null
     * intentType throws NullPointerException.
     */
    public static ProgressType parse(BleIntentType intentType)
    {
        switch (intentType)
        {
            case SCAN_STARTED:
                return ON_SCAN_STARTED;
            case SCAN_STOPPED:
                return ON_SCAN_STOPPED;
            case ON_DEVICE_FOUND:
                return ON_DEVICE_FOUND;
            case ON_DEVICE_UPDATED:
                return ON_DEVICE_UPDATED;
            case ON_CONNECTING:
                return ON_CONNECTING;
            // A descriptor write is what gets reported as connected.
            case ON_DESCRIPTOR_WRITE:
                return ON_CONNECTED;
            case ON_DISCONNECTING:
                return ON_DISCONNECTING;
            // Bluetooth being switched off is reported the same way as a normal disconnect.
            case ON_DISCONNECTED:
            case BLUETOOTH_TURNED_OFF:
                return ON_DISCONNECTED;
        }
        return null;
    }

    /**
     * Writes an event as its name and number, for example "ON_CONNECTED (9)".
     */
    public static class ProgressTypeSerializer implements JsonSerializer<ProgressType>
    {
        @Override
        public JsonElement serialize(ProgressType src, Type typeOfSrc, JsonSerializationContext context)
        {
            return new JsonPrimitive(src.toString() + " (" + src.numVal + ")");
        }
    }

    /**
     * A null code, or any code other than 0–4, returns false. For example, isFinished(3) is true
     * for both ON_KEY_CREATED and ON_KEY_UPDATED, while isFinished(1) is true only for
     * ON_CONNECTION_READY.
     */
    public boolean isFinished(Integer errorCode)
    {
        if (errorCode == null)
        {
            return false;
        }
        switch (errorCode)
        {
            case 0:
            {
                return this == ProgressType.ON_DEVICE_FOUND;
            }
            case 1:
            {
                return this == ProgressType.ON_CONNECTION_READY;
            }
            case 2:
            {
                return this == ProgressType.ON_DISCONNECTED;
            }
            case 3:
            {
                return this == ProgressType.ON_KEY_CREATED || this == ProgressType.ON_KEY_UPDATED;
            }
            case 4:
            {
                return this == ProgressType.ON_KEY_DELETED;
            }
        }
        return false;
    }
}
