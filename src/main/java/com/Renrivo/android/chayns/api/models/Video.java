package com.Renrivo.android.chayns.api.models;

public class Video {

    private String url;

    /**
     * Held as an int, so values above 2147483647 cannot be represented.
     */
    private int timestamp;

    public String getUrl() {
        return url;
    }

    public int getTimestamp() {
        return timestamp;
    }
}
