/*
 * Receives an authentication outcome: a key with cached, added and end-time-updated flags, or a
 * DeviceException.
 */
package com.renrivo.labs.deviceControlLibrary.Authentication;

import com.renrivo.labs.deviceControlLibrary.DeviceCmd.Exception.DeviceException;

public interface CheckUserBookingCallback {

    void onAuthenticated(final boolean cached, final DeviceKey key, final boolean added, final boolean endTimeHasUpdated);
    void onError(DeviceException exception);

}
