/*
 * Reduces two general voltage flags to OK, UNDER_VOLTAGE or OVER_VOLTAGE, each with a numeric code
 * matching its @SerializedName, and supplies a Gson serializer that prints the name and code.
 */
package com.renrivo.labs.zimoscooterlibrary.ScooterState.Enum;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.annotations.SerializedName;

import java.lang.reflect.Type;

public enum VoltageState {
    @SerializedName("0")
    OK(0),
    @SerializedName("1")
    UNDER_VOLTAGE(1),
    @SerializedName("2")
    OVER_VOLTAGE(2);

    private int numVal;

    VoltageState(int num) {
        numVal = num;
    }


    public int getNumVal() {
        return numVal;
    }

    /**
     * Over-voltage is tested first, so parse(true, true) returns OVER_VOLTAGE, and both false
     * returns OK.
     */
    public static VoltageState parse(boolean overVoltage, boolean underVoltage) {
        if(overVoltage) return OVER_VOLTAGE;
        if(underVoltage) return UNDER_VOLTAGE;
        return OK;
    }

    public static class VoltageStateSerializer implements JsonSerializer<VoltageState> {

        @Override
        public JsonElement serialize(VoltageState voltageState, Type type, JsonSerializationContext jsonSerializationContext) {
            // Gives text such as "UNDER_VOLTAGE (1)".
            return new JsonPrimitive(voltageState.toString()+" ("+voltageState.numVal+")");
        }
    }
}
