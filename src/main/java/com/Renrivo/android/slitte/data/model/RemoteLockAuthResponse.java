/*
 * Carries the authentication data returned for a remote lock: device type, current and new unlock
 * keys, auth key and an optional booking end timestamp. It is read from JSON through the Gson
 * field names. It is handed on through Callback, which reports either a success flag with this
 * response or a BleLockException.
 */
package com.Renrivo.android.slitte.data.model;

import com.Renrivo.android.chayns.calls.action.general.BleLockActionCall;
import com.google.gson.annotations.SerializedName;

public class RemoteLockAuthResponse {
    @SerializedName("deviceType")
    private int deviceType;
    @SerializedName("unlockKey")
    private String unlockKey;
    @SerializedName("newUnlockKey")
    private String newUnlockKey;
    @SerializedName("authKey")
    private String authKey;
    /**
     * Boxed, so it stays null when the key is absent; the four-argument constructor never sets it,
     * so objects built that way always return null here.
     */
    @SerializedName("bookingEndTimestamp")
    private Long bookingEndTimestamp;

    public RemoteLockAuthResponse() {
    }

    public RemoteLockAuthResponse(int deviceType, String unlockKey, String newUnlockKey, String authKey) {
        this.deviceType = deviceType;
        this.unlockKey = unlockKey;
        this.newUnlockKey = newUnlockKey;
        this.authKey = authKey;
    }

    public int getDeviceType() {
        return deviceType;
    }

    public String getUnlockKey() {
        return unlockKey;
    }

    public String getNewUnlockKey() {
        return newUnlockKey;
    }

    public String getAuthKey() {
        return authKey;
    }

    @Override
    public String toString() {
        return "RemoteLockAuthResponse, deviceType: " + deviceType + ", unlockKey:" + unlockKey + ", newUnlockKey:" + newUnlockKey + ", authKey:" + authKey;
    }

    public Long getBookingEndTimestamp() {
        return bookingEndTimestamp;
    }

    public interface Callback {
        void onResponseReceived(boolean success, final RemoteLockAuthResponse response);

        void onError(BleLockActionCall.BleLockActionResult.BleLockException bleLockException);
    }

    public enum ErrorType {
        UNAUTHORIZED, CHECK_PERMISSION_FAILED, UNKNOWN
    }
}
