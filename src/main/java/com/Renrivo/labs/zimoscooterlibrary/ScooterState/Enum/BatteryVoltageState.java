/*
 * Reduces four battery voltage flags to a single state. Each constant holds a numeric code that
 * matches its @SerializedName. parse applies a fixed priority, and the nested serializer emits the
 * name and code as one string rather than the bare code.
 */
package com.renrivo.labs.zimoscooterlibrary.ScooterState.Enum;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.annotations.SerializedName;

import java.lang.reflect.Type;

public enum BatteryVoltageState {
    @SerializedName("0")
    OK(0),
    @SerializedName("1")
    UNDER_VOLTAGE_PROTECT(1),
    @SerializedName("2")
    UNDER_VOLTAGE_WARNING(2),
    @SerializedName("3")
    OVER_VOLTAGE_PROTECT(3),
    @SerializedName("4")
    OVER_VOLTAGE_WARNING(4);

    private int numVal;

    BatteryVoltageState(int num) {
        numVal = num;
    }

    public int getNumVal() {
        return numVal;
    }

    /**
     * Flags are tested in the order under-protect, under-warning, over-protect, over-warning, and
     * the first true one decides. For example, under-warning and over-protect both true give
     * UNDER_VOLTAGE_WARNING. All false gives OK.
     */
    public static BatteryVoltageState parse(boolean underVoltageProtection, boolean underVoltageWarning, boolean overVoltageProtection, boolean overVoltageWarning) {
        if(underVoltageProtection) return UNDER_VOLTAGE_PROTECT;
        if(underVoltageWarning) return UNDER_VOLTAGE_WARNING;
        if(overVoltageProtection) return OVER_VOLTAGE_PROTECT;
        if(overVoltageWarning) return OVER_VOLTAGE_WARNING;
    return OK;
    }

    public static class BatteryVoltageStateSerializer implements JsonSerializer<BatteryVoltageState> {

        @Override
        public JsonElement serialize(BatteryVoltageState batteryVoltageState, Type type, JsonSerializationContext jsonSerializationContext) {
            // Produces text such as "OVER_VOLTAGE_WARNING (4)".
            return new JsonPrimitive(batteryVoltageState.toString()+" ("+batteryVoltageState.numVal+")");
        }
    }
}
