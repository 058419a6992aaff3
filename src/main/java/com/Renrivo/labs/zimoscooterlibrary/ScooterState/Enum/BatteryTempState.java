/*
 * Reduces two battery temperature flags to one state whose numeric code also serves as its Gson
 * name, and supplies a nested serializer that writes the name and code together as text.
 */
package com.renrivo.labs.zimoscooterlibrary.ScooterState.Enum;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.annotations.SerializedName;

import java.lang.reflect.Type;

public enum BatteryTempState {
    @SerializedName("0")
    OK(0),
    @SerializedName("1")
    TEMP_TO_LOW(1),
    @SerializedName("2")
    TEMP_TO_HIGH(2);

    private int numVal;

    BatteryTempState(int num) {
        numVal = num;
    }

    public int getNumVal() {
        return numVal;
    }

    /**
     * High wins over low, so parse(true, true) returns TEMP_TO_HIGH, and two false flags give OK.
     */
    public static BatteryTempState parse(boolean tempToHigh, boolean tempToLow) {
        if(tempToHigh) return TEMP_TO_HIGH;
        if(tempToLow) return TEMP_TO_LOW;
        return OK;
    }

    public static class BatteryTempStateSerializer implements JsonSerializer<BatteryTempState> {

        @Override
        public JsonElement serialize(BatteryTempState batteryTempState, Type type, JsonSerializationContext jsonSerializationContext) {
            // Yields text like "TEMP_TO_LOW (1)" because the enum keeps the default toString,
            // which returns the constant name.
            return new JsonPrimitive(batteryTempState.toString()+" ("+batteryTempState.numVal+")");
        }
    }
}
