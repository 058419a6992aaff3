/*
 * Collapses eight temperature flags into one of nine states; the flags cover discharging and
 * charging, each at low and over temperature. Each constant keeps a numeric code equal to its
 * @SerializedName, which Gson's built-in enum adapter would write. The nested serializer instead
 * writes the name and code together as text.
 */
package com.renrivo.labs.zimoscooterlibrary.ScooterState.Enum;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.annotations.SerializedName;

import java.lang.reflect.Type;

public enum ChargingTempState {
    @SerializedName("0")
    OK(0),
    @SerializedName("1")
    DISCHARGING_LOW_TEMP_PROTECT(1),
    @SerializedName("2")
    DISCHARGING_LOW_TEMP_WARNING(2),
    @SerializedName("3")
    DISCHARGING_OVER_TEMP_PROTECT(3),
    @SerializedName("4")
    DISCHARGING_OVER_TEMP_WARNING(4),
    @SerializedName("5")
    CHARGING_LOW_TEMP_PROTECT(5),
    @SerializedName("6")
    CHARGING_LOW_TEMP_WARNING(6),
    @SerializedName("7")
    CHARGING_OVER_TEMP_PROTECT(7),
    @SerializedName("8")
    CHARGING_OVER_TEMP_WARNING(8);

    /**
     * Codes run 0 for OK, 1 to 4 for the discharging cases and 5 to 8 for the charging cases, in
     * the same order parse checks them.
     */
    private int numVal;


    ChargingTempState(int num) {
        numVal = num;
    }

    public int getNumVal() {
        return numVal;
    }

    /**
     * Returns the state for the first true flag in parameter order. Discharging conditions
     * therefore outrank charging ones, and protection outranks warning within each pair. For
     * example, dischargingOverWarning plus chargingLowTempPrrotection gives
     * DISCHARGING_OVER_TEMP_WARNING (4). No true flag gives OK.
     */
    public static ChargingTempState parse(boolean dischargingLowTempProtection, boolean dischargingLowTempWarning, boolean dischargingOverTempProtection, boolean dischargingOverWarning,
                                          boolean chargingLowTempPrrotection, boolean chargingLowTempWarning, boolean chargingOverTempProtection, boolean chargingOverTempWarning) {
        if(dischargingLowTempProtection) return DISCHARGING_LOW_TEMP_PROTECT;
        if(dischargingLowTempWarning) return DISCHARGING_LOW_TEMP_WARNING;
        if(dischargingOverTempProtection) return DISCHARGING_OVER_TEMP_PROTECT;
        if(dischargingOverWarning) return DISCHARGING_OVER_TEMP_WARNING;
        if(chargingLowTempPrrotection) return CHARGING_LOW_TEMP_PROTECT;
        if(chargingLowTempWarning) return CHARGING_LOW_TEMP_WARNING;
        if(chargingOverTempProtection) return CHARGING_OVER_TEMP_PROTECT;
        if(chargingOverTempWarning) return CHARGING_OVER_TEMP_WARNING;
        return OK;
    }

    public static class ChargingTempStateSerializer implements JsonSerializer<ChargingTempState> {

        @Override
        public JsonElement serialize(ChargingTempState chargingTempState, Type type, JsonSerializationContext jsonSerializationContext) {
            return new JsonPrimitive(chargingTempState.toString()+" ("+chargingTempState.numVal+")");
        }
    }
}
