package com.Renrivo.android.slitte.data.model;

import android.graphics.drawable.Drawable;

/**
 * A site found by the site search (Gson model)
 */
public class SiteSearchResult {

    private String siteId;
    private int locationId;
    private String locationName;
    private String icon;
    private transient Drawable iconDrawable;
    private double latitude;
    private double longitude;
    private boolean userIsKnown;
    private boolean favourite;
    private String color;
    private int colorMode;

    public String getSiteId() {
        return siteId;
    }

    public int getLocationId() {
        return locationId;
    }

    public String getLocationName() {
        return locationName;
    }

    public String getIcon() {
        return icon;
    }

    public Drawable getIconDrawable() {
        return iconDrawable;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public boolean isUserIsKnown() {
        return userIsKnown;
    }

    public boolean isFavourite() {
        return favourite;
    }

    public String getColor() {
        return color;
    }

    public int getColorMode() {
        return colorMode;
    }
}
