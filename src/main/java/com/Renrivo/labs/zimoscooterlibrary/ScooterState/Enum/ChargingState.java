/*
 * Turns four charge and discharge protection flags into one state. Each state has a numeric code
 * matching its @SerializedName, and the nested serializer renders a state as its name plus code.
 */
package com.renrivo.labs.zimoscooterlibrary.ScooterState.Enum;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.annotations.SerializedName;

import java.lang.reflect.Type;

public enum ChargingState {
    @SerializedName("0")
    DISCHARGING(0),
    @SerializedName("1")
    DISCHARGING_OVER_CURRENT(1),
    @SerializedName("2")
    CHARGING(2),
    @SerializedName("3")
    CHARGING_OVER_CURRENT(3);

    private int numVal;


    ChargingState(int num) {
        numVal = num;
    }

    public int getNumVal() {
        return numVal;
    }

    /**
     * Over-current flags are checked before their plain counterparts, and discharge flags before
     * charge flags, so dischargingOverCurrentProtection outranks everything else.
     * dischargingProtection alone and all four false both yield DISCHARGING, while
     * chargingProtection alone yields CHARGING.
     */
    public static ChargingState parse(boolean dischargingProtection, boolean dischargingOverCurrentProtection, boolean chargingProtection, boolean chargingOverCurrent) {
        if(dischargingOverCurrentProtection) {
            return DISCHARGING_OVER_CURRENT;
        }
        if(dischargingProtection) {
            return DISCHARGING;
        }
        if(chargingOverCurrent) {
            return CHARGING_OVER_CURRENT;
        }
        if(chargingProtection) {
            return CHARGING;
        }
        return DISCHARGING;
    }

    public static class ChargingStateSerializer implements JsonSerializer<ChargingState> {

        @Override
        public JsonElement serialize(ChargingState chargingState, Type type, JsonSerializationContext jsonSerializationContext) {
            // Output looks like "CHARGING_OVER_CURRENT (3)".
            return new JsonPrimitive(chargingState.toString()+" ("+chargingState.numVal+")");
        }
    }
}
