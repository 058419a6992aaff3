package com.Renrivo.android.slitte.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.Renrivo.android.chayns.calls.action.general.StoreIWeechBookingCall.IWeechStoredBooking;
import com.Renrivo.android.slitte.data.model.IWeechUnlockException;
import com.google.gson.Gson;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceBooking;
import com.renrivo.utilities.logger.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the iWeech bookings a page stored (StoreIWeechBookingCall), the garage door beacons and
 * whether the auto unlock service may run.
 */
public class IWeechBookingManager {

    private static final String TAG = IWeechBookingManager.class.getSimpleName();

    private static final String PREF_NAME = "IWeechBookingManager";
    private static final String PREF_BOOKINGS = "PREF_IWEECH_BOOKINGS";
    private static final String PREF_DOOR_BEACON_IDS = "PREF_IWEECH_DOOR_BEACON_IDS";
    private static final String PREF_SERVICE_ALLOWED = "PREF_IWEECH_SERVICE_ALLOWED";
    private static final String PREF_NEARBY_PERMISSION_GRANTED = "PREF_IWEECH_NEARBY_PERMISSION_GRANTED";

    private static final Object syncInstance = new Object();
    private static IWeechBookingManager instance;

    private final SharedPreferences preferences;
    private final Gson gson = new Gson();

    private IWeechBookingManager(Context context) {
        preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static IWeechBookingManager getInstance(Context context) {
        synchronized (syncInstance) {
            if (instance == null) {
                // Holds the application context so that the singleton keeps no activity alive.
                instance = new IWeechBookingManager(context.getApplicationContext());
            }
            return instance;
        }
    }

    // BOOKINGS
    public synchronized void saveBookings(IWeechStoredBooking[] bookings) throws IWeechUnlockException {
        // commit() writes synchronously and reports failure, which apply() would not. A failed
        // write throws instead of passing silently.
        if (!preferences.edit().putString(PREF_BOOKINGS, gson.toJson(bookings)).commit()) {
            throw new IWeechUnlockException(IWeechUnlockException.Type.SAVE_BOOKINGS_FAILED);
        }
    }

    public synchronized IWeechStoredBooking[] getCurrentBookings() {
        String json = preferences.getString(PREF_BOOKINGS, null);
        // null means nothing was ever saved. An empty array means bookings were saved and then all
        // removed.
        return json == null ? null : gson.fromJson(json, IWeechStoredBooking[].class);
    }

    public synchronized void deleteBookings() throws IWeechUnlockException {
        if (!preferences.edit().remove(PREF_BOOKINGS).commit()) {
            throw new IWeechUnlockException(IWeechUnlockException.Type.DELETE_BOOKING_FAILED);
        }
    }

    /**
     * Removes the bookings that have ended.
     *
     * @return the number of bookings left
     */
    public synchronized int removeExpiredBookings() throws IWeechUnlockException {
        IWeechStoredBooking[] bookings = getCurrentBookings();
        if (bookings == null) {
            return 0;
        }
        long now = now();
        List<IWeechStoredBooking> left = new ArrayList<>();
        for (IWeechStoredBooking booking : bookings) {
            // A booking without an end never expires. Null entries are dropped, and an end equal
            // to now counts as expired.
            if (booking != null && (booking.getEndTimestampMs() == null || booking.getEndTimestampMs() > now)) {
                left.add(booking);
            }
        }
        // Writes only when something was dropped. If that write fails, it throws and no count is
        // returned.
        if (left.size() != bookings.length) {
            saveBookings(left.toArray(new IWeechStoredBooking[0]));
        }
        return left.size();
    }

    /**
     * @return the time until the next booking begins, 0 if none lies in the future
     */
    public long getNextBookingInFutureDistance() {
        IWeechStoredBooking[] bookings = getCurrentBookings();
        long now = now();
        // 0 also means none found. A booking beginning exactly at now fails the > now test. With
        // begins at now+5000 and now+2000 the result is 2000.
        long distance = 0;
        if (bookings != null) {
            for (IWeechStoredBooking booking : bookings) {
                if (booking != null && booking.getBeginTimestampMs() != null && booking.getBeginTimestampMs() > now
                        && (distance == 0 || booking.getBeginTimestampMs() - now < distance)) {
                    distance = booking.getBeginTimestampMs() - now;
                }
            }
        }
        return distance;
    }

    public IWeechStoredBooking getSavedBookingByBeaconId(String beaconId) {
        IWeechStoredBooking[] bookings = getCurrentBookings();
        if (bookings != null && beaconId != null) {
            for (IWeechStoredBooking booking : bookings) {
                // Matches ignoring case, and the first match wins when several bookings share a
                // beacon.
                if (booking != null && beaconId.equalsIgnoreCase(booking.getBeaconId())) {
                    return booking;
                }
            }
        }
        return null;
    }

    // DOOR BEACONS
    public String[] getSavedDoorBeaconIds() {
        String json = preferences.getString(PREF_DOOR_BEACON_IDS, null);
        // Never null: an empty array when nothing is saved.
        return json == null ? new String[0] : gson.fromJson(json, String[].class);
    }

    public boolean hasDoorBeaconIds() {
        return getSavedDoorBeaconIds().length > 0;
    }

    public boolean isDoorBeaconId(String beaconId) {
        for (String doorId : getSavedDoorBeaconIds()) {
            if (doorId != null && doorId.equalsIgnoreCase(beaconId)) {
                return true;
            }
        }
        return false;
    }

    // SETTINGS
    public boolean isActivateServiceAllowed() {
        // Allowed until a value is stored.
        return preferences.getBoolean(PREF_SERVICE_ALLOWED, true);
    }

    public boolean wasNearbyPermissionGrantedOnce() {
        return preferences.getBoolean(PREF_NEARBY_PERMISSION_GRANTED, false);
    }

    public void saveNearbyPermissionGrantedOnceSecure(boolean granted) {
        // A failed write is only logged here, while the booking writes throw.
        if (!preferences.edit().putBoolean(PREF_NEARBY_PERMISSION_GRANTED, granted).commit()) {
            Log.w(TAG, new IWeechUnlockException(IWeechUnlockException.Type.SAVE_NEARBY_PERMISSION_GRANTED_FAILED), "saveNearbyPermissionGrantedOnce failed");
        }
    }

    // STATIC
    public static boolean isCurrentlyBooking(IWeechStoredBooking booking) {
        if (booking == null) {
            return false;
        }
        long now = now();
        // A missing begin counts as started and a missing end as open-ended. The begin is
        // inclusive and the end exclusive.
        return (booking.getBeginTimestampMs() == null || booking.getBeginTimestampMs() <= now)
                && (booking.getEndTimestampMs() == null || booking.getEndTimestampMs() > now);
    }

    /**
     * A booking is activated for auto unlock while it runs and names its bike's beacon and key.
     */
    public static boolean isBookingActivated(IWeechStoredBooking booking) {
        return isCurrentlyBooking(booking) && booking.getBeaconId() != null && booking.getBleAuthKey() != null;
    }

    public static boolean hasActivatedBooking(IWeechStoredBooking[] bookings) {
        if (bookings != null) {
            for (IWeechStoredBooking booking : bookings) {
                if (isBookingActivated(booking)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static String getServicePushTitlePostfix(IWeechStoredBooking[] bookings) {
        StringBuilder postfix = new StringBuilder();
        if (bookings != null) {
            for (IWeechStoredBooking booking : bookings) {
                // Joins the bike names of activated bookings, e.g. "A, B". The result is empty
                // when none qualifies.
                if (isBookingActivated(booking) && booking.getBikeName() != null) {
                    if (postfix.length() > 0) {
                        postfix.append(", ");
                    }
                    postfix.append(booking.getBikeName());
                }
            }
        }
        return postfix.toString();
    }

    public static long getLastExpirationDate(IWeechStoredBooking[] bookings) {
        long last = 0;
        if (bookings != null) {
            for (IWeechStoredBooking booking : bookings) {
                // Stays 0 when no booking has an end.
                if (booking != null && booking.getEndTimestampMs() != null && booking.getEndTimestampMs() > last) {
                    last = booking.getEndTimestampMs();
                }
            }
        }
        return last;
    }

    public static DeviceBooking getDeviceBooking(IWeechStoredBooking booking) {
        // booking must not be null. Missing timestamps become 0.
        return new DeviceBooking(booking.getId(), null, booking.getBikeName(),
                LoginManager.Companion.getInstance().getWebToken(),
                booking.getBeginTimestampMs() != null ? booking.getBeginTimestampMs() : 0,
                booking.getEndTimestampMs() != null ? booking.getEndTimestampMs() : 0);
    }

    private static long now() {
        // Scales getUTCTime() by 1000 to the millisecond scale of the booking timestamps.
        return TimeManager.getInstance().getUTCTime() * 1000L;
    }
}
