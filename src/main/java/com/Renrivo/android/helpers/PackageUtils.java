package com.Renrivo.android.helpers;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Utility-Klasse mit verschiedenen Methoden für das Arbeiten mit installierten Apps.
 */
public class PackageUtils {

    public static final String SHARE_TEST_STRING = "Hey i'am a chayns App";

    /**
     * This method returns a ArrayList with all package names, which consists on
     * the shareIntent, or null if no activity matches.
     */
    public static ArrayList<String> getShareAppsPackageName(Context context, Intent shareIntent) {
        // Flags 0 means every matching activity is included, not only those handling
        // CATEGORY_DEFAULT. A package with several matching activities appears once for each.
        PackageManager settingsPM = context.getPackageManager();
        List<ResolveInfo> ris = settingsPM.queryIntentActivities(shareIntent, 0);
        ArrayList<String> TempInfosList = null;
        // Returns null, not an empty list, when no activity resolves.
        if (ris != null && ris.size() > 0) {
            TempInfosList = new ArrayList<String>();
            for (int i = 0; i < ris.size(); i++) {
                ResolveInfo ri = ris.get(i);
                if (ri != null && ri.activityInfo != null && ri.activityInfo.packageName != null) {
                    TempInfosList.add(ri.activityInfo.packageName);
                }
            }
        }
        return TempInfosList;
    }

}
