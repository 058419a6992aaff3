package com.Renrivo.android.chayns.api.models;

public class Logging {

    /**
     * Has no fields, so instances carry no data.
     */
    public Logging() {
    }
}
