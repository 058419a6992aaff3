/*
 * Holds the options for one BLE scan-and-connect run: the platform scan and match modes, the
 * BleScanFilter list, the scan and connect time limits, and the reconnect, notification and MTU
 * tuning values. A Builder fills in defaults, and its build() passes itself to the private
 * constructor. The constructor copies every field, then derives two values once: the service-UUID
 * flag, taken from the first filter, and on API 21 and later a platform ScanSettings. Gson handles
 * the scan mode, match mode, filter list and the two durations, and skips every field marked
 * transient. Getters pass these values to the scanner and connection code.
 */
package com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication;

import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.os.Build;
import android.os.ParcelUuid;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BleScanSettings {

    /**
     * Built only in the constructor and only on API 21 or later, so below that it stays null.
     */
    private transient ScanSettings scanSettings;
    static final int MAX_TRY_COUNT_DISCOVERING_SERVICES = 3;
    private static final int DEFAULT_TOTAL_SCAN_DURATION_MS = 15000;
    private static final int DEFAULT_CONNECTING_TIMEOUT_MS = 10000;

    @SerializedName("scanMode")
    private int scanMode;
    @SerializedName("matchMode")
    private int matchMode;
    /**
     * It has no SerializedName, so Gson uses the field name as its key. It is held by reference
     * from the Builder, not copied.
     */
    private List<BleScanFilter> scanFilterList; // for matching devices and notifying characteristics
    @SerializedName("totalScanDurationMs")
    private int totalScanDurationMs;
    @SerializedName("connectingTimeoutMs")
    private int connectingTimeoutMs;
    /**
     * Gson neither writes nor reads this or the other transient fields. When the two reconnect
     * values are left at 0, their getters fall back to defaults.
     */
    private transient boolean forceRecreateConnection;
    private transient boolean serviceUuidInAdvertisementIncluded;
    private transient int delayedEnableNotification;
    private transient int recreateConnectionDelay;
    private transient int recreateConnectionCount;
    private transient boolean refreshFoundDevices;
    private transient int requestMtuSize;
    private transient boolean rejectNotifyCharacteristicsAfterDeviceFound;

    private BleScanSettings(Builder builder) {
        this.scanMode = builder.scanMode;
        this.matchMode = builder.matchMode;
        this.scanFilterList = builder.scanFilterList;
        this.totalScanDurationMs = builder.totalScanDurationMs;
        this.connectingTimeoutMs = builder.connectingTimeoutMs;
        this.delayedEnableNotification = builder.delayedEnableNotification;
        this.forceRecreateConnection = builder.forceRecreateConnection;
        this.recreateConnectionDelay = builder.recreateConnectionDelay;
        this.recreateConnectionCount = builder.recreateConnectionCount;
        this.refreshFoundDevices = builder.refreshFoundDevices;
        this.requestMtuSize = builder.requestMtuSize;
        this.rejectNotifyCharacteristicsAfterDeviceFound = builder.rejectNotifyCharacteristicsAfterDeviceFound;
        // Only the first filter decides the flag. With no filters it is false, and BleScanner then
        // starts its scan without platform filters.
        if(scanFilterList != null && scanFilterList.size() > 0) {
            this.serviceUuidInAdvertisementIncluded = builder.scanFilterList.get(0).isServiceUuidInAdvertisementIncluded();
        }
        else {
            this.serviceUuidInAdvertisementIncluded = false;
        }

        // setMatchMode exists only from API 23, so on 21 and 22 only the scan mode is applied.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ScanSettings.Builder pFilterBuilder = new ScanSettings.Builder()
                    .setScanMode(scanMode);

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                pFilterBuilder.setMatchMode(matchMode);
            }

            this.scanSettings = pFilterBuilder.build();
        }
    }

    private void setDefaultMatchAndScanMode() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.scanMode = ScanSettings.SCAN_MODE_LOW_LATENCY;
        }
        else {
            this.scanMode = ScanSettings.SCAN_MODE_LOW_LATENCY;
        }

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            this.matchMode = ScanSettings.MATCH_MODE_AGGRESSIVE;
        }
        else {
            this.matchMode = ScanSettings.MATCH_MODE_AGGRESSIVE;
        }
    }

    public int getScanMode() {
        return scanMode;
    }

    public int getMatchMode() {
        return matchMode;
    }

    /**
     * Converts each BleScanFilter to its platform ScanFilter, in list order, into a new list on
     * every call.
     */
    List<ScanFilter> getScanFilterList() {
        List<ScanFilter> list = new ArrayList<>();

        for(BleScanFilter scanFilter : scanFilterList) {
            list.add(scanFilter.getScanFilter());
        }
        return list;
    }

    List<BleScanFilter> getBleScanFilterList() {
        return scanFilterList;
    }

    public int getConnectingTimeoutMs() {
        return connectingTimeoutMs;
    }

    public boolean isForceRecreateConnection() {
        return forceRecreateConnection;
    }

    public int getTotalScanDurationMs() {
        return totalScanDurationMs;
    }

    ScanSettings getScanSettings() {
        return scanSettings;
    }

    /**
     * Compares the UUID strings without regard to case and returns the list of the first filter
     * whose service UUID matches. With no match it returns a new empty list.
     */
    List<ParcelUuid> getEnableNotifyCharacteristics(UUID pDeviceServiceUuid) {
        for(BleScanFilter scanFilter : scanFilterList) {
            if(scanFilter.getServiceUuid().toString().toLowerCase().equals(pDeviceServiceUuid.toString().toLowerCase())) {
                return scanFilter.getEnableNotifyCharacteristicUuidList();
            }
        }
        return new ArrayList<>();
    }

    /**
     * Joins the notify lists of all filters in order and skips any filter whose list is null.
     * Entries that repeat across filters are kept.
     */
    List<ParcelUuid> getAllEnableNotifyCharacteristics() {
        List<ParcelUuid> list = new ArrayList<>();

        for(BleScanFilter scanFilter : scanFilterList) {
            List<ParcelUuid> characteristicUuid = scanFilter.getEnableNotifyCharacteristicUuidList();
            if(characteristicUuid != null) {
                list.addAll(characteristicUuid);
            }
        }
        return list;
    }

    @Override
    public String toString() {
        // Prints only the filters and the four serialized numbers; the transient options are left
        // out.
        String text = "BleScanSettings: ";
        text += "filterList: ";
        for(BleScanFilter bleScanFilter : scanFilterList) {
            text += bleScanFilter.toString() + ", ";
        }
        text += "scanMode: " + scanMode + ", ";
        text += "matchMode: " + matchMode + ", ";
        text += "totalScanDurationMs: " + totalScanDurationMs + ", ";
        text += "connectingTimeoutMs: " + connectingTimeoutMs + "";
        return text;
    }

    public boolean isServiceUuidInAdvertisementIncluded() {
        return serviceUuidInAdvertisementIncluded;
    }

    public int getDelayedEnableNotification() {
        return delayedEnableNotification;
    }

    /**
     * A stored 0 means unset and returns 500. Any other value, negative included, is returned
     * unchanged.
     */
    public int getRecreateConnectionDelay() {
        if(recreateConnectionDelay == 0) {
            return 500;
        }
        return recreateConnectionDelay;
    }

    /**
     * Follows the same rule as the delay: a stored 0 returns 3, anything else is returned as is.
     */
    public int getRecreateConnectionCount() {
        if(recreateConnectionCount == 0) {
            return 3;
        }
        return recreateConnectionCount;
    }

    public boolean isRefreshFoundDevices() {
        return refreshFoundDevices;
    }

    public int getRequestMtuSize() {
        return requestMtuSize;
    }

    public boolean isRejectNotifyCharacteristicsAfterDeviceFound() {
        return rejectNotifyCharacteristicsAfterDeviceFound;
    }

    /**
     * Starts from the defaults set in its constructor, and each setter overwrites one value.
     * build() may be called more than once; each call gives a new settings object, and all of them
     * share the same filter list.
     */
    public static final class Builder {
        private int scanMode;
        private int matchMode;
        private int totalScanDurationMs;
        private int connectingTimeoutMs;
        private List<BleScanFilter> scanFilterList;
        private boolean forceRecreateConnection;
        private int delayedEnableNotification;
        private int recreateConnectionDelay;
        private int recreateConnectionCount;
        private boolean refreshFoundDevices;
        private int requestMtuSize;
        private boolean rejectNotifyCharacteristicsAfterDeviceFound;

        /**
         * Defaults are low-latency scan mode, aggressive matching, a 15000 ms total scan, a 10000
         * ms connect timeout and no filters. The reconnect fields stay 0, so their getters report
         * 500 and 3.
         */
        public Builder() {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                this.scanMode = ScanSettings.SCAN_MODE_LOW_LATENCY;
            }
            else {
                this.scanMode = ScanSettings.SCAN_MODE_LOW_LATENCY;
            }

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                this.matchMode = ScanSettings.MATCH_MODE_AGGRESSIVE;
            }
            else {
                this.matchMode = ScanSettings.MATCH_MODE_AGGRESSIVE;
            }

            this.totalScanDurationMs = DEFAULT_TOTAL_SCAN_DURATION_MS;
            this.connectingTimeoutMs = DEFAULT_CONNECTING_TIMEOUT_MS;
            this.delayedEnableNotification = 0;
            this.requestMtuSize = 0;
            this.scanFilterList = new ArrayList<>();
        }

        public Builder setScanMode(int pScanMode) {
            this.scanMode = pScanMode;
            return this;
        }

        public Builder setMatchMode(int pMatchMode) {
            this.matchMode = pMatchMode;
            return this;
        }

        public Builder setTotalScanDurationMs(int pTotalScanDurationMs) {
            this.totalScanDurationMs = pTotalScanDurationMs;
            return this;
        }

        public Builder setConnectingTimeoutMs(int pConnectingTimeoutMs) {
            this.connectingTimeoutMs = pConnectingTimeoutMs;
            return this;
        }

        /**
         * Replaces any earlier list with a new one-element list, so calling this twice keeps only
         * the last filter.
         */
        public Builder setScanFilter(BleScanFilter scanFilter) {
            this.scanFilterList = new ArrayList<>();
            this.scanFilterList.add(scanFilter);
            return this;
        }

        /**
         * Stores the caller's list itself, so later changes the caller makes to it show up in
         * every built settings object.
         */
        public Builder setScanFilterList(List<BleScanFilter> scanFilterList) {
            this.scanFilterList = scanFilterList;
            return this;
        }

        public Builder setRejectNotifyCharacteristicsAfterDeviceFound(boolean state) {
            this.rejectNotifyCharacteristicsAfterDeviceFound = state;
            return this;
        }

        /**
         * This setter and the other reconnect and refresh setters return void, so they end a call
         * chain instead of continuing it.
         */
        public void setForceRecreateConnection(boolean forceRecreateConnection) {
            this.forceRecreateConnection = forceRecreateConnection;
        }

        public void setRecreateConnectionDelay(int recreateConnectionDelay) {
            this.recreateConnectionDelay = recreateConnectionDelay;
        }

        public void setRecreateConnectionCount(int recreateConnectionCount) {
            this.recreateConnectionCount = recreateConnectionCount;
        }

        public BleScanSettings build() {
            return new BleScanSettings(this);
        }

        public Builder setDelayedEnableNotification(int delayMillis) {
            this.delayedEnableNotification = delayMillis;
            return this;
        }

        public void setRefreshFoundDevices(boolean refreshFoundDevices) {
            this.refreshFoundDevices = refreshFoundDevices;
        }

        public Builder setRequestMtuSize(int requestMtuSize) {
            this.requestMtuSize = requestMtuSize;
            return this;
        }
    }
}
