package com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication;

import android.bluetooth.le.ScanFilter;
import android.os.ParcelUuid;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings for one service: the UUID for the system scan filter, two flags and the characteristics
 * whose notifications are to be enabled.
 */
public class BleScanFilter {
    private final ParcelUuid serviceUuid;
    private final boolean serviceUuidInAdvertisementIncluded;
    private final boolean required;
    private final List<ParcelUuid> enableNotifyCharacteristicUuidList;

    private BleScanFilter(Builder builder) {
        this.serviceUuid = builder.serviceUuid;
        this.serviceUuidInAdvertisementIncluded = builder.serviceUuidInAdvertisementIncluded;
        this.required = builder.required;
        // The list is kept as the builder holds it, not copied.
        this.enableNotifyCharacteristicUuidList = builder.enableNotifyCharacteristicUuidList;
    }

    ScanFilter getScanFilter() {
        // Only the service UUID goes into the platform filter; a null UUID sets no service
        // criterion.
        return new ScanFilter.Builder().setServiceUuid(serviceUuid).build();
    }

    public ParcelUuid getServiceUuid() {
        return serviceUuid;
    }

    public boolean isServiceUuidInAdvertisementIncluded() {
        return serviceUuidInAdvertisementIncluded;
    }

    public boolean isRequired() {
        return required;
    }

    public List<ParcelUuid> getEnableNotifyCharacteristicUuidList() {
        return enableNotifyCharacteristicUuidList;
    }

    @Override
    public String toString() {
        return "BleScanFilter{" +
                "serviceUuid=" + serviceUuid +
                ", serviceUuidInAdvertisementIncluded=" + serviceUuidInAdvertisementIncluded +
                ", required=" + required +
                ", enableNotifyCharacteristicUuidList=" + enableNotifyCharacteristicUuidList +
                '}';
    }

    public static final class Builder {
        private ParcelUuid serviceUuid = null;
        private boolean serviceUuidInAdvertisementIncluded = false;
        private boolean required = false;
        /**
         * Starts empty, so getEnableNotifyCharacteristicUuidList() never returns null.
         */
        private List<ParcelUuid> enableNotifyCharacteristicUuidList = new ArrayList<>();

        public Builder() {
        }

        public Builder setServiceUuid(ParcelUuid serviceUuid) {
            this.serviceUuid = serviceUuid;
            return this;
        }

        public Builder setServiceUuidInAdvertisementIncluded(boolean serviceUuidInAdvertisementIncluded) {
            this.serviceUuidInAdvertisementIncluded = serviceUuidInAdvertisementIncluded;
            return this;
        }

        public Builder setRequired(boolean required) {
            this.required = required;
            return this;
        }

        public Builder setEnableNotifyCharacteristicUuidList(List<ParcelUuid> enableNotifyCharacteristicUuidList) {
            // null is ignored and keeps the previous list.
            if (enableNotifyCharacteristicUuidList != null) {
                this.enableNotifyCharacteristicUuidList = enableNotifyCharacteristicUuidList;
            }
            return this;
        }

        public BleScanFilter build() {
            // Every build() passes the builder's current list, so filters built from one builder
            // share it.
            return new BleScanFilter(this);
        }
    }
}
