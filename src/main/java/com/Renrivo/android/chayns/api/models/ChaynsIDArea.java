package com.Renrivo.android.chayns.api.models;

public class ChaynsIDArea {

    /**
     * Primitive fields default to 0 and false, reference fields to null, until set.
     */
    private int id;

    private boolean highlight;

    private String icon;

    private ChaynsIDAreaTapp tapp;

    private String url;

    /**
     * Instances start with every field at its default.
     */
    public ChaynsIDArea() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public boolean isHighlight() {
        return highlight;
    }

    public void setHighlight(boolean highlight) {
        this.highlight = highlight;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public ChaynsIDAreaTapp getTapp() {
        return tapp;
    }

    public void setTapp(ChaynsIDAreaTapp tapp) {
        this.tapp = tapp;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
