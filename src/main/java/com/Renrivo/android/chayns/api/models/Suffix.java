/*
 * Optional decoration for a tapp entry: text and icon parts as View objects, a background colour,
 * and a type, tapp id and highlight flag. The boxed Integer and Boolean fields let those getters
 * return null when never filled.
 */
package com.Renrivo.android.chayns.api.models;

public class Suffix {

    private View text;

    private View icon;

    private Integer type;

    private Integer tappId;

    private String backgroundColor;

    private Boolean highlightParent;

    public View getText() {
        return text;
    }

    public View getIcon() {
        return icon;
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public Boolean getHighlightParent() {
        return highlightParent;
    }

    public Integer getTappId() {
        return tappId;
    }

    public Integer getType() {
        return type;
    }
}
