/*
 * Holds the scanner configuration: platform scan mode, per-period and total timing, connect
 * timeout, a background or foreground service choice and a list of BleScanFilter entries. It is
 * built through the nested Builder or passed between components as a Parcelable. The Builder-based
 * constructor also derives a platform ScanSettings from the scan mode. getScanFilterList and
 * getReadCharacteristics turn the stored filters into platform filters or look up characteristic
 * UUIDs per service. Field order in writeToParcel and in the Parcel constructor must match
 * exactly.
 */
package com.Renrivo.labs.blescanner;

import android.app.Notification;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.os.Parcel;
import android.os.ParcelUuid;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BleScanSettings implements Parcelable {
    public static final int SERVICE_TYPE_BACKGROUND = 0;
    public static final int SERVICE_TYPE_FOREGROUND = 1;

    public static final int DEFAULT_SCAN_MODE = ScanSettings.SCAN_MODE_LOW_LATENCY;
    public static final int DEFAULT_MATCH_MODE = ScanSettings.MATCH_MODE_AGGRESSIVE;

    /**
     * Zero means no total limit, because activateTotalScanDuration in BleScanner only schedules a
     * stop for values above zero.
     */
    public static final int DEFAULT_TOTAL_SCAN_DURATION_MS = 0;
    /**
     * This is the wait between the end of one scan period and the start of the next. With the 8000
     * ms default period, one cycle lasts about 8000 + 250 = 8250 ms.
     */
    public static final int DEFAULT_SCANNING_PAUSE_MS = 250;
    public static final int DEFAULT_SCAN_PERIOD_MS = 8000;

    public static final int DEFAULT_CONNECTING_TIMEOUT_MS = 10000;

    static final String INTENT_EXTRA_NAME = "scanSettings";
    static final int MAX_TRY_COUNT_DISCOVERING_SERVICES = 3;

    @SerializedName("scanMode")
    private int scanMode;
    @SerializedName("matchMode")
    private int matchMode;
    @SerializedName("scanningPeriodMs")
    private int scanningPeriodMs;
    @SerializedName("totalScanDurationMs")
    private int totalScanDurationMs;
    @SerializedName("connectingTimeoutMs")
    private int connectingTimeoutMs;
    @SerializedName("scanningPauseMs")
    private int scanningPauseMs;
    @SerializedName("serviceType")
    private int serviceType;
    private Notification serviceNotification;

    private List<BleScanFilter> scanFilterList;
    /**
     * Built from scanMode alone in the Builder constructor; matchMode is stored separately and is
     * not passed into it.
     */
    private ScanSettings scanSettings;

    /**
     * Gives the same values as an empty Builder but builds no platform ScanSettings, so
     * getScanSettings returns null for objects made this way.
     */
    public BleScanSettings(){
        this.scanMode = DEFAULT_SCAN_MODE;
        this.matchMode = DEFAULT_MATCH_MODE;
        this.scanningPeriodMs = DEFAULT_SCAN_PERIOD_MS;
        this.totalScanDurationMs = DEFAULT_TOTAL_SCAN_DURATION_MS;
        this.connectingTimeoutMs = DEFAULT_CONNECTING_TIMEOUT_MS;
        this.scanningPauseMs = DEFAULT_SCANNING_PAUSE_MS;
        this.serviceType = SERVICE_TYPE_BACKGROUND;
        this.serviceNotification = null;
        this.scanFilterList = new ArrayList<>();
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them: the two modes, the filter list,
     * the four timings, the service type, the notification, then the platform settings.
     */
    private BleScanSettings(Parcel parcel) {
        this.scanMode = parcel.readInt();
        this.matchMode = parcel.readInt();

        this.scanFilterList = new ArrayList<>();
        // Uses this class's loader so that the BleScanFilter entries written by writeList can be
        // recreated.
        parcel.readList(this.scanFilterList, getClass().getClassLoader());

        this.scanningPeriodMs = parcel.readInt();
        this.totalScanDurationMs = parcel.readInt();
        this.connectingTimeoutMs = parcel.readInt();
        this.scanningPauseMs = parcel.readInt();
        this.serviceType = parcel.readInt();
        this.serviceNotification = parcel.readParcelable(Notification.class.getClassLoader());

        this.scanSettings = parcel.readParcelable(ScanSettings.class.getClassLoader());
    }

    private BleScanSettings(Builder builder) {
        this.scanMode = builder.scanMode;
        this.matchMode = builder.matchMode;
        // The builder's list is shared, not copied.
        this.scanFilterList = builder.scanFilterList;
        this.scanningPeriodMs = builder.scanningPeriodMs;
        this.totalScanDurationMs = builder.totalScanDurationMs;
        this.connectingTimeoutMs = builder.connectingTimeoutMs;
        this.scanningPauseMs = builder.scanningPauseMs;
        this.serviceType = builder.serviceType;
        this.serviceNotification = builder.serviceNotification;
        this.scanSettings = new ScanSettings.Builder().setScanMode(this.scanMode).build();
    }

    public int getScanMode() {
        return scanMode;
    }

    public int getMatchMode() {
        return matchMode;
    }

    /**
     * Builds a new platform filter list on each call, one entry per stored filter in the same
     * order. An empty stored list gives an empty list.
     */
    List<ScanFilter> getScanFilterList() {
        List<ScanFilter> list = new ArrayList<>();
        for (BleScanFilter scanFilter : this.scanFilterList) {
            list.add(scanFilter.getScanFilter());
        }
        return list;
    }

    public int getScanningPeriodMs() {
        return scanningPeriodMs;
    }

    public int getConnectingTimeoutMs() {
        return connectingTimeoutMs;
    }

    public int getTotalScanDurationMs() {
        return totalScanDurationMs;
    }

    public int getScanningPauseMs() {
        return scanningPauseMs;
    }

    ScanSettings getScanSettings() {
        return scanSettings;
    }

    public Notification getServiceNotification() {
        return this.serviceNotification;
    }

    public int getServiceType() {
        return serviceType;
    }

    /**
     * Returns the characteristic list of the first filter whose service UUID matches, comparing
     * lower-cased strings so that case does not matter. With no match it returns a new empty list
     * rather than null.
     */
    List<ParcelUuid> getReadCharacteristics(UUID serviceUuid) {
        for (BleScanFilter scanFilter : this.scanFilterList) {
            if (scanFilter.getServiceUuid().toString().toLowerCase().equals(serviceUuid.toString().toLowerCase())) {
                return scanFilter.getReadCharacteristicUuidList();
            }
        }
        return new ArrayList<ParcelUuid>();
    }

    /**
     * Each filter entry is followed by ", ", so the last one runs straight into "scanMode: ".
     */
    public String toString() {
        StringBuilder builder = new StringBuilder();
        for (BleScanFilter bleScanFilter : scanFilterList) {
            builder.append(bleScanFilter.toString());
            builder.append(", ");
        }
        return "BleScanSettings: filterList: " + builder.toString() +
                "scanMode: " + scanMode + ", matchMode: " + matchMode + ", scanningPeriodMs: " + scanningPeriodMs + ", totalScanDurationMs: " + totalScanDurationMs +
                ", connectingTimeoutMs: " + connectingTimeoutMs + ", scanningPauseMs: " + scanningPauseMs + ", serviceType: " + serviceType;
    }


    /**
     * Parcel
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Write order is the contract with the Parcel constructor, so a new field must be added at the
     * same position in both.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.scanMode);
        dest.writeInt(this.matchMode);
        dest.writeList(this.scanFilterList);
        dest.writeInt(this.scanningPeriodMs);
        dest.writeInt(this.totalScanDurationMs);
        dest.writeInt(this.connectingTimeoutMs);
        dest.writeInt(this.scanningPauseMs);
        dest.writeInt(this.serviceType);
        dest.writeParcelable(this.serviceNotification, flags);
        dest.writeParcelable(this.scanSettings, flags);
    }

    public static final Creator<BleScanSettings> CREATOR = new Creator<BleScanSettings>() {
        @Override
        public BleScanSettings createFromParcel(Parcel in) {
            return new BleScanSettings(in);
        }

        @Override
        public BleScanSettings[] newArray(int size) {
            return new BleScanSettings[size];
        }
    };

    public static final class Builder {
        /**
         * These defaults match the public constructor's, so an empty Builder and new
         * BleScanSettings() differ only in the platform ScanSettings.
         */
        private int scanMode = DEFAULT_SCAN_MODE;
        private int matchMode = DEFAULT_MATCH_MODE;

        private int scanningPeriodMs = DEFAULT_SCAN_PERIOD_MS;
        private int totalScanDurationMs = DEFAULT_TOTAL_SCAN_DURATION_MS;
        private int connectingTimeoutMs = DEFAULT_CONNECTING_TIMEOUT_MS;
        private int scanningPauseMs = DEFAULT_SCANNING_PAUSE_MS;
        private int serviceType = SERVICE_TYPE_BACKGROUND;
        private Notification serviceNotification;

        private List<BleScanFilter> scanFilterList = new ArrayList<>();

        public Builder() {
        }

        public Builder setScanMode(int scanMode) {
            this.scanMode = scanMode;
            return this;
        }

        public Builder setMatchMode(int matchMode) {
            this.matchMode = matchMode;
            return this;
        }

        public Builder setScanningPeriodMs(int scanningPeriodMs) {
            this.scanningPeriodMs = scanningPeriodMs;
            return this;
        }

        public Builder setScanningPauseMsBetweenPeriods(int scanningPauseMs) {
            this.scanningPauseMs = scanningPauseMs;
            return this;
        }

        public Builder setTotalScanDurationMs(int totalScanDurationMs) {
            this.totalScanDurationMs = totalScanDurationMs;
            return this;
        }

        public Builder setConnectingTimeoutMs(int connectingTimeoutMs) {
            this.connectingTimeoutMs = connectingTimeoutMs;
            return this;
        }

        /**
         * Replaces any earlier list with a new one holding just this filter. A null argument
         * becomes a single null entry.
         */
        public Builder setScanFilter(BleScanFilter scanFilter) {
            this.scanFilterList = new ArrayList<>();
            this.scanFilterList.add(scanFilter);
            return this;
        }

        /**
         * Stores the given reference without copying or a null check, replacing any list set by
         * setScanFilter.
         */
        public Builder setScanFilterList(List<BleScanFilter> scanFilterList) {
            this.scanFilterList = scanFilterList;
            return this;
        }

        /**
         * Only switches the type; a notification set earlier by setForegroundService stays in the
         * builder.
         */
        public Builder setBackgroundService() {
            this.serviceType = SERVICE_TYPE_BACKGROUND;
            return this;
        }

        /**
         * Sets the type and the notification together, so a foreground settings object always
         * carries the given notification.
         */
        public Builder setForegroundService(Notification notification) {
            this.serviceType = SERVICE_TYPE_FOREGROUND;
            this.serviceNotification = notification;
            return this;
        }

        public BleScanSettings build() {
            return new BleScanSettings(this);
        }
    }
}
