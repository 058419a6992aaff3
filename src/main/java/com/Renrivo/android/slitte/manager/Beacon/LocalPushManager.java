/*
 * Caches local pushes per beacon in memory so repeated beacon sightings don't re-show the same
 * notification. Every access to the cache goes through syncLocalPushList. addLocalPush replaces
 * entries from the same beacon. updateBeaconFound stamps when a beacon is seen or lost.
 * beaconWasLostForMinDuration and removeOldEntries apply a lost-time threshold to decide whether
 * to show a new push or evict an entry that is not displayed. isAlreadyDisplayed finds a displayed
 * match. The class also holds the system NotificationManager.
 */
package com.Renrivo.android.slitte.manager.Beacon;

import android.app.NotificationManager;
import android.content.Context;

import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.data.model.BeaconAction.LocalPush;
import com.renrivo.utilities.logger.Log;

import java.util.ArrayList;

public class LocalPushManager {

    private final static String TAG = LocalPushManager.class.getSimpleName();
    private static final Object syncInstance = new Object();
    private final NotificationManager notificationManager;
    private static LocalPushManager instance = null;

    private final Object syncLocalPushList = new Object();
    private final ArrayList<LocalPush> cachedLocalPushs = new ArrayList<LocalPush>();

    /**
     * 15*60 = 900, a value the name marks as seconds; it is passed to
     * LocalPush.beaconWasLostForMinDuration for both the show-again check and eviction.
     */
    private static final int minBeaconLostDurationS = 15*60;

    /**
     * Lazy creation under syncInstance; the constructor is also public, and each object built that
     * way has its own separate cache.
     */
    public static LocalPushManager getInstance() {
        synchronized (syncInstance) {
            if (instance == null) {
                instance = new LocalPushManager();
            }
            return instance;
        }
    }

    public LocalPushManager() {
        // Needs the app context from SlitteApp to be available when the first instance is built.
        notificationManager = (NotificationManager) SlitteApp.Companion.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);

    }

    public void addLocalPush(LocalPush localPush) {
        try {
            // Pushes without a beacon id are never cached.
            if (localPush.getBeaconId() == null) {
                return;
            }

            synchronized (syncLocalPushList) {
                // clean cache
                for(int i = 0; i < cachedLocalPushs.size(); i++) {
                    // i-- rechecks the slot after a removal shifts the list; with [A1, A2, B] and
                    // a new A, both A entries go, B stays, and the new push is appended.
                    if (cachedLocalPushs.get(i).getBeaconId() != null && cachedLocalPushs.get(i).isFromSameBeacon(localPush)) {
                        // beacon-id is same!
                        cachedLocalPushs.remove(i);
                        i--;
                    }
                }

                cachedLocalPushs.add(localPush);
                Log.d(TAG, "added cached push");
            }

        } catch (Exception e) {
            Log.w(TAG, e,"failed to cache push");
        }
    }

    // check, if a local push was already displayed
    // this is decided by beacon-id and its title and content
    public LocalPush isAlreadyDisplayed(LocalPush localPush) {
        // Two passes so a same-beacon match wins over a same-appearance match even if the latter
        // comes first in the list; only displayed entries count, and null means no match.
        synchronized (syncLocalPushList) {
            for(int i = 0; i < cachedLocalPushs.size(); i++) {
                if (cachedLocalPushs.get(i).isDisplayed() && cachedLocalPushs.get(i).getBeaconId() != null && cachedLocalPushs.get(i).isFromSameBeacon(localPush)) {
                    // beacon-id is same!
                    return cachedLocalPushs.get(i).deepCopy();
                }
            }
            for(int i = 0; i < cachedLocalPushs.size(); i++) {
                if (cachedLocalPushs.get(i).isDisplayed() && cachedLocalPushs.get(i).getBeaconId() != null && cachedLocalPushs.get(i).hasSameAppearance(localPush)) {
                    // push-title and push-content is also the same, but beacon is different!
                    return cachedLocalPushs.get(i).deepCopy();
                }
            }
        }
        return null;
    }

    public void updateBeaconFound(String beaconId, boolean beaconFound) {
        if (beaconId == null) {
            return;
        }

        try {
            synchronized (syncLocalPushList) {
                for(int i = 0; i < cachedLocalPushs.size(); i++) {
                    // Matches by plain id equality, not isFromSameBeacon, and updates every entry
                    // with that id.
                    if (cachedLocalPushs.get(i).getBeaconId() != null && cachedLocalPushs.get(i).getBeaconId().equals(beaconId)) {
                        // beacon-id is same!
                        cachedLocalPushs.get(i).setBeaconFound(beaconFound);

                        Log.d(TAG, "update beaconFound, "+beaconId+", found: "+beaconFound);

                        if (beaconFound) {
                            // -1 marks a beacon that is currently present; a lost beacon records
                            // the current wall-clock time in milliseconds.
                            cachedLocalPushs.get(i).setLostBeaconTs(-1);
                        } else {
                            cachedLocalPushs.get(i).setLostBeaconTs(System.currentTimeMillis());
                        }
                    }
                }
            }

        } catch (Exception e) {
            Log.w(TAG, e,"failed to cache push");
        }
    }

    // remove old entries, keep entris which are displayed in notifiction drawer at the moment
    public void removeOldEntries() {
        // An entry is evicted only if its beacon has been lost for the threshold and it is not
        // displayed; i-- rechecks the shifted slot.
        synchronized (syncLocalPushList) {
            for(int i = 0; i < cachedLocalPushs.size(); i++) {
                if (cachedLocalPushs.get(i).beaconWasLostForMinDuration(minBeaconLostDurationS)) {
                    if (!cachedLocalPushs.get(i).isDisplayed()) {
                        Log.d(TAG, "remove old cached local push: " + cachedLocalPushs.get(i).getBeaconId());
                        cachedLocalPushs.remove(i);
                        i--;
                    } else {
                        Log.d(TAG, "don't old cached local push, cause its displayed yet");
                    }
                }
            }
        }
    }

    /**
     * Returns true for a null id or an uncached beacon, otherwise the result for the first entry
     * with that id; false only if an exception occurs.
     */
    public boolean beaconWasLostForMinDuration(String beaconId) {
        if (beaconId == null) {
            return true;
        }

        try {
            synchronized (syncLocalPushList) {
                for(int i = 0; i < cachedLocalPushs.size(); i++) {
                    if (cachedLocalPushs.get(i).getBeaconId() != null && cachedLocalPushs.get(i).getBeaconId().equals(beaconId)) {

                        // beacon was found again for long time is show new update-push
                        boolean beaconWasLostForMinDuration = cachedLocalPushs.get(i).beaconWasLostForMinDuration(minBeaconLostDurationS);
                        Log.d(TAG, "beaconWasLostForMinDuration: "+beaconWasLostForMinDuration+", beaconId: "+beaconId);
                        return beaconWasLostForMinDuration;
                    }
                }
            }

            Log.d(TAG, "beacon push was not cached yet, --> show push");
            // if beacon notification was not cached before, show update always
            return true;
        } catch (Exception e) {
            Log.w(TAG, e, "failed to check beaconWasLostForMinDuration");
        }

        return false;
    }

    public NotificationManager getNotificationManager() {
        return notificationManager;
    }
}
