package com.Renrivo.android.chayns.api.models;

/**
 * Id is 0 and texts null until set; no setters here.
 */
public class PushType {

    private int id;

    private String name;

    private String summary;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getSummary() {
        return summary;
    }
}
