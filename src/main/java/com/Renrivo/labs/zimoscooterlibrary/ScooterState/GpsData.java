package com.renrivo.labs.zimoscooterlibrary.ScooterState;

public class GpsData {
    /**
     * Null until set; getLogString then prints "null".
     */
    private Double latitude = null;
    private Double longitude = null;
    /**
     * No getters: locationValid and numberOfSatellites only show in getLogString.
     */
    private boolean locationValid = false;
    private int numberOfSatellites = 0;

    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public void setLocationValid(boolean locationValid) {
        this.locationValid = locationValid;
    }

    public void setNumberOfSatellites(int numberOfSatellites) {
        this.numberOfSatellites = numberOfSatellites;
    }

    public String getLogString() {
        return "gpsData --> latitude: " + latitude + ", longitude: " + longitude + ", locationValid: " + locationValid + ", numberOfSatellites: " + numberOfSatellites;
    }
}
