/*
 * Gives the current UTC time in seconds, corrected by a server offset saved in preferences. Each
 * call starts a background NTP query, and if the server answered, the new offset is stored. The
 * value returned right away uses whatever offset was stored before, so the correction may come
 * from an earlier call.
 */
package com.Renrivo.android.slitte.manager;

import com.Renrivo.android.NTPLibrary.NTPManager;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.utils.Preferences;
import com.Renrivo.android.utils.thread.TaskExecutor;
import com.renrivo.utilities.logger.Log;

public class TimeManager {

    private final static String TAG = TimeManager.class.getName();

    private final static String NTP_HOST = "ntp-time.example";
    private final static int NTP_PORT = 123;

    private static TimeManager INSTANCE;

    /**
     * Sets the shared NTPManager's host and port once, when the first getInstance call creates
     * this object.
     */
    private TimeManager() {
        NTPManager.getInstance().setHost("pool.ntp.org");
        NTPManager.getInstance().setPort(NTP_PORT);
    }

    public static TimeManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new TimeManager();
        }
        return INSTANCE;
    }

    public long getUTCTime() {
        Log.v(TAG, "getUTCTime");
        TaskExecutor.executeAsynchronous(new Runnable() {
            @Override
            public void run() {
                if (NTPManager.getInstance().getTime() == NTPManager.NTPSTATE.SERVER) {
                    Preferences.setPreference(SlitteApp.Companion.getAppContext(), "PREF_NTP_SERVERDIFF", NTPManager.getInstance().getModel().getDiff());
                }
            }
        });

        // Local epoch seconds plus the stored diff, which defaults to 0 if no sync has ever
        // succeeded. For example, 1,000,000 seconds with a diff of 3 gives 1,000,003.
        return System.currentTimeMillis() / 1000l + Preferences.getPreference(SlitteApp.Companion.getAppContext(), "PREF_NTP_SERVERDIFF", 0l);
    }
}
