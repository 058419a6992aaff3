/*
 * Holds one ad entry: its id, unit id, a location flag and a numeric type code that getType turns
 * into a TYPE constant.
 */
package com.Renrivo.android.chayns.api.models;

public class Ad {
    private int id;
    private String unitId;
    private boolean location;

    public enum TYPE {
        BANNER,
        INTERSTITIAL,
        VIDEO,
        NATIVE,
        UNKNOWN
    }

    private int type;

    public int getId() {
        return id;
    }

    public boolean isLocation() {
        return location;
    }

    public String getUnitId() {
        return unitId;
    }

    /**
     * Codes 0 to 3 map by position, so 2 gives VIDEO; because the test is against length - 1, code
     * 4 or higher gives UNKNOWN.
     */
    public TYPE getType() {
        TYPE tapp_type = TYPE.UNKNOWN;
        if (type < TYPE.values().length - 1) {
            tapp_type = TYPE.values()[type];
        }
        return tapp_type;
    }
}
