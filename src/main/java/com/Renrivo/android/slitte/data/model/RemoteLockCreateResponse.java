/*
 * Holds the data returned when a lock is created: lock id, device type, unlock and auth keys,
 * type, and creation time as text. JSON keys map to fields through the Gson names.
 * CreateLockCallback delivers either this response or a BleLockException from the assemble call.
 */
package com.Renrivo.android.slitte.data.model;

import com.Renrivo.android.chayns.calls.action.general.AssembleViansLockCall;
import com.google.gson.annotations.SerializedName;

public class RemoteLockCreateResponse {
    @SerializedName("lockId")
    private String lockId;
    /**
     * Numeric fields are boxed, so a missing deviceType or type reads as null, and unboxing them
     * without a check throws.
     */
    @SerializedName("deviceType")
    private Integer deviceType;
    @SerializedName("unlockKey")
    private String unlockKey;
    @SerializedName("authKey")
    private String authKey;
    @SerializedName("type")
    private Integer type;
    @SerializedName("creationTime")
    private String creationTime;

    public RemoteLockCreateResponse() {
    }

    /**
     * Parameter order differs from field order: deviceType comes last, after creationTime, so
     * positional callers must follow this list.
     */
    public RemoteLockCreateResponse(String lockId, String unlockKey, String authKey, Integer type, String creationTime, Integer deviceType) {
        this.lockId = lockId;
        this.unlockKey = unlockKey;
        this.authKey = authKey;
        this.type = type;
        this.creationTime = creationTime;
        this.deviceType = deviceType;
    }

    public String getLockId() {
        return lockId;
    }

    public String getUnlockKey() {
        return unlockKey;
    }

    public String getAuthKey() {
        return authKey;
    }

    public Integer getType() {
        return type;
    }

    public String getCreationTime() {
        return creationTime;
    }

    public Integer getDeviceType() {
        return deviceType;
    }

    @Override
    public String toString() {
        return "RemoteLockCreateResponse, lockId: " + lockId + ", unlockKey:" + unlockKey + ", authKey:" + authKey +
                ", type:" + type + ", authKey:" + authKey + ", creationTime:" + creationTime + ", deviceType:" + deviceType;
    }

    public interface CreateLockCallback {
        void onResponseReceived(final RemoteLockCreateResponse response);

        void onError(AssembleViansLockCall.AssembleViansLockResult.BleLockException exception);
    }
}
