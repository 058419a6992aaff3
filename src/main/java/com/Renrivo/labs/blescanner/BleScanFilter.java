/*
 * Describes one scan filter: a service UUID for the platform scanner to match on, plus a list of
 * characteristic UUIDs kept alongside it. Both are carried through the Builder and through Parcel.
 */
package com.Renrivo.labs.blescanner;

import android.bluetooth.le.ScanFilter;
import android.os.Parcel;
import android.os.ParcelUuid;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class BleScanFilter implements Parcelable {
    private ParcelUuid serviceUuid;
    private List<ParcelUuid> readCharacteristicUuidList;

    private BleScanFilter(Parcel parcel) {
        serviceUuid = parcel.readParcelable(ParcelUuid.class.getClassLoader());

        readCharacteristicUuidList = new ArrayList<>();
        // Reads the list in the same position writeToParcel wrote it, after the service UUID, so
        // the two methods must keep this order.
        parcel.readList(readCharacteristicUuidList, List.class.getClassLoader());
    }

    BleScanFilter(Builder builder) {
        this.serviceUuid = builder.serviceUuid;
        this.readCharacteristicUuidList = builder.readCharacteristicUuidList;
    }

    /**
     * Only the service UUID goes into the platform filter, and the characteristic list plays no
     * part in matching.
     */
    ScanFilter getScanFilter() {
        return new ScanFilter.Builder().setServiceUuid(serviceUuid).build();
    }

    public ParcelUuid getServiceUuid() {
        return serviceUuid;
    }

    public List<ParcelUuid> getReadCharacteristicUuidList() {
        return readCharacteristicUuidList;
    }


    /**
     * Parcel
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(this.serviceUuid, flags);
        dest.writeList(this.readCharacteristicUuidList);
    }

    public static final Parcelable.Creator<BleScanFilter> CREATOR = new Parcelable.Creator<BleScanFilter>() {
        @Override
        public BleScanFilter createFromParcel(Parcel source) {
            return new BleScanFilter(source);
        }

        @Override
        public BleScanFilter[] newArray(int size) {
            return new BleScanFilter[size];
        }
    };

    public static final class Builder {
        private ParcelUuid serviceUuid = null;
        /**
         * Starts empty, so build() without a list gives an empty list, not null.
         */
        private List<ParcelUuid> readCharacteristicUuidList = new ArrayList<>();

        public Builder() {
        }

        public Builder setServiceUuid(ParcelUuid serviceUuid) {
            this.serviceUuid = serviceUuid;
            return this;
        }

        public Builder setReadCharacterUuidList(List<ParcelUuid> readCharacteristicUuidList) {
            // A null argument is ignored and keeps the current list. A non-null list is stored as
            // given, so later changes to it show in the built filter.
            if (readCharacteristicUuidList != null) {
                this.readCharacteristicUuidList = readCharacteristicUuidList;
            }
            return this;
        }

        public BleScanFilter build() {
            return new BleScanFilter(this);
        }
    }
}
