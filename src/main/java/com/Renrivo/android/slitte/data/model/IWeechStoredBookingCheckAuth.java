/*
 * Keeps a booking's id, bike name and validation URL together with the result and time of its last
 * online authentication check. The constructor copies the three booking values from a stored
 * booking and starts out unchecked. Callers record each check through setOnlineAuthOk and
 * setLastOnlineAuthCheck; the two are independent, so both should be set together.
 */
package com.Renrivo.android.slitte.data.model;

import com.Renrivo.android.chayns.calls.action.general.StoreIWeechBookingCall;

/**
 * Booking information which are stored for authentication check.
 */
public class IWeechStoredBookingCheckAuth {

    private String id;
    private String bikeName;
    private String validateBookingUrl;
    private boolean onlineAuthOk;

    private long lastOnlineAuthCheck;       // local time when online auth was checked last (some value of System.currentTimeMillis())

    public IWeechStoredBookingCheckAuth(StoreIWeechBookingCall.IWeechStoredBooking storedBooking) {
        id = storedBooking.getId();
        bikeName = storedBooking.getBikeName();
        validateBookingUrl = storedBooking.getValidateBookingUrl();

        // A new entry starts as not authenticated with a check time of 0, meaning no check has
        // been recorded yet.
        onlineAuthOk = false;
        lastOnlineAuthCheck = 0;
    }

    public String getId() {
        return id;
    }

    public String getBikeName() {
        return bikeName;
    }

    public String getValidateBookingUrl() {
        return validateBookingUrl;
    }


    public long getLastOnlineAuthCheck() {
        return lastOnlineAuthCheck;
    }

    public void setLastOnlineAuthCheck(long lastOnlineAuthCheck) {
        this.lastOnlineAuthCheck = lastOnlineAuthCheck;
    }

    public boolean getOnlineAuthOk() {
        return onlineAuthOk;
    }

    public void setOnlineAuthOk(boolean onlineAuthOk) {
        this.onlineAuthOk = onlineAuthOk;
    }
}
