/*
 * Push settings for one site: an enabled flag plus a nested Location with site id, location id,
 * name, colour, colour mode and icon. setSiteId and setLocationId create the Location on first
 * use, so either can be called first. The colour, colour mode, name, location id and site id
 * getters read through location with no null check, so location must be set before they are
 * called. getIconUrl returns null when the location or its icon is missing.
 */
package com.Renrivo.android.chayns.api.models;

public class MyChaynsPushContents {

    private Location location;
    private boolean enabled;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setSiteId(String siteId) {
        if (this.location == null) {
            this.location = new Location();
        }

        this.location.siteId = siteId;
    }

    public void setLocationId(int locationId) {
        if (this.location == null) {
            this.location = new Location();
        }

        this.location.locationId = locationId;
    }

    /**
     * The Location created here is replaced at once by the argument, so passing null leaves
     * location null.
     */
    public void setLocation(Location location) {
        if (this.location == null) {
            this.location = new Location();
        }

        this.location = location;
    }

    public String getIconUrl() {
        if (this.location != null && this.location.icon != null) {
            return this.location.icon.url;
        }

        return null;
    }

    public String getColor() {
        return this.location.color;
    }

    public int getColorMode() {
        return this.location.colorMode;
    }

    public String getName() {
        return this.location.name;
    }

    public boolean getEnabled() {
        return this.enabled;
    }

    public int getLocationId() {
        return this.location.locationId;
    }

    public Location getLocation() {
        return this.location;
    }

    public String getSiteId() {
        return this.location.siteId;
    }

    /**
     * Non-static inner class, so each Location is tied to an enclosing MyChaynsPushContents; the
     * outer class reads its private fields directly.
     */
    public class Location {
        private String color;
        private int colorMode;
        private String name;
        private int locationId;
        private SiteIcon icon;
        private String siteId;

        class SiteIcon {
            private String url;
            private int width;
            private int height;
            private int timestamp;

            public SiteIcon() {
            }
        }
    }
}
