/*
 * Describes one tapp entry: ids, names, URLs, icons in several forms, cover and layout options,
 * access and caching flags, an optional suffix and child tapps. Type and section are kept as raw
 * ints beside the TAPP_TYPE and SECTION_TYPE enums. The child list and the fallback tapp are Tapp
 * objects too, so the model can nest to any depth.
 */
package com.Renrivo.android.chayns.api.models;

import java.util.ArrayList;

public class Tapp {

    /**
     * Most codes are single bits, but ACCORDION 0x0006 is 0x0002 | 0x0004 and GROUPBLOCK 0x000A is
     * 0x0002 | 0x0008, so both include GROUP's bit.
     */
    public enum TAPP_TYPE {
        UNKNOWN(0x0000),
        TAPP(0x0001),
        GROUP(0x0002),
        ACCORDION(0x0006),
        GROUPBLOCK(0x000A),
        PROMOTION(0x0010),
        URL(0x0080),
        AR(0x0100),
        HIGHLIGHT(0x0800),
        REPLACEWITHUSERNAME(0x1000),
        SHOWADMINMODESWITCH(0x2000);

        private int value;

        TAPP_TYPE(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * sectionType is stored as an int, and getSectionType returns it raw; nothing here maps it to
     * this enum.
     */
    public enum SECTION_TYPE {
        GENERAL,
        ADMIN
    }

    private int id;
    private int sortId;
    private String internalName;
    private String url;
    private int type;
    //Integer for null-check possibility
    private Integer subTypeId;
    private String icon;
    private String showName;
    private String title;
    private String subTitle;
    private Image tappImage;
    /**
     * Starts true, as do sendAuthenticationHeader and resourceCaching, so these stay on unless the
     * filled data turns them off; the other booleans start false.
     */
    private boolean showRssDate = true;
    private int rssDisplayType;
    private boolean exclusiveView;
    private boolean postTobitAccessToken;
    private boolean sendAuthenticationHeader = true;
    private ArrayList<Integer> uacGroupIds;
    private boolean requiresLogin;
    private boolean resourceCaching = true;
    /**
     * Holds child entries of the same class, so one Tapp can head a nested tree; the getter
     * returns this list itself, or null.
     */
    private ArrayList<Tapp> tapps;
    private boolean initiallyOpened;
    private boolean hideFromMenu;
    private String customUrl;
    private boolean showOnlyInAdminMode;
    private int sectionType;

    /**
     * Boxed so that getIconStyle can return null when no style was given.
     */
    private Integer iconStyle;

    private Tapp fallbackTapp;

    private LayoutOptions layoutOptions;

    private String iconBase64;
    private String iconUrl;

    private Suffix suffix;

    private String suffixContentUrl;

    private Cover cover;

    /**
     * This is the only setter in the class; every other field can only be read from outside.
     */
    public void setSuffix(Suffix suffix) {
        this.suffix = suffix;
    }

    public String getSuffixContentUrl() {
        return suffixContentUrl;
    }

    public Integer getSubTypeId() {
        return subTypeId;
    }

    public int getId() {
        return id;
    }

    /**
     * Returns the raw code, not a TAPP_TYPE; compare it with a constant's getValue(), for example
     * 0x0080 for URL.
     */
    public int getType() {
        return type;
    }

    public boolean isShowOnlyInAdminMode() {
        return showOnlyInAdminMode;
    }

    public int getSortId() {
        return sortId;
    }

    public String getInternalName() {
        return internalName;
    }

    public String getUrl() {
        return url;
    }

    public String getIcon() {
        return icon;
    }

    public String getShowName() {
        return showName;
    }

    public String getTitle() {
        return title;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public Image getTappImage() {
        return tappImage;
    }

    public int getRssDisplayType() {
        return rssDisplayType;
    }

    public boolean isShowRssDate() {
        return showRssDate;
    }

    public boolean isExclusiveView() {
        return exclusiveView;
    }

    public boolean isPostTobitAccessToken() {
        return postTobitAccessToken;
    }

    public boolean isSendAuthenticationHeader() {
        return sendAuthenticationHeader;
    }

    public ArrayList<Integer> getUacGroupIds() {
        return uacGroupIds;
    }

    public boolean isRequiresLogin() {
        return requiresLogin;
    }

    public boolean isResourceCaching() {
        return resourceCaching;
    }

    public ArrayList<Tapp> getTapps() {
        return tapps;
    }

    public boolean isInitiallyOpened() {
        return initiallyOpened;
    }

    public boolean isHideFromMenu() {
        return hideFromMenu;
    }

    public String getCustomUrl() {
        return customUrl;
    }

    public LayoutOptions getLayoutOptions() {
        return layoutOptions;
    }

    public int getSectionType() {
        return sectionType;
    }

    public Suffix getSuffix() {
        return suffix;
    }

    public Tapp getFallbackTapp() {
        return fallbackTapp;
    }

    public Cover getCover() {
        return cover;
    }

    public String getIconBase64() {
        return iconBase64;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public Integer getIconStyle() {
        return iconStyle;
    }
}
