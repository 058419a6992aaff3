/*
 * The tp1 part of a push message, which Gson fills from short keys: the target tapp, a raw
 * payload, an array of JsonPushAModel actions, a URL, a location, an image, a uid and a site. Only
 * site, tapp, location and actions have setters; the rest are read-only once parsed.
 */
package com.Renrivo.android.slitte.json.push;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

public class JsonPushTp1Model {


    @SerializedName(value = "t")
    private String tappId;

    /**
     * The payload stays an untyped Gson JsonObject, so this class puts no structure on its
     * contents.
     */
    @SerializedName(value = "pl")
    private JsonObject payLoad;

    /**
     * Gson leaves this null when the "a" key is absent, so callers of getActions must handle null
     * as well as an empty array.
     */
    @SerializedName(value = "a")
    private JsonPushAModel[] actions;

    @SerializedName(value = "u")
    private String url;

    @SerializedName(value = "l")
    private String locationId;

    @SerializedName(value = "i")
    private JsonPushTp1Icon image;

    @SerializedName(value = "uid")
    private String uid;

    @SerializedName(value = "s")
    private String siteId;

    public String getTappId() {
        return tappId;
    }

    public JsonObject getPayLoad() {
        return payLoad;
    }

    public JsonPushAModel[] getActions() {
        return actions;
    }

    public JsonPushTp1Icon getImage() {
        return image;
    }

    public String getLocationId() {
        return locationId;
    }

    public String getUid() {
        return uid;
    }

    public String getUrl() {
        return url;
    }

    public String getSiteId() {
        return siteId;
    }

    public void setSiteId(String siteId) {
        this.siteId = siteId;
    }

    public void setTappId(String tappId) {
        this.tappId = tappId;
    }

    public void setLocationId(String locationId) {
        this.locationId = locationId;
    }

    public void setActions(JsonPushAModel[] actions) {
        this.actions = actions;
    }

    /**
     * A non-static inner class, so building one in code needs an enclosing JsonPushTp1Model
     * instance.
     */
    public class JsonPushTp1Icon {

        @SerializedName(value = "u")
        private String url;

        /**
         * Declared as Integer rather than int, so a missing "t" key stays null instead of becoming
         * 0.
         */
        @SerializedName(value = "t")
        private Integer type;

        public String getUrl() {
            return url;
        }

        public Integer getType() {
            return type;
        }
    }


}
