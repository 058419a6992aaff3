package com.Renrivo.android.chayns.api.models;

public class ChaynsIDAreaContent {

    /**
     * Null until set; this class has no setter.
     */
    private String text;

    public String getText() {
        return text;
    }
}
