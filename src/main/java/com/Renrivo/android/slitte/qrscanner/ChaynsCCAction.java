package com.Renrivo.android.slitte.qrscanner;

/**
 * What the code server asks the app to do after a request code was posted: open a tapp of a
 * site, a dialog, a dialog iframe or a url.
 */
public class ChaynsCCAction {

    public int tappId;
    public ChaynsCode.LocationInfo locationInfo;

    /**
     * Without setters, these are set only when the server answer is read, and each stays null if
     * absent.
     */
    private String url;
    private String urlParameter;
    private String dialog;
    private String dialogIFrameConfig;

    public String getUrl() {
        return url;
    }

    public String getUrlParameter() {
        return urlParameter;
    }

    public String getDialog() {
        return dialog;
    }

    public String getDialogIFrameConfig() {
        return dialogIFrameConfig;
    }
}
