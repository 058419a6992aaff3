package com.Renrivo.android.slitte.data.model;

import com.Renrivo.android.chayns.api.models.Resource;

/**
 * A resource the webviews load from the local copy (files/resources/webview/<id>) instead of the net
 */
public class WebviewResource {

    private int id;
    private String url;
    private String downloadUrl;
    private long timestamp;
    private String mimeType;
    private String encoding;

    public WebviewResource(Resource resource) {
        this.id = resource.getId();
        this.url = resource.getUrl();
        this.downloadUrl = resource.getDownloadUrl();
        this.timestamp = resource.getTimestamp();
    }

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

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public String getEncoding() {
        return encoding;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }
}
