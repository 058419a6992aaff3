/*
 * Describes a nested data tree with three top branches, app user, device and app info. Gson's
 * SerializedName binds them to the JSON keys AppUser, Device and AppInfo. The nested classes carry
 * no annotations, so under Gson's default naming each of their fields matches a key of exactly the
 * same spelling and case. Each nested type is an inner class with a protected no-argument
 * constructor. Apart from NewAppInfo's public fields, all fields are protected with no accessors,
 * so only same-package code or subclasses can read them.
 */
package com.Renrivo.android.chayns.calls.data;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class GlobalInformation {

    /**
     * These field names differ in case from the JSON keys, so removing the annotations would break
     * the mapping under default naming.
     */
    @SerializedName("AppUser")
    protected NewAppUser appUser;
    @SerializedName("Device")
    protected NewDeviceInfo device;
    @SerializedName("AppInfo")
    protected NewAppInfo appInfo;



    /**
     * Fields here are public, unlike the other nested classes. Names such as AppFlavor or SiteID
     * keep their capitalised spelling because, with no annotation, the field name itself must
     * equal the JSON key.
     */
    public class NewAppInfo{

        public String color;
        public String domain;
        public String AppFlavor;
        public String DfaceVersion;
        public String FacebookPageID;
        public String FacebookAppID;
        public int ChaynsProLicence;
        public String Version;
        public String SiteID;
        public String Title;
        public String LocationPersonID;
        public int colorMode;
        public int ColorScheme;
        public String Language;
        public int LocationID;
        public boolean isAdEnabled;
        public boolean isArEnabled;
        /**
         * PlaybackInfo, TappSelected and SchemeColors are single nested objects, while Tapps and
         * subTapps are lists of the same NewTab shape. A key absent from the input leaves its
         * field at null, 0 or false.
         */
        public NewPlaybackInfo PlaybackInfo;
        public NewTab TappSelected;
        public ArrayList<NewTab> Tapps;
        public ArrayList<NewTab> subTapps;
        public NewSchemeColor SchemeColors;

        /**
         * One tab entry; UACGroupIDs holds boxed Integer values because a generic list cannot hold
         * int.
         */
        public class NewTab{
            protected int TappID;
            protected String InternalName;
            protected String ShowName;
            protected int SortID;
            protected String customUrl;
            protected boolean isExclusiveView;
            protected boolean isSubTapp;
            protected boolean isHiddenFromMenu;
            protected boolean isKioskMode;
            protected ArrayList<Integer> UACGroupIDs;

            protected NewTab() {}
        }

        public class NewPlaybackInfo{
            protected String StreamURL;
            protected int PlayBackStatus;
            protected int IsAppControlVisible;

            protected NewPlaybackInfo() {}
        }

        /**
         * All colour values are kept as plain strings; nothing here parses or validates them.
         */
        public class NewSchemeColor{
            protected String C10;
            protected String C20;
            protected String C30;
            protected String C80;
            protected String C100;
            protected String StartScreenBackground;
            protected String Text;
            protected String Item;
            protected String Menu;
            protected String Background;

            protected NewSchemeColor() {}
        }
    }


    /**
     * Device details and layout metrics. FontScale is the only float, and Metrics nests margins
     * and font sizes.
     */
    public class NewDeviceInfo {

        protected String SystemVersion;
        protected String DeviceAccessToken;
        protected String LanguageID;
        protected int MinLogLevel;
        protected float FontScale;
        protected String Device;
        protected String SystemName;
        protected String Model;
        protected String IMEI;
        protected String UID;
        protected NewDeviceMetrics Metrics;

        protected NewDeviceInfo() {}

        /**
         * NewFont reuses NewMargin for its own Margin, so one four-int shape (Left, Right, Top,
         * Bottom) serves tile, intro and font spacing alike.
         */
        public class NewDeviceMetrics {
            protected String FontFace;
            protected NewMargin ContentTileMargin;
            protected NewMargin TappIntroMargin;
            protected NewFont H1;
            protected NewFont H2;
            protected NewFont Title;
            protected NewFont Subtitle;
            protected NewFont BodyText;

            protected NewDeviceMetrics() {}

            public class NewFont {
                protected int Size;
                protected int LineHeight;
                protected NewMargin Margin;

                protected NewFont() {}
            }

            public class NewMargin {
                protected int Left;
                protected int Right;
                protected int Top;
                protected int Bottom;

                protected NewMargin() {}
            }
        }
    }

    /**
     * The app user branch. In each NewUACGroup, Active is declared int rather than boolean, so the
     * data must carry a number there.
     */
    public class NewAppUser {

        protected int TobitUserID;
        protected String PersonID;
        protected String FirstName;
        protected String LastName;
        protected String FullName;
        protected String Language;
        protected String FacebookID;
        protected String FacebookAccessToken;
        protected String TobitAccessToken;
        protected String FacebookUserName;
        protected boolean AdminMode;
        protected ArrayList<NewUACGroup> UACGroups;

        protected NewAppUser() {}

        public class NewUACGroup{
            protected String Name;
            protected int GroupID;
            protected int Active;

            protected NewUACGroup() {}
        }
    }
}
