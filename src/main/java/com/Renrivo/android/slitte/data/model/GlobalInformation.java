/*
 * Collects app, device and signed-in user details into one structure, in two forms: the static
 * getGlobalInformation builds nested org.json objects, while the constructor fills an object model
 * of inherited fields through the inner New* classes. Both forms read the same live sources:
 * SlitteApp's context and color helpers, the SettingsManager, TabManager, SubTappManager and
 * LoginManager singletons, ColorManager, stored preferences and dimension resources. Each piece is
 * built by a nested class with one static builder or one constructor, and parents call children
 * top-down: app info pulls in tabs, scheme colors and playback data, and device info pulls in font
 * and margin metrics. The object form carries extra fields the JSON form lacks, such as sub-tabs,
 * domain, color mode and admin mode. Nothing is cached, so every call rereads current state.
 */
package com.Renrivo.android.slitte.data.model;

import android.os.Build;

import com.Renrivo.android.DeviceIdentifierLibrary.DeviceIdentifier;
import com.Renrivo.android.chayns.api.models.LayoutOptions;
import com.Renrivo.android.colors.ColorManager;
import com.Renrivo.android.helpers.StaticMethods;
import com.Renrivo.android.sdk.login.tobit.models.UACGroup;
import com.Renrivo.android.slitte.Globals;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteActivity;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.manager.LoginManager;
import com.Renrivo.android.slitte.manager.SettingsManager;
import com.Renrivo.android.slitte.manager.SubTappManager;
import com.Renrivo.android.slitte.manager.TabManager;
import com.Renrivo.android.slitte.utils.Preferences;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The constructor fills the three inherited sections appInfo, device and appUser, each from an
 * inner class that reads app state at construction time.
 */
public class GlobalInformation extends com.Renrivo.android.chayns.calls.data.GlobalInformation {

    /**
     * No step in the object-model path catches exceptions, so any failing lookup aborts
     * construction. A null tab only leaves the selected tab unset.
     */
    public GlobalInformation(Tab tab) {
        appInfo = new NewAppInfo(tab);
        device = new NewDeviceInfo();
        appUser = new NewAppUser();
    }

    /**
     * Each of the three sections sits in its own try, so a failure in one still returns the other
     * two. A null currentTab is allowed and only drops "TappSelected".
     */
    public static JSONObject getGlobalInformation(Tab currentTab) {
        JSONObject apiGetGlobalInformation = new JSONObject();

        try {
            apiGetGlobalInformation.put("AppInfo", AppInfo.getAppInfo(currentTab));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            apiGetGlobalInformation.put("Device", Device.getDevice());
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            apiGetGlobalInformation.put("AppUser", AppUser.getAppUser());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return apiGetGlobalInformation;
    }

    /**
     * All keys of the "AppInfo" section share one try, so an exception from any lookup stops the
     * remaining puts and returns the object with only the keys set so far.
     */
    private static class AppInfo {
        private static JSONObject getAppInfo(Tab currentTab) {
            JSONObject appInfo = new JSONObject();

            try {
                appInfo.put("ColorScheme", SlitteApp.Companion.getColorSchemeID(SlitteApp.Companion.getDefaultColorSchemeColor()));
                appInfo.put("FacebookAppID", SlitteApp.Companion.getAppContext().getResources().getString(R.string.facebook_app_id));
                // An unset page ID is sent as an empty string rather than leaving the key out.
                appInfo.put("FacebookPageID", (SettingsManager.getINSTANCE(SlitteApp.Companion.getAppContext()).getFacebookID() != null) ? SettingsManager.getINSTANCE(SlitteApp.Companion.getAppContext()).getFacebookID() : "");
                // SiteID joins two string resources with a hyphen, e.g. "ab" and "cd" give
                // "ab-cd".
                appInfo.put("SiteID", SlitteApp.Companion.getAppContext().getResources().getString(R.string.site_id1) + "-" + SlitteApp.Companion.getAppContext().getResources().getString(R.string.site_id2));
                appInfo.put("Title", SlitteApp.Companion.getAppContext().getResources().getText(R.string.location_name));
                // The version code is stored as a string, e.g. 1234 becomes "1234".
                appInfo.put("Version", String.valueOf(StaticMethods.getVersionCode(SlitteApp.Companion.getAppContext())));
                appInfo.put("SchemeColors", ColorScheme.getColorScheme());
                // TappInfo may return null, and org.json's put with a null value removes the key,
                // so "Tapps" is absent when the tab list is null or empty.
                appInfo.put("Tapps", TappInfo.getTappInfo());
                appInfo.put("PlaybackInfo", PlaybackInfo.getPlaybackInfo());
                // Flags are sent as 1 or 0 throughout this class rather than as JSON true or
                // false.
                appInfo.put("ChaynsProLicence", (SettingsManager.getINSTANCE(SlitteApp.Companion.getAppContext()).isChaynsProLicence()) ? 1 : 0);
                appInfo.put("LocationID", SlitteApp.Companion.getAppContext().getResources().getInteger(R.integer.locationid));

                // The selected tab has its own try, so a JSON failure here leaves the keys already
                // put in place.
                if (currentTab != null) {
                    try {
                        appInfo.put("TappSelected", new JSONObject()
                                .put("InternalName", currentTab.getName())
                                .put("ShowName", currentTab.getText())
                                .put("SortID", currentTab.getSortId())
                                .put("TappID", currentTab.getTappID()));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            return appInfo;
        }

        private static class TappInfo {
            /**
             * Lists only displayed tabs, in TabManager order. Returns null when the manager has no
             * tabs, but an empty array when tabs exist and none is displayed.
             */
            private static JSONArray getTappInfo() {
                ArrayList<Tab> tabs = TabManager.getINSTANCE().getTapps();
                JSONArray tappInfo = null;
                if (tabs != null && tabs.size() > 0) {
                    tappInfo = new JSONArray();
                    for (Tab tab : tabs) {
                        if (tab.isDisplayed()) {
                            try {
                                JSONObject tabObject = new JSONObject()
                                        .put("InternalName", tab.getName())
                                        .put("ShowName", tab.getText())
                                        .put("SortID", tab.getSortId())
                                        .put("TappID", tab.getTappID());

                                // UAC IDs are copied as they are, 0 and -1 included, unlike
                                // NewTab, which drops those two. The key is left out when the list
                                // is null or empty.
                                if (tab.getUACIDs() != null && tab.getUACIDs().size() > 0) {
                                    JSONArray jsonArray = new JSONArray();
                                    for (Integer integer : tab.getUACIDs()) {
                                        jsonArray.put(integer);
                                    }

                                    tabObject.put("UACGroupIDs", jsonArray);
                                }

                                tappInfo.put(tabObject);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                return tappInfo;
            }
        }

        private static class ColorScheme {
            private static JSONObject getColorScheme() {
                JSONObject schemeColors = new JSONObject();
                try {
                    // Each color keeps only its low 24 RGB bits, dropping alpha, and is padded to
                    // six uppercase hex digits: 0xFF3366CC becomes "#3366CC" and 0x800000FF
                    // becomes "#0000FF".
                    schemeColors.put("Background", String.format("#%06X", (0xFFFFFF & ColorManager.getINSTANCE().getTappBackground())));
                    // The key names follow the factor passed to getColor: C100 uses 1f, C80 0.8f,
                    // C30 0.3f, C20 0.2f and C10 0.1f.
                    schemeColors.put("C100", String.format("#%06X", (0xFFFFFF & ColorManager.getINSTANCE().getColor(1f))));
                    schemeColors.put("C80", String.format("#%06X", (0xFFFFFF & ColorManager.getINSTANCE().getColor(0.8f))));
                    schemeColors.put("C30", String.format("#%06X", (0xFFFFFF & ColorManager.getINSTANCE().getColor(0.3f))));
                    schemeColors.put("C20", String.format("#%06X", (0xFFFFFF & ColorManager.getINSTANCE().getColor(0.2f))));
                    schemeColors.put("C10", String.format("#%06X", (0xFFFFFF & ColorManager.getINSTANCE().getColor(0.1f))));
                    schemeColors.put("Item", String.format("#%06X", (0xFFFFFF & ColorManager.getINSTANCE().getEntryBackground())));
                    // Menu is built from the same 0.1f factor as C10.
                    schemeColors.put("Menu", String.format("#%06X", (0xFFFFFF & ColorManager.getINSTANCE().getColor(0.1f))));
                    schemeColors.put("Text", String.format("#%06X", (0xFFFFFF & ColorManager.getINSTANCE().getBodyText())));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return schemeColors;
            }
        }

        private static class PlaybackInfo {
            private static JSONObject getPlaybackInfo() {
                JSONObject playbackInfo = new JSONObject();
                try {
                    // Button visibility comes from a stored preference that defaults to false, and
                    // the playback status from SlitteApp, both sent as 1 or 0.
                    playbackInfo.put("IsAppControlVisible", Preferences.getPreference(SlitteApp.Companion.getAppContext(), "PREF_PLAYBACK_BUTTON_VISIBLE", false) ? 1 : 0);
                    playbackInfo.put("PlayBackStatus", (SlitteApp.Companion.isPlayStream() ? 1 : 0));
                    // A stored stream URL preference takes precedence, and the settings value
                    // applies only when that preference is absent. If both are null, put with null
                    // removes the key, so "StreamURL" is missing.
                    String streamUrl = Preferences.getPreference(SlitteApp.Companion.getAppContext(), "PREF_PLAYBACK_CONTROL_STREAMURL", null);
                    if (streamUrl == null && SettingsManager.getINSTANCE(SlitteApp.Companion.getAppContext()).getStreamURL() != null) {
                        streamUrl = SettingsManager.getINSTANCE(SlitteApp.Companion.getAppContext()).getStreamURL();
                    }
                    playbackInfo.put("StreamURL", streamUrl);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return playbackInfo;
            }
        }
    }

    private static class Device {
        /**
         * Like AppInfo, one try covers every key, so an exception from the identifier lookup or
         * the metrics stops the keys after it.
         */
        private static JSONObject getDevice() {
            JSONObject deviceInfo = new JSONObject();
            try {
                deviceInfo.put("SystemName", "Android");
                deviceInfo.put("SystemVersion", Build.VERSION.RELEASE);
                deviceInfo.put("UID", DeviceIdentifier.getDeviceIdentifier(SlitteApp.Companion.getAppContext()));
                deviceInfo.put("LanguageID", SlitteApp.Companion.getAppContext().getString(R.string.language_id));
                deviceInfo.put("Model", Build.MODEL);
                deviceInfo.put("Metrics", DeviceMetrics.getDeviceMetrics());
            } catch (Exception e) {
                e.printStackTrace();
            }

            return deviceInfo;
        }

        private static class DeviceMetrics {
            /**
             * Each entry pairs a text style's size resource with margin and line-height resources.
             * A 0 in a margin slot means that side has no resource and yields 0.
             */
            private static JSONObject getDeviceMetrics() {
                JSONObject metrics = new JSONObject();
                try {
                    // Font takes its arguments as size, bottom, left, top, right, lineHeight, and
                    // Margin takes bottom, left, top, right. Neither follows the
                    // top-right-bottom-left order, so mixing them up silently sends the wrong
                    // sides.
                    metrics.put("BodyText", Font.getFont(R.dimen.bodytext, R.dimen.default_margin, 0, 0, 0, R.dimen.text_line_height_default));
                    metrics.put("ContentTileMargin", Margin.getMargin(R.dimen.content_tile_margin_bottom, R.dimen.ticker_card_padding_left_right, 0, R.dimen.ticker_card_padding_left_right));
                    metrics.put("FontFace", "sans-serif-light");
                    metrics.put("H1", Font.getFont(R.dimen.headline_h1, R.dimen.headline_h1_margin_bottom, 0, 0, 0, R.dimen.text_line_height_h1));
                    metrics.put("H2", Font.getFont(R.dimen.headline_h2, R.dimen.default_margin, 0, 0, 0, R.dimen.text_line_height_h2));
                    metrics.put("Subtitle", Font.getFont(R.dimen.title_subline, R.dimen.default_margin, 0, 0, 0, R.dimen.text_line_height_title_subline));
                    metrics.put("TappIntroMargin", Margin.getMargin(R.dimen.tapp_header_margin_bottom, R.dimen.default_margin, R.dimen.tapp_header_margin_top, R.dimen.default_margin));
                    metrics.put("Title", Font.getFont(R.dimen.title, R.dimen.default_margin, 0, 0, 0, R.dimen.text_line_height_title));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return metrics;
            }

            private static class Margin {
                /**
                 * Passes each side's resource ID to StaticMethods.dpToPx, with true for left and
                 * right and false for top and bottom. A 0 ID marks no margin and becomes 0 without
                 * a lookup, so getMargin(id, 0, 0, 0) sets only Bottom from a resource.
                 */
                private static JSONObject getMargin(int bottom, int left, int top, int right) {
                    JSONObject margin = new JSONObject();
                    try {
                        margin.put("Bottom", (bottom == 0) ? 0 : StaticMethods.dpToPx(bottom, false));
                        margin.put("Left", (left == 0) ? 0 : StaticMethods.dpToPx(left, true));
                        margin.put("Right", (right == 0) ? 0 : StaticMethods.dpToPx(right, true));
                        margin.put("Top", (top == 0) ? 0 : StaticMethods.dpToPx(top, false));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    return margin;
                }
            }

            private static class Font {
                /**
                 * The line height goes through dpToPx with true, the size through spToPx, and the
                 * four margin IDs through Margin.getMargin, whose result nests under "Margin".
                 */
                private static JSONObject getFont(int size, int bottom, int left, int top, int right, int lineHeight) {
                    JSONObject font = new JSONObject();
                    try {
                        font.put("LineHeight", StaticMethods.dpToPx(lineHeight, true));
                        font.put("Margin", Margin.getMargin(bottom, left, top, right));
                        font.put("Size", StaticMethods.spToPx(size));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    return font;
                }
            }
        }
    }

    private static class AppUser {
        /**
         * Every field is read from the LoginManager instance. A getter that returns null leaves
         * its key out, because put with null removes it.
         */
        private static JSONObject getAppUser() {
            JSONObject appUser = new JSONObject();

            try {
                appUser.put("FacebookID", LoginManager.Companion.getInstance().getFBID());
                appUser.put("FacebookAccessToken", LoginManager.Companion.getInstance().getFBAccessToken());
                // FacebookUserName and FullName are both read from getName(), so they hold the
                // same value.
                appUser.put("FacebookUserName", LoginManager.Companion.getInstance().getName());
                appUser.put("PersonID", LoginManager.Companion.getInstance().getPersonID());
                appUser.put("UACGroups", UACGroupData.getUACGroups());
                appUser.put("TobitUserID", LoginManager.Companion.getInstance().getTobitUserID());
                appUser.put("TobitAccessToken", LoginManager.Companion.getInstance().getWebToken());
                appUser.put("FirstName", LoginManager.Companion.getInstance().getFirstName());
                appUser.put("LastName", LoginManager.Companion.getInstance().getLastName());
                appUser.put("FullName", LoginManager.Companion.getInstance().getName());
            } catch (Exception e) {
                e.printStackTrace();
            }

            return appUser;
        }

        private static class UACGroupData {
            /**
             * Returns null when SlitteApp has no UAC groups, which drops the "UACGroups" key. Each
             * entry sends Active as 1 or 0.
             */
            private static JSONArray getUACGroups() {
                JSONArray uacGroups = null;

                if (SlitteApp.Companion.getUACGroups() != null && SlitteApp.Companion.getUACGroups().size() > 0) {
                    uacGroups = new JSONArray();
                    for (UACGroup uacGroup : SlitteApp.Companion.getUACGroups()) {
                        try {
                            uacGroups.put(new JSONObject()
                                    .put("GroupID", uacGroup.getGroupID())
                                    .put("Name", uacGroup.getGroupName())
                                    .put("Active", uacGroup.isActive() ? 1 : 0));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                return uacGroups;
            }
        }
    }

    /**
     * This is the object-model counterpart of AppInfo, filled in one constructor. As a non-static
     * inner class it needs an enclosing GlobalInformation, which the outer constructor provides.
     */
    private class NewAppInfo extends com.Renrivo.android.chayns.calls.data.GlobalInformation.NewAppInfo {

        public NewAppInfo(Tab currentTab) {
            ColorScheme = SlitteApp.Companion.getColorSchemeID(SlitteApp.Companion.getDefaultColorSchemeColor());
            FacebookAppID = SlitteApp.Companion.getAppContext().getResources().getString(R.string.facebook_app_id);
            FacebookPageID = (SettingsManager.getINSTANCE(SlitteApp.Companion.getAppContext()).getFacebookID() != null) ? SettingsManager.getINSTANCE(SlitteApp.Companion.getAppContext()).getFacebookID() : "";
            SiteID = SlitteApp.Companion.getAppContext().getResources().getString(R.string.site_id1) + "-" + SlitteApp.Companion.getAppContext().getResources().getString(R.string.site_id2);
            Title = SlitteApp.Companion.getAppContext().getResources().getText(R.string.location_name).toString();
            Version = String.valueOf(StaticMethods.getVersionCode(SlitteApp.Companion.getAppContext()));
            SchemeColors = new NewSchemeColor();
            Tapps = new ArrayList<>();
            LocationID = SlitteApp.Companion.getAppContext().getResources().getInteger(R.integer.locationid);
            // LocationPersonID, AppFlavor and Language have no JSON counterpart. isAdEnabled and
            // isArEnabled are set to false unconditionally.
            LocationPersonID = SettingsManager.getINSTANCE(SlitteApp.Companion.getAppContext()).getLocationPersonID();
            AppFlavor = SlitteApp.Companion.getAppContext().getResources().getString(R.string.app_flavor);
            Language = SettingsManager.getINSTANCE(SlitteApp.Companion.getAppContext()).getLocationLanguage();
            isAdEnabled = false;
            isArEnabled = false;

            ArrayList<UACGroup> uacGroups = SlitteApp.Companion.getUACGroups();
            if (uacGroups != null && uacGroups.size() > 0) {
                ArrayList<Integer> uacIDs = new ArrayList<>();
                for (UACGroup uacGroup : uacGroups) {
                    if (uacGroup != null) {
                        uacIDs.add(uacGroup.getGroupID());
                    }
                }
            }

            // Tapps was set to an empty list above, so with a null or empty tab list it stays
            // empty rather than null, unlike the JSON path. Only displayed tabs are added.
            ArrayList<Tab> tapps = TabManager.getINSTANCE().getTapps();
            if (tapps != null) {
                if (tapps.size() > 0) {
                    for (Tab tab : tapps) {
                        if (tab.isDisplayed()) {
                            Tapps.add(new NewTab(tab));
                        }
                    }
                }
            }

            PlaybackInfo = new NewPlaybackInfo();
            ChaynsProLicence = (SettingsManager.getINSTANCE(SlitteApp.Companion.getAppContext()).isChaynsProLicence() ? 1 : 0);

            // TappSelected keeps its inherited default when no tab is passed.
            if (currentTab != null) {
                TappSelected = new NewTab(currentTab);
            }

            // subTapps is assigned only when sub-tabs exist and otherwise keeps its default. Every
            // sub-tab is added, with no display filter, through the SubTapp constructor of NewTab.
            ArrayList<SubTapp> subTapps = SubTappManager.getINSTANCE().getSubTapps();
            if (subTapps != null && subTapps.size() > 0) {
                this.subTapps = new ArrayList<>();

                for (SubTapp subTapp : subTapps) {
                    this.subTapps.add(new NewTab(subTapp));
                }
            }

            domain = SettingsManager.getINSTANCE(SlitteApp.Companion.getAppContext()).getDomain();
            // Uses the same 24-bit masking as the scheme colors, applied to the default scheme
            // color.
            color = String.format("#%06X", (0xFFFFFF & SlitteApp.Companion.getDefaultColorSchemeColor()));
            ColorManager.MODE mode = SettingsManager.getINSTANCE(SlitteApp.Companion.getAppContext()).getThemeMode();

            // A stored dark mode test preference overrides the configured theme mode
            if (Preferences.exists(SlitteApp.Companion.getAppContext(), "PREF_DARK_MODE_TEST")) {
                mode = Preferences.getPreference(SlitteApp.Companion.getAppContext(), "PREF_DARK_MODE_TEST", false) ? ColorManager.MODE.DARK : ColorManager.MODE.LIGHT;
            }

            // colorMode sends the enum constant's position, so reordering the ColorManager.MODE
            // constants changes the number sent.
            colorMode = mode.ordinal();
        }

        /**
         * Both constructors copy the same fields, one from a SubTapp and one from a Tab. Keep them
         * in step when adding a field.
         */
        private class NewTab extends com.Renrivo.android.chayns.calls.data.GlobalInformation.NewAppInfo.NewTab {

            public NewTab(SubTapp subTapp) {
                InternalName = subTapp.getName();
                ShowName = subTapp.getText();
                SortID = subTapp.getSortId();
                TappID = subTapp.getTappID();

                ArrayList<Integer> uacIDList = subTapp.getUACIDs();
                if (uacIDList != null && uacIDList.size() > 0) {
                    for (Integer uacID : uacIDList) {
                        // IDs 0 and -1 are dropped and the list is created lazily, so [0, 5, -1,
                        // 12] yields [5, 12], while [0, -1] or an empty list leaves UACGroupIDs
                        // null.
                        if (uacID != 0 && uacID != -1) {
                            if (UACGroupIDs == null) {
                                UACGroupIDs = new ArrayList<>();
                            }

                            UACGroupIDs.add(uacID);
                        }
                    }
                }

                // isKioskMode is only ever set to true here. It keeps its default when app mode is
                // disabled or targets another tab ID.
                if (SlitteApp.Companion.getAppModeSettings().getTappId() == subTapp.getTappID() && SlitteApp.Companion.getAppModeSettings().isEnabled()) {
                    isKioskMode = true;
                }

                // getLayoutOptions() is dereferenced directly, so it must return non-null for
                // every sub-tab passed in.
                isExclusiveView = subTapp.getLayoutOptions().getViewMode() == LayoutOptions.ViewModes.EXCLUSIVE;

                isSubTapp = subTapp.isSubTapp();
                customUrl = subTapp.getCustomUrl();
                isHiddenFromMenu = subTapp.isHideFromMenu();
            }

            public NewTab(Tab tab) {
                InternalName = tab.getName();
                ShowName = tab.getText();
                SortID = tab.getSortId();
                TappID = tab.getTappID();

                ArrayList<Integer> uacIDList = tab.getUACIDs();
                if (uacIDList != null && uacIDList.size() > 0) {
                    for (Integer uacID : uacIDList) {
                        // Same filter as the SubTapp constructor: 0 and -1 are skipped, and the
                        // list stays null when nothing remains.
                        if (uacID != 0 && uacID != -1) {
                            if (UACGroupIDs == null) {
                                UACGroupIDs = new ArrayList<>();
                            }

                            UACGroupIDs.add(uacID);
                        }
                    }
                }

                if (SlitteApp.Companion.getAppModeSettings().getTappId() == tab.getTappID() && SlitteApp.Companion.getAppModeSettings().isEnabled()) {
                    isKioskMode = true;
                }

                // As above, getLayoutOptions() must return non-null for every tab, including the
                // selected one.
                isExclusiveView = tab.getLayoutOptions().getViewMode() == LayoutOptions.ViewModes.EXCLUSIVE;

                isSubTapp = tab.isSubTapp();
                customUrl = tab.getCustomUrl();
                isHiddenFromMenu = tab.isHideFromMenu();
            }
        }

        private class NewSchemeColor extends com.Renrivo.android.chayns.calls.data.GlobalInformation.NewAppInfo.NewSchemeColor {

            /**
             * Uses the same color sources, factors and masking as ColorScheme.getColorScheme,
             * stored as plain strings.
             */
            public NewSchemeColor() {
                Background = String.format("#%06X", (0xFFFFFF & ColorManager.getINSTANCE().getTappBackground()));
                C100 = String.format("#%06X", (0xFFFFFF & ColorManager.getINSTANCE().getColor(1f)));
                C80 = String.format("#%06X", (0xFFFFFF & ColorManager.getINSTANCE().getColor(.8f)));
                C30 = String.format("#%06X", (0xFFFFFF & ColorManager.getINSTANCE().getColor(.3f)));
                C20 = String.format("#%06X", (0xFFFFFF & ColorManager.getINSTANCE().getColor(.2f)));
                C10 = String.format("#%06X", (0xFFFFFF & ColorManager.getINSTANCE().getColor(.1f)));
                Item = String.format("#%06X", (0xFFFFFF & ColorManager.getINSTANCE().getEntryBackground()));
                Menu = String.format("#%06X", (0xFFFFFF & ColorManager.getINSTANCE().getColor(.1f)));
                Text = String.format("#%06X", (0xFFFFFF & ColorManager.getINSTANCE().getBodyText()));
            }
        }

        private class NewPlaybackInfo extends com.Renrivo.android.chayns.calls.data.GlobalInformation.NewAppInfo.NewPlaybackInfo {
            /**
             * Mirrors PlaybackInfo.getPlaybackInfo. Here StreamURL simply stays null when neither
             * source has a URL.
             */
            public NewPlaybackInfo() {
                IsAppControlVisible = Preferences.getPreference(SlitteApp.Companion.getAppContext(), "PREF_PLAYBACK_BUTTON_VISIBLE", false) ? 1 : 0;
                PlayBackStatus = (SlitteApp.Companion.isPlayStream() ? 1 : 0);
                String streamUrl = Preferences.getPreference(SlitteApp.Companion.getAppContext(), "PREF_PLAYBACK_CONTROL_STREAMURL", null);
                if (streamUrl == null && SettingsManager.getINSTANCE(SlitteApp.Companion.getAppContext()).getStreamURL() != null) {
                    streamUrl = SettingsManager.getINSTANCE(SlitteApp.Companion.getAppContext()).getStreamURL();
                }
                StreamURL = streamUrl;
            }
        }
    }

    private class NewDeviceInfo extends com.Renrivo.android.chayns.calls.data.GlobalInformation.NewDeviceInfo {

        /**
         * Uses the same device sources as Device.getDevice, but without a try, so a failing
         * identifier lookup propagates out of the GlobalInformation constructor.
         */
        public NewDeviceInfo() {
            SystemName = "Android";
            SystemVersion = Build.VERSION.RELEASE;
            UID = DeviceIdentifier.getDeviceIdentifier(SlitteApp.Companion.getAppContext());
            LanguageID = SlitteApp.Companion.getAppContext().getString(R.string.language_id);
            Model = Build.MODEL;
            Metrics = new NewDeviceMetrics();
        }

        private class NewDeviceMetrics extends com.Renrivo.android.chayns.calls.data.GlobalInformation.NewDeviceInfo.NewDeviceMetrics {

            /**
             * Uses the same resource IDs as DeviceMetrics.getDeviceMetrics. Change both together
             * to keep the two forms consistent.
             */
            public NewDeviceMetrics() {
                BodyText = new NewFont(R.dimen.bodytext, R.dimen.default_margin, 0, 0, 0, R.dimen.text_line_height_default);
                ContentTileMargin = new NewMargin(R.dimen.content_tile_margin_bottom, R.dimen.ticker_card_padding_left_right, 0, R.dimen.ticker_card_padding_left_right);
                FontFace = "sans-serif-light";
                H1 = new NewFont(R.dimen.headline_h1, R.dimen.headline_h1_margin_bottom, 0, 0, 0, R.dimen.text_line_height_h1);
                H2 = new NewFont(R.dimen.headline_h2, R.dimen.default_margin, 0, 0, 0, R.dimen.text_line_height_h2);
                Subtitle = new NewFont(R.dimen.title_subline, R.dimen.default_margin, 0, 0, 0, R.dimen.text_line_height_title_subline);
                TappIntroMargin = new NewMargin(R.dimen.tapp_header_margin_bottom, R.dimen.default_margin, R.dimen.tapp_header_margin_top, R.dimen.default_margin);
                Title = new NewFont(R.dimen.title, R.dimen.default_margin, 0, 0, 0, R.dimen.text_line_height_title);
            }

            private class NewFont extends com.Renrivo.android.chayns.calls.data.GlobalInformation.NewDeviceInfo.NewDeviceMetrics.NewFont {
                /**
                 * Mirrors Font.getFont: the line height uses dpToPx with true, the size uses
                 * spToPx, and the margin IDs go to NewMargin.
                 */
                public NewFont(int size, int bottom, int left, int top, int right, int lineHeight) {
                    LineHeight = StaticMethods.dpToPx(lineHeight, true);
                    Margin = new NewMargin(bottom, left, top, right);
                    Size = StaticMethods.spToPx(size);
                }
            }

            public class NewMargin extends com.Renrivo.android.chayns.calls.data.GlobalInformation.NewDeviceInfo.NewDeviceMetrics.NewMargin {

                /**
                 * 0 marks an unset side and gives 0 without a lookup, as in Margin.getMargin. Left
                 * and right pass true to dpToPx, and top and bottom pass false.
                 */
                public NewMargin(int bottom, int left, int top, int right) {
                    Bottom = (bottom == 0) ? 0 : StaticMethods.dpToPx(bottom, false);
                    Left = (left == 0) ? 0 : StaticMethods.dpToPx(left, true);
                    Right = (right == 0) ? 0 : StaticMethods.dpToPx(right, true);
                    Top = (top == 0) ? 0 : StaticMethods.dpToPx(top, false);
                }
            }
        }
    }

    private class NewAppUser extends com.Renrivo.android.chayns.calls.data.GlobalInformation.NewAppUser {
        /**
         * Reads LoginManager afresh for each field. FacebookUserName and FullName both come from
         * getName().
         */
        public NewAppUser() {
            FacebookID = LoginManager.Companion.getInstance().getFBID();
            FacebookAccessToken = LoginManager.Companion.getInstance().getFBAccessToken();
            FacebookUserName = LoginManager.Companion.getInstance().getName();
            PersonID = LoginManager.Companion.getInstance().getPersonID();

            // UACGroups is assigned only when groups exist, and null entries are skipped, so a
            // list holding only nulls gives an empty list.
            if (SlitteApp.Companion.getUACGroups() != null && SlitteApp.Companion.getUACGroups().size() > 0) {
                UACGroups = new ArrayList<>();

                for (UACGroup uacGroup : SlitteApp.Companion.getUACGroups()) {
                    if (uacGroup != null) {
                        UACGroups.add(new NewUACGroup(uacGroup));
                    }
                }
            }

            TobitUserID = LoginManager.Companion.getInstance().getTobitUserID();
            TobitAccessToken = LoginManager.Companion.getInstance().getWebToken();
            FirstName = LoginManager.Companion.getInstance().getFirstName();
            LastName = LoginManager.Companion.getInstance().getLastName();
            FullName = LoginManager.Companion.getInstance().getName();
            // Language comes from the device's default locale, not from the location language that
            // NewAppInfo reads from settings.
            Language = Locale.getDefault().getLanguage();

            // When SlitteActivity.getInstance() returns null, AdminMode falls back to false
            // instead of reading the user mode.
            if (SlitteActivity.getInstance() != null) {
                AdminMode = SlitteActivity.getInstance().getUserMode() == Globals.eUserModes.Admin;
            } else {
                AdminMode = false;
            }
        }

        private class NewUACGroup extends com.Renrivo.android.chayns.calls.data.GlobalInformation.NewAppUser.NewUACGroup {

            /**
             * Active is sent as 1 or 0, matching the JSON form in UACGroupData.
             */
            public NewUACGroup(UACGroup uacGroup) {
                GroupID = uacGroup.getGroupID();
                Name = uacGroup.getGroupName();
                Active = (uacGroup.isActive() ? 1 : 0);
            }
        }
    }
}
