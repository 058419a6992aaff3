/*
 * Makes a SparseIntArray passable in a Parcel by writing its size and then parallel key and value
 * arrays. CREATOR rebuilds a map from them on the reading side.
 */
package com.Renrivo.android.slitte.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseIntArray;

public class SparseIntArrayParcelable extends SparseIntArray implements Parcelable {
    /**
     * Copies every key/value pair of the given array; a null argument yields an empty map.
     */
    public SparseIntArrayParcelable(SparseIntArray _array) {
        SparseIntArray a = _array;
        if (_array == null)
            a = new SparseIntArray();

        for(int i = 0; i < a.size(); i++){
            put(a.keyAt(i), a.valueAt(i));
        }
    }

    public SparseIntArrayParcelable() {}

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Keys and values are copied by index, so key[j] pairs with value[j] in the map's
        // ascending key order.
        int[] key = new int[size()];
        int[] value = new int[size()];
        for(int j=0; j<size(); j++){
            key[j] = keyAt(j);
            value[j] = valueAt(j);
        }
        // The count is written first so the reader can size both arrays, because readIntArray
        // needs arrays of exactly the written length.
        parcel.writeInt(size());
        parcel.writeIntArray(key);
        parcel.writeIntArray(value);
    }

    public static Parcelable.Creator<SparseIntArrayParcelable> CREATOR =
            new Parcelable.Creator<SparseIntArrayParcelable>() {
        @Override
        public SparseIntArrayParcelable createFromParcel(Parcel source) {

            SparseIntArrayParcelable sparseArray = new SparseIntArrayParcelable();

            int size = source.readInt();

            // Read order must match writeToParcel: count, keys, then values.
            int[] key = new int[size];
            int[] value = new int[size];

            source.readIntArray(key);
            source.readIntArray(value);

            for(int j = 0; j < size; j++){
                sparseArray.put(key[j], value[j]);
            }

            return sparseArray;
        }

        @Override
        public SparseIntArrayParcelable[] newArray(int size) {
            return new SparseIntArrayParcelable[size];
        }
    };
}
