/*
 * Holds the state of one iWeech client as read from a request. An outer record carries identity
 * and online status, and a nested Data record carries the latest position, battery, connectivity,
 * report frequencies and lock mode. Neither class has setters, so every value must be set by
 * whatever creates the instance and is only read afterwards.
 */
package com.Renrivo.android.slitte.data.model;

/**
 * Object which is returned by requesting an iWeech client state.
 */
public class IWeechClient {

    private String id;
    private String extId;
    private String name;
    private Integer type;
    private Boolean online;
    private String onlineStatusTime;
    private Long onlineStatusTs;
    private Data data;

    public String getId() {
        return id;
    }

    public String getExtId() {
        return extId;
    }

    public String getName() {
        return name;
    }

    /**
     * Unboxes the stored Integer, so a response without a type makes this throw
     * NullPointerException; the same holds for isOnline and getOnlineStatusTs below.
     */
    public int getType() {
        return type;
    }

    public boolean isOnline() {
        return online;
    }

    public String getOnlineStatusTime() {
        return onlineStatusTime;
    }

    public long getOnlineStatusTs() {
        return onlineStatusTs;
    }

    public Data getData() {
        return data;
    }

    /**
     * Every getter here returns the boxed value as stored, so a missing field comes back as null
     * rather than 0 or false.
     */
    public static class Data {

        /**
         * These are the possible values of lockMode, read through getLockMode; for example, a
         * lockMode of 3 matches LOCK_MODE__STOLEN.
         */
        public static final int LOCK_MODE__LOCKED = 1;
        public static final int LOCK_MODE__UNLOCKED = 2;
        public static final int LOCK_MODE__STOLEN = 3;
        public static final int LOCK_MODE__STORAGE = 4;

        private Long time;

        private Double latitude;
        private Double longitude;
        private Integer vehicleBatteryValue;
        private Boolean vehicleBatteryIsCharging;
        private Boolean isGpsFix;
        private Boolean isGsmFix;
        private Integer lastTimeValidGpsData;
        private Integer auxBatteryValue;
        private Integer reportFrequencyLocked;
        private Integer reportFrequencyUnlocked;
        private Integer reportFrequencyStolen;
        private Integer lockMode;
        private Boolean mqttConnected;
        private Boolean subscriptionsReceived;
        private String subscriptionsReceivedTime;

        public Double getLatitude() {
            return latitude;
        }

        public Double getLongitude() {
            return longitude;
        }

        public Integer getVehicleBatteryValue() {
            return vehicleBatteryValue;
        }

        public Boolean getVehicleBatteryIsCharging() {
            return vehicleBatteryIsCharging;
        }

        public Boolean getGpsFix() {
            return isGpsFix;
        }

        public Boolean getGsmFix() {
            return isGsmFix;
        }

        public Integer getLastTimeValidGpsData() {
            return lastTimeValidGpsData;
        }

        public Integer getAuxBatteryValue() {
            return auxBatteryValue;
        }

        public Integer getReportFrequencyLocked() {
            return reportFrequencyLocked;
        }

        public Integer getReportFrequencyUnlocked() {
            return reportFrequencyUnlocked;
        }

        public Integer getReportFrequencyStolen() {
            return reportFrequencyStolen;
        }

        /**
         * Returns the raw Integer, so check it for null before comparing it with the LOCK_MODE__
         * constants, since unboxing null throws.
         */
        public Integer getLockMode() {
            return lockMode;
        }

        public Boolean getMqttConnected() {
            return mqttConnected;
        }

        public Boolean getSubscriptionsReceived() {
            return subscriptionsReceived;
        }

        public String getSubscriptionsReceivedTime() {
            return subscriptionsReceivedTime;
        }

        public Long getTime() {
            return time;
        }
    }
}
