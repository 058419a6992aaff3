/*
 * Immutable triple of strings for a photo: a status text, a local URL and a server URL. All three
 * are set once in the constructor and may be null.
 */
package com.Renrivo.android.chayns.calls.data;

public class Photo {
    private String photoStatus;
    private String localUrl;
    private String serverUrl;

    public Photo(String photoStatus, String localUrl, String serverUrl){
        this.photoStatus = photoStatus;
        this.localUrl = localUrl;
        this.serverUrl = serverUrl;
    }

    public String getPhotoStatus(){
        return this.photoStatus;
    }

    public String getLocalUrl() {
        return this.localUrl;
    }

    public String getServerUrl() {
        return this.serverUrl;
    }
}
