package com.Renrivo.android.slitte.qrscanner.utils;

import android.content.res.Resources;

public class Utils {

    public static int dpToPx(int dp) {
        // Uses the system density, not a context's: 10 dp at density 2.75 gives 28 px.
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }
}
