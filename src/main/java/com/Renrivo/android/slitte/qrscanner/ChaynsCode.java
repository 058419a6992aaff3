package com.Renrivo.android.slitte.qrscanner;

/**
 * A scanned chayns code as the code server describes it (read with Gson).
 */
public class ChaynsCode {

    public int type;
    public String siteId;
    public int tappId;
    public String description;
    public LocationInfo locationInfo;

    /**
     * Gson fills these private fields by reflection, so they need no setters. A missing key leaves
     * null, or false for forceWeb.
     */
    private String code;
    private String name;
    private String personId;
    private String requestUrl;
    private String requestBody;
    private String urlParameter;
    private String dialogIframeUrl;
    private String dialogIframeConfig;
    private boolean forceWeb;
    private String messageBefore;
    private String messageSuccess;
    private String messageFailure;

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public String getPersonId() {
        return personId;
    }

    public String getRequestUrl() {
        return requestUrl;
    }

    public String getRequestBody() {
        return requestBody;
    }

    public String getUrlParameter() {
        return urlParameter;
    }

    public String getDialogIframeUrl() {
        return dialogIframeUrl;
    }

    public String getDialogIframeConfig() {
        return dialogIframeConfig;
    }

    public boolean getForceWeb() {
        return forceWeb;
    }

    public String getMessageBefore() {
        return messageBefore;
    }

    public String getMessageSuccess() {
        return messageSuccess;
    }

    public String getMessageFailure() {
        return messageFailure;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * The site a code belongs to.
     */
    public static class LocationInfo {
        public String siteId;
        public String locationName;
        public String color;
        /**
         * Stays 0 when the key is absent.
         */
        public int colorMode;
    }
}
