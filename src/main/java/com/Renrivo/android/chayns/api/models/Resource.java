package com.Renrivo.android.chayns.api.models;

public class Resource {

    private int id;

    private String url;

    private String downloadUrl;

    /**
     * A long, unlike the int timestamps of Image and BaseResponse.
     */
    private long timestamp;

    public int getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
