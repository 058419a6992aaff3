package com.Renrivo.android.slitte.data.model;

import java.util.ArrayList;

/**
 * The locally stored webview resources, kept as JSON in the preference PREF_WEBVIEW_RESOURCES
 */
public class WebviewResources {

    private int timestamp;
    private long maxSize;
    private ArrayList<WebviewResource> resources;

    public WebviewResources(int timestamp, long maxSize, ArrayList<WebviewResource> resources) {
        this.timestamp = timestamp;
        this.maxSize = maxSize;
        this.resources = resources;
    }

    public int getTimestamp() {
        return timestamp;
    }

    public ArrayList<WebviewResource> getResources() {
        return resources;
    }
}
