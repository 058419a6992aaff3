/*
 * Holds read-only settings for one location as a whole: branding images and a title video, design
 * and imprint, check-in position and distance, login and Facebook options, push categories and
 * types, analytics ids, ads and caching flags. Only getters are declared, so every value comes
 * from whatever fills the fields. Booleans and ints without a start value below read as false or
 * 0, and object fields read as null.
 */
package com.Renrivo.android.chayns.api.models;

import java.util.List;

public class LocationSettings {

    private boolean allowGoogleAnalytics;
    private String facebookId;
    private boolean chaynsProLicense;
    private Image logoImage;
    private Image titleImage;
    private Image titleBrandingImage;
    private Image splashBrandingImage;
    private Image splashImage;
    private String radioStream;

    /**
     * Starts true, so the login button flag stays on unless the filled data sets it to false;
     * facebookConnect, resourceCaching and enableChaynsId use the same pattern.
     */
    private boolean showLoginButton = true;
    private int beaconTimestamp;

    private GeoPosition position;
    /**
     * Defaults to -1 rather than 0, so an unset distance reads differently from a distance of
     * zero.
     */
    private int maxCheckInDistance = -1;
    private String checkInNotice;
    private boolean facebookConnect = true;
    private String locationPersonId;
    private String locationName;
    private String loginDialogUrl;
    private String language;
    private boolean resourceCaching = true;

    private VersionInfo versionInfo;
    private String domain;
    private Design design;

    private Image secondLayerImage;
    private Video titleVideo;

    private Imprint imprint;

    private List<PushCategory> pushCategories;
    private List<PushType> pushTypes;

    /**
     * Holds a list rather than a single id, so several analytics ids can be kept;
     * isAllowGoogleAnalytics reads a separate flag.
     */
    private List<String> gaIds;

    private boolean enableChaynsId = true;

    private boolean enableAds;

    private boolean forceLogin;

    private boolean forceGeoPosition;

    private List<String> fbPermissions;

    public String getFacebookId() {
        return facebookId;
    }

    /**
     * Spelled with "Licence", but it reads the same chaynsProLicense field as isChaynsProLicense
     * below, so both getters always agree.
     */
    public boolean isChaynsProLicence() {
        return chaynsProLicense;
    }

    public Image getLogoImage() {
        return logoImage;
    }

    public Image getTitleImage() {
        return titleImage;
    }

    public Image getTitleBrandingImage() {
        return titleBrandingImage;
    }

    public Image getSplashBrandingImage() {
        return splashBrandingImage;
    }

    public Image getSplashImage() {
        return splashImage;
    }

    public String getRadioStream() {
        return radioStream;
    }

    public boolean isAllowGoogleAnalytics() {
        return allowGoogleAnalytics;
    }

    public boolean isShowLoginButton() {
        return showLoginButton;
    }

    public int getBeaconTimestamp() {
        return beaconTimestamp;
    }

    public GeoPosition getPosition() {
        return position;
    }

    public int getMaxCheckInDistance() {
        return maxCheckInDistance;
    }

    public String getCheckInNotice() {
        return checkInNotice;
    }

    public boolean isFacebookConnect() {
        return facebookConnect;
    }

    public String getLocationPersonId() {
        return locationPersonId;
    }

    public String getLocationName() {
        return locationName;
    }

    public String getLanguage() {
        return language;
    }

    public boolean isResourceCaching() {
        return resourceCaching;
    }

    public VersionInfo getVersionInfo() {
        return versionInfo;
    }

    public String getDomain() {
        return domain;
    }

    public Design getDesign() {
        return design;
    }

    public Image getSecondLayerImage() {
        return secondLayerImage;
    }

    public Video getTitleVideo() {
        return titleVideo;
    }

    public Imprint getImprint() {
        return imprint;
    }

    /**
     * Reads the same field as isChaynsProLicence above.
     */
    public boolean isChaynsProLicense() {
        return chaynsProLicense;
    }

    public String getLoginDialogUrl() {
        return loginDialogUrl;
    }

    /**
     * Returns the stored list, not a copy, so a caller's edits change these settings; it is null
     * if none was filled, and getPushTypes behaves the same way.
     */
    public List<PushCategory> getPushCategories() {
        return pushCategories;
    }

    public List<PushType> getPushTypes() {
        return pushTypes;
    }


    public List<String> getGaIds() {
        return gaIds;
    }

    public boolean isEnableChaynsId() { return enableChaynsId; }

    public boolean isEnableAds() {
        return enableAds;
    }

    public boolean isForceLogin() {
        return forceLogin;
    }

    public boolean isForceGeoPosition() {
        return forceGeoPosition;
    }

    public List<String> getFbPermissions() {
        return fbPermissions;
    }
}
