package com.Renrivo.android.chayns.api.models;

public class DeviceSettings {

    /**
     * Null until set; this class has no setter.
     */
    private Logging logging;

    public Logging getLogging() {
        return logging;
    }
}
