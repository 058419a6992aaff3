/*
 * Maps the one-byte ECU status code sent by the scooter to a named constant and back. parse turns
 * a received number into a constant, and the nested serializer renders a constant for Gson as its
 * name plus its number.
 */
package com.renrivo.labs.zimoscooterlibrary.Data.Enum;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.annotations.SerializedName;

import java.lang.reflect.Type;

public enum EcuStatus {
    @SerializedName("0")
    HARDWARE_OK(0),
    @SerializedName("1")
    MOTOR_HALL_FAULT(1),
    @SerializedName("2")
    MOTOR_DC_CURRENT_SAMPLE_FAULT(2),
    @SerializedName("3")
    MOTOR_3SHUNT_CURRENT_SAMPLE_FAULT(3),
    @SerializedName("4")
    OVERVOLTAGE_FAULT(4),
    @SerializedName("5")
    OVERCURRENT_FAULT(5),
    @SerializedName("6")
    OVERTEMP_FAULT(6),
    @SerializedName("7")
    UNDERVOLTAGE_FAULT(7),
    @SerializedName("8")
    COMMUNICATION_FAULT(8),
    @SerializedName("9")
    UNKNOWN(9);

    private int numVal;

    EcuStatus(int numVal) {
        this.numVal = numVal;
    }

    public int getNumVal() {
        return numVal;
    }

    /**
     * Scans values() in order. Any number without a match, such as a negative byte or 12, falls
     * back to UNKNOWN, which code 9 also returns.
     */
    public static EcuStatus parse(int value) {
        for(EcuStatus type : EcuStatus.values()) {
            if(type.getNumVal() == value)
                return type;
        }
        return UNKNOWN;
    }

    public static class EcuStatusSerializer implements JsonSerializer<EcuStatus> {
        @Override
        public JsonElement serialize(EcuStatus src, Type typeOfSrc, JsonSerializationContext context) {
            return new JsonPrimitive(src.toString() + " (" + src.numVal + ")");
        }
    }
}
