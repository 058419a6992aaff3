package com.Renrivo.android.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.CalendarContract;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.Renrivo.android.slitte.data.model.Event;
import com.renrivo.utilities.logger.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;

public class StaticMethods {

    private static final String TAG = StaticMethods.class.getSimpleName();

    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            Log.e(TAG, e, "getVersionCode");
            // A failure returns 0, which is indistinguishable from a real version code 0.
            return 0;
        }
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            Log.e(TAG, e, "getVersionName");
            // A failure returns an empty string instead of null.
            return "";
        }
    }

    /**
     * @return true if more than _lDuration ms have passed since _lTimestamp (ms)
     */
    public static boolean isTimeout(long _lTimestamp, long _lDuration) {
        // The comparison is strictly greater. With timestamp 1000 and duration 500, the timeout
        // starts at 1501.
        return System.currentTimeMillis() - _lTimestamp > _lDuration;
    }

    public static boolean isNullOrEmpty(String _str) {
        return _str == null || _str.length() == 0;
    }

    /**
     * @return true if the string is base64 data (without a "data:...," header)
     */
    public static boolean isBase64(String _str) {
        if (isNullOrEmpty(_str)) {
            return false;
        }
        // Whitespace such as line breaks is removed before the checks.
        String data = _str.replaceAll("\\s", "");
        // The length must be a multiple of 4, so a 3-character string fails. "=" may only appear
        // as trailing padding, at most twice.
        if (data.length() % 4 != 0 || !data.matches("[A-Za-z0-9+/]+={0,2}")) {
            return false;
        }
        try {
            // The pattern already rejects "-" and "_". Decoding confirms the data is well formed
            // and not empty.
            return Base64.decode(data, Base64.DEFAULT).length > 0;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * Design value in dp to pixels, by the horizontal or the vertical dpi of the display
     */
    public static int dpToPx(int _iDp, boolean _bHorizontal) {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        float dpi = _bHorizontal ? metrics.xdpi : metrics.ydpi;
        // This uses the physical dpi, not the density bucket. 10 dp at 320 xdpi gives round(10 *
        // 320 / 160) = 20.
        return Math.round(_iDp * dpi / DisplayMetrics.DENSITY_DEFAULT);
    }

    public static int spToPx(int _iSp) {
        // This follows the user's font scale. 10 sp at density 2 and scale 1.3 gives 26.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, _iSp, Resources.getSystem().getDisplayMetrics()));
    }

    /**
     * Size given in dp (as the web gives it) to the pixels of this display
     */
    public static int pxToDp(int _iSize) {
        // 20 at density 2.5 gives 50.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, _iSize, Resources.getSystem().getDisplayMetrics()));
    }

    /**
     * Pixels of this display to dp (css pixels of the webview)
     */
    public static int pxToDp2(int _iPx) {
        // 300 px at density 2.75 gives round(109.09) = 109.
        return Math.round(_iPx / Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * @return the display width in dp
     */
    public static int getDisplaySize(Context context) {
        // These are the context's metrics, so the result follows the current orientation. 1080 px
        // at density 3 gives 360.
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.round(metrics.widthPixels / metrics.density);
    }

    public static boolean hasNetworkConnection(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        // A missing service and no active network both count as offline.
        return info != null && info.isConnected();
    }

    public static boolean isNFCCompatible(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC);
    }

    public static boolean isLocationEnabled(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Either GPS or the network provider is enough.
        return lm != null && (lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    /**
     * A JWT without its signature (header.payload), safe to log
     */
    public static String CutTokenSignature(String _token) {
        // Null, a token without a dot or one with a single dot is returned unchanged. "a.b.c"
        // gives "a.b".
        if (_token == null || _token.indexOf('.') == _token.lastIndexOf('.')) {
            return _token;
        }
        return _token.substring(0, _token.lastIndexOf('.'));
    }

    /**
     * Protocol relative urls ("//host/...") get https, blanks are encoded
     */
    public static String convertURL(String _url) {
        if (_url == null) {
            return null;
        }
        if (_url.startsWith("//")) {
            // Only a leading "//" is completed. Other relative urls stay as they are.
            _url = "https:" + _url;
        }
        // Only blanks are encoded, and every other character passes through.
        return _url.replace(" ", "%20");
    }

    public static String getNewsDateTime(long _lTimestamp) {
        // Day first, 24-hour clock, device time zone.
        return new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(new Date(_lTimestamp));
    }

    public static void stopTimer(Timer _timer) {
        if (_timer != null) {
            _timer.cancel();
            // purge drops the cancelled tasks from the timer queue.
            _timer.purge();
        }
    }

    /**
     * Opens the calendar to add the event (start and end in seconds)
     */
    public static void addEventToCalendar(Event _event, Activity _activity, boolean _bNewTask) {
        Intent intent = new Intent(Intent.ACTION_INSERT)
                .setData(CalendarContract.Events.CONTENT_URI)
                .putExtra(CalendarContract.Events.TITLE, _event.getName())
                .putExtra(CalendarContract.Events.DESCRIPTION, _event.getDescription())
                .putExtra(CalendarContract.Events.EVENT_LOCATION, _event.getLocation())
                .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, _event.getStartTimeInt() * 1000L)
                .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, _event.getEndTimeInt() * 1000L);
        if (_bNewTask) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            // Without a calendar app startActivity throws. The error is only logged.
            _activity.startActivity(intent);
        } catch (Exception e) {
            Log.e(TAG, e, "addEventToCalendar");
        }
    }
}
