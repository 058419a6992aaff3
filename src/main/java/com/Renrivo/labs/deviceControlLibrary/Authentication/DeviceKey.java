/*
 * Stores a booking as a key in private shared preferences under one fixed entry, so at most one
 * key exists at a time. getExisting rebuilds the key from the stored JSON and marks it saved, save
 * writes the JSON and records whether the commit succeeded, and delete clears the file. fits
 * compares booking ids, endTimeHasUpdated compares end times with a 10 s tolerance, and isExpired
 * compares the end time with the current clock.
 */
package com.renrivo.labs.deviceControlLibrary.Authentication;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.annotations.SerializedName;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceBooking;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.Exception.DeviceException;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.ProgressErrorType;
import com.renrivo.labs.deviceControlLibrary.Util.BaseUtil;
import com.renrivo.labs.deviceControlLibrary.Util.LogUtil;
import com.renrivo.utilities.logger.LogData;

/**
 * Contains booking data.
 * Can save itself in the local storage.
 * Can check local key for validity.
 */
public class DeviceKey extends DeviceBooking {

    private static final String TAG = BaseUtil.createTag(DeviceKey.class);
    private static final String keyPreferenceName = "scooterKey";
    /**
     * Used alone as the entry name, so each save overwrites the previous key.
     */
    private static final String spKeyPrefix = "key_";

    @SerializedName("saved")
    private boolean saved;

    @SerializedName("expired")
    private boolean expired;

    /**
     * Transient, so Gson leaves the context out of the stored JSON.
     */
    private transient Context context;


    public DeviceKey(Context context, DeviceBooking booking) {
        super(booking);
        this.context = context;
        saved = false;
        // Records the expiry at construction time, whereas isExpired always recomputes it from the
        // current clock.
        expired = isExpired();
    }






    /**
     * Save this key in Shared Preference
     */
    public boolean save() {
        String jsonString = toJson();
        SharedPreferences scooterKeySP = context.getSharedPreferences(keyPreferenceName, Context.MODE_PRIVATE);


        SharedPreferences.Editor editor = scooterKeySP.edit();
        editor.putString(getSpKeyName(), jsonString);
        // commit writes synchronously and returns whether the write succeeded.
        saved = editor.commit();
        expired = isExpired();

        LogData logData = new LogData();
        logData.put("key", jsonString);

        if(!saved) {
            LogUtil.w(TAG, "save key failed", logData);
        }

        return saved;
    }



    /**
     * Matches only when both ids are non-null and equal; a null id on either side gives false.
     */
    public boolean fits(DeviceBooking booking) {
        if(booking == null) {
            return false;
        }
        if (id != null && booking.getId() != null && id.equals(booking.getId())) {
            return true;
        }
        return false;
    }



    /**
     * Returns null when nothing is stored, the entry is empty, or parsing it fails.
     */
    static DeviceKey getExisting(Context context) {

        SharedPreferences key = context.getSharedPreferences(keyPreferenceName, Context.MODE_PRIVATE);
        String jsonString = key.getString(getSpKeyName(), null);
        if (jsonString != null && jsonString.length() > 0) {
            DeviceBooking deviceBooking = DeviceBooking.parseString(jsonString);
            if(deviceBooking == null) {
                return null;
            }
            DeviceKey scKey = new DeviceKey(context, deviceBooking);
            // Marked saved because the key was loaded from storage.
            scKey.saved = true;
            return scKey;
        }

        return null;
    }



    public boolean endTimeHasUpdated(DeviceBooking newBooking) {
        // newBooking must be non-null. For example, stored 1000000 ms against new 1009999 ms
        // differs by 9999, giving false, while 1010000 ms gives true.
        return Math.abs(endTimestampMs - newBooking.getEndTimestampMs()) >= 10000; // differences below 10 seconds are ignored
    }



    public boolean isExpired() {
        // Strictly after the end, so a key is still valid at exactly its end timestamp.
        return System.currentTimeMillis() > endTimestampMs;
    }



    static void delete(Context context) throws DeviceException {
        SharedPreferences.Editor editor = context.getSharedPreferences(keyPreferenceName, Context.MODE_PRIVATE).edit();
        // Removes every entry in the preference file, not only the key entry.
        editor.clear();
        if(!editor.commit()) {
            throw new DeviceException(ProgressErrorType.DELETE_KEY_ERROR, "key could not be deleted, editor.commit() was false", null);
        }
    }



    @Override
    public String getLogString() {
        return ("----scooterKey-----\n" + BaseUtil.toPrettyJson(this));
    }



    private static String getSpKeyName() {
        return spKeyPrefix;
    }



}
