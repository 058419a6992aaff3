package com.Renrivo.android.slitte.data.model;

/**
 * Contains information about the state of a bike with an iWeech lock.
 */
public class IWeechState {

    /**
     * Taken from the device's own clock, so it only compares safely with other local times, not
     * with server timestamps.
     */
    private long timestampLocalTime;      // local time when state was updated
    private String vehicleId;             // spot id of the bike
    private boolean unlocked;             // lock unlocked or not

    public IWeechState(String vehicleId, boolean unlocked, long timestampLocalTime) {
        this.vehicleId = vehicleId;
        this.unlocked = unlocked;
        this.timestampLocalTime = timestampLocalTime;
    }

    /**
     * Copies all three fields; with no setters, the copy and the source stay equal for their whole
     * lifetime.
     */
    public IWeechState(IWeechState iWeechState) {
        this.timestampLocalTime = iWeechState.timestampLocalTime;
        this.vehicleId = iWeechState.vehicleId;
        this.unlocked = iWeechState.unlocked;
    }

    public long getTimestampLocalTime() {
        return timestampLocalTime;
    }

    public String getVehicleId() {
        return vehicleId;
    }

    public boolean isUnlocked() {
        return unlocked;
    }
}
