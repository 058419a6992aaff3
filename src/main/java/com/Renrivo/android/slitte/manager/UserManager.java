/*
 * Computes the app icon badge count from tab suffixes and pushes it to the launcher icon through
 * BadgeUtils. If tab -10 exists and has the REPLACEWITHUSERNAME type bit, only that tab counts.
 * Otherwise every tab in TabManager's flat list is summed. Each tab adds 1 for a suffix icon, the
 * parsed number for a typed text suffix, or nothing.
 */
package com.Renrivo.android.slitte.manager;

import android.content.Context;

import com.Renrivo.android.chayns.api.models.Suffix;
import com.Renrivo.android.chayns.api.models.Tapp;
import com.Renrivo.android.chayns.api.models.View;
import com.Renrivo.android.helpers.BadgeUtils;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.data.model.Tab;

public class UserManager {

    private static UserManager INSTANCE;

    public static UserManager getINSTANCE() {
        if (INSTANCE == null) {
            INSTANCE = new UserManager();
        }
        return INSTANCE;
    }

    /**
     * A total of zero or less clears the badge rather than setting it.
     */
    void setIconBadge() {
        int badgeCount = getBadgeCount();

        Context ctx = SlitteApp.Companion.getAppContext();

        if (badgeCount <= 0) {
            BadgeUtils.clearBadge(ctx);
        } else {
            BadgeUtils.setBadge(ctx, badgeCount);
        }
    }

    public int getBadgeCount() {
        final TabManager tabManager = TabManager.getINSTANCE();

        tabManager.getTapp(259887);
        Tab userTapp = tabManager.getTapp(-10);

        int ret = 0;
        if (userTapp != null && (userTapp.getType() & Tapp.TAPP_TYPE.REPLACEWITHUSERNAME.getValue()) > 0) {
            ret += getTabBadgeCount(userTapp);
        } else {
            for (Tab tab : tabManager.getTappsFlat()) {
                ret += getTabBadgeCount(tab);
            }
        }

        return ret;
    }

    /**
     * A suffix icon outranks text and counts as 1. Text counts only with a non-zero suffix type:
     * text "3" with type 1 gives 3, while a null or 0 type gives 0. Non-numeric text gives 0 after
     * the exception is printed.
     */
    private int getTabBadgeCount(Tab tab) {
        if (tab == null) {
            return 0;
        }

        Suffix suffix = tab.getSuffix();
        if (suffix == null) {
            return 0;
        }

        View icon = suffix.getIcon();
        if (icon != null && icon.getValue() != null) {
            return 1;
        }

        View text = suffix.getText();
        if (text != null && text.getValue() != null) {
            Integer type = suffix.getType();
            int suffixType = type == null ? 0 : type;

            if (suffixType == 0) {
                return 0;
            }

            try {
                return Integer.parseInt(text.getValue());
            } catch (Exception e) {
                e.printStackTrace();
                return 0;
            }
        }

        return 0;
    }
}
