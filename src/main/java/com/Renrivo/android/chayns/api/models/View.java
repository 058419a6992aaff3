package com.Renrivo.android.chayns.api.models;

/**
 * Both fields stay raw strings; the color is not parsed here.
 */
public class View {

    private String value;

    private String color;

    public String getValue() {
        return value;
    }

    public String getColor() {
        return color;
    }
}
