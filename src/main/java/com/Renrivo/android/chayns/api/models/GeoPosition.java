package com.Renrivo.android.chayns.api.models;

public class GeoPosition {

    /**
     * Both coordinates are 0.0 until set, indistinguishable from the position 0,0.
     */
    private double latitude;

    private double longitude;

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
