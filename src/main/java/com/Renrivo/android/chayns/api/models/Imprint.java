package com.Renrivo.android.chayns.api.models;

public class Imprint {

    /**
     * Tapp ids are 0 until set; both params stay null until then.
     */
    private int imprintTappId;

    private String imprintParam;

    private int privacyTappId;

    private String privacyParam;

    public int getImprintTappId() {
        return imprintTappId;
    }

    public String getImprintParam() {
        return imprintParam;
    }

    public int getPrivacyTappId() {
        return privacyTappId;
    }

    public String getPrivacyParam() {
        return privacyParam;
    }
}
