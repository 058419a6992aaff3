/*
 * Keeps a history of sighted beacons in a table with no primary key, where id and timestamp
 * together identify a row. addBeacon finds the newest row for the id. It then either moves that
 * row's timestamp forward within the same day or inserts a new row, removing the oldest entry once
 * the table holds more than 365 rows. getBeacons reads rows back in id and time order, and
 * fillBeaconCursor turns each row into a BeaconModel.
 */
package com.Renrivo.android.database.manager;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.Renrivo.android.slitte.data.model.BeaconModel;
import com.Renrivo.android.slitte.manager.TimeManager;
import com.renrivo.utilities.logger.Log;
import com.renrivo.utilities.logger.LogData;

import java.util.ArrayList;
import java.util.Calendar;

public class DBBeaconHistoryManager extends DBBaseManager {

    // ---------------------------------------------------------------------------------------------
    // region class
    // ---------------------------------------------------------------------------------------------

    private static DBBeaconHistoryManager INSTANCE;
    private static final String TAG = DBBeaconHistoryManager.class.getName();

    /**
     * Creates the shared instance on first use; clearInstance drops it, so the next call builds a
     * new manager.
     */
    public static DBBeaconHistoryManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new DBBeaconHistoryManager();
        }
        return INSTANCE;
    }

    public void clearInstance() {
        INSTANCE = null;
    }

    // endregion

    // ---------------------------------------------------------------------------------------------
    // region table settings
    // ---------------------------------------------------------------------------------------------

    private static final String TABLE = "beaconhistory2";
    private static final String FIELD_ID = "dbid";
    private static final String FIELD_TIMESTAMP = "timestamp";
    private static final String FIELD_MAJOR = "major";
    private static final String FIELD_MINOR = "minor";
    private static final String FIELD_MAJORV2 = "majorv2";
    private static final String FIELD_MINORV2 = "minorv2";
    private static final String FIELD_UUID = "uuid";
    private static final String FIELD_SUBNUMBER = "subnumber";
    /**
     * The major and minor columns hold getTobitMajor/getTobitMinor, while the v2 columns hold
     * getMajor/getMinor. No column is unique, so many rows may share one dbid.
     */
    private static final String CREATE_TABLE =
            "CREATE TABLE IF NOT EXISTS " + TABLE + " (" +
                    FIELD_ID + " integer, " +
                    FIELD_UUID + " text, " +
                    FIELD_MAJOR + " integer, " +
                    FIELD_MINOR + " integer, " +
                    FIELD_MAJORV2 + " integer, " +
                    FIELD_MINORV2 + " integer, " +
                    FIELD_SUBNUMBER + " integer, " +
                    FIELD_TIMESTAMP + " long)";

    // endregion

    // ---------------------------------------------------------------------------------------------
    // region database extends
    // ---------------------------------------------------------------------------------------------

    @Override
    public void onCreateTable(SQLiteDatabase db) {
        Log.v(TAG, "onCreateTable");
        db.execSQL(CREATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int nVersion) {

    }

    // endregion

    // ---------------------------------------------------------------------------------------------
    // region database access
    // ---------------------------------------------------------------------------------------------

    public synchronized BeaconModel addBeacon(BeaconModel beacon) {
        // Returns the newest stored row for this beacon as it was before the write. It returns
        // null when no row existed or when the database or the beacon was unavailable. The count
        // and lookup happen before any write, so later steps compare against the old state.
        Log.v(TAG, "addBeacon");
        BeaconModel CurrentBeacon = null;
        open();
        if (database != null && database.isOpen() && beacon != null) {
            int nCount = getCount();
            CurrentBeacon = getBeacon(beacon.getID());
            long nTime = TimeManager.getInstance().getUTCTime();
            ContentValues values = new ContentValues();
            values.put(FIELD_ID, beacon.getID());
            values.put(FIELD_TIMESTAMP, nTime);
            values.put(FIELD_MAJOR, beacon.getTobitMajor());
            values.put(FIELD_MINOR, beacon.getTobitMinor());
            values.put(FIELD_MAJORV2, beacon.getMajor());
            values.put(FIELD_MINORV2, beacon.getMinor());
            values.put(FIELD_UUID, beacon.getUUID());
            values.put(FIELD_SUBNUMBER, beacon.getSubNumber());
            boolean bUpdate = true;
            if (CurrentBeacon != null) {
                Calendar now = Calendar.getInstance();
                Calendar last = Calendar.getInstance();
                last.clear();
                // Stored timestamps are multiplied by 1000 here, so they are treated as seconds;
                // the new value comes from TimeManager's getUTCTime().
                last.setTimeInMillis(CurrentBeacon.getLastFound() * 1000L);
                // The last sighting is moved back six hours, then only its day of year is compared
                // with now; years are not compared. Last seen 23:00 on the 5th becomes 17:00 on
                // the 5th, so a sighting at 23:30 that day updates the row. Last seen 03:00 on the
                // 6th becomes 21:00 on the 5th, so a sighting at 04:00 on the 6th inserts a new
                // row.
                last.add(Calendar.HOUR_OF_DAY, -6);
                if (now.get(Calendar.DAY_OF_YEAR) != last.get(Calendar.DAY_OF_YEAR)) {
                    bUpdate = false;
                }
            } else {
                bUpdate = false;
            }
            long lResult = 0;
            if (bUpdate) {
                // check and update
                lResult = database.updateWithOnConflict(TABLE, values, FIELD_ID + "=" + beacon.getID() + " and " + FIELD_TIMESTAMP +"=" + CurrentBeacon.getLastFound(), null, SQLiteDatabase.CONFLICT_REPLACE);
                if (lResult < 0) {
                    Log.w(TAG, "BEACON not updated", new LogData().add("beacon_name", beacon.getShowName()));
                } else {
                    Log.v(TAG, "BEACON updated", new LogData().add("beacon_name", beacon.getShowName()));
                }
            } else {
                // insert
                lResult = database.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
                if (lResult < 0) {
                    Log.w(TAG, "BEACON not inserted", new LogData().add("beacon_name", beacon.getShowName()));
                } else {
                    Log.v(TAG, "BEACON inserted", new LogData().add("beacon_name", beacon.getShowName()));
                    // nCount was taken before the insert. With 366 rows before, the table reaches
                    // 367 and one oldest row is removed; only one row is deleted per insert.
                    if (nCount > 365) {
                        deleteOldBeacon();
                    }
                }
            }
        }
        return CurrentBeacon;
    }

    private BeaconModel getBeacon(int nID) {
        BeaconModel result = null;
        Cursor cursor = null;
        try {
            // With the WHERE on one id, ORDER BY dbid,timestamp DESC orders by timestamp
            // descending, so LIMIT 1 yields the newest row.
            cursor = getDataset(TABLE, "*", "WHERE " + FIELD_ID + "=" + nID, FIELD_ID + "," + FIELD_TIMESTAMP, false, 1);
            if (cursor != null && cursor.moveToFirst()) {
                result = fillBeaconCursor(cursor);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Gives -1 when no cursor could be built, and addBeacon then skips trimming because -1 is not
     * above 365.
     */
    private int getCount() {
        return getCount(TABLE, "*", null);
    }

    private void deleteOldBeacon() {
        Cursor cursor = null;
        try {
            // Ascending timestamp with LIMIT 1 yields the oldest row in the whole table; its id
            // and timestamp together select it for deletion.
            cursor = getDataset(TABLE, "*", null, FIELD_TIMESTAMP, true, 1);
            if (cursor != null && cursor.moveToFirst()) {
                int nID = cursor.getInt(cursor.getColumnIndex(FIELD_ID));
                long nTimestamp = cursor.getLong(cursor.getColumnIndex(FIELD_TIMESTAMP));
                del(TABLE, FIELD_ID + "=" + nID + " and " + FIELD_TIMESTAMP +"=" + nTimestamp);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * An id of -1 or less returns all rows, ordered by id, then timestamp ascending. The result is
     * null when the database or cursor is unavailable, and an empty list when nothing matches.
     */
    public ArrayList<BeaconModel> getBeacons(int nID) {
        ArrayList<BeaconModel> result = null;
        open();
        if (database != null && database.isOpen()) {
            Cursor cursor = null;
            BeaconModel Item;
            try {
                if (nID > -1) {
                    cursor = getDataset(TABLE, "*", "WHERE " + FIELD_ID + "=" + nID, FIELD_ID + "," + FIELD_TIMESTAMP, true, 0);
                } else {
                    cursor = getDataset(TABLE, "*", null, FIELD_ID + "," + FIELD_TIMESTAMP, true, 0);
                }
                if (cursor != null) {
                    result = new ArrayList<>();
                    if (cursor.moveToFirst()) {
                        do {
                            Item = fillBeaconCursor(cursor);
                            if (Item != null) {
                                result.add(Item);
                            }
                        } while (cursor.moveToNext());
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return result;
    }

    private BeaconModel fillBeaconCursor(Cursor cursor) {
        BeaconModel result = null;
        if (cursor != null) {
            // The v2 columns feed the constructor and the plain major and minor columns go to
            // setTobitMajor and setTobitMinor, mirroring how addBeacon wrote them.
            result = new BeaconModel(null, cursor.getString(cursor.getColumnIndex(FIELD_UUID)), cursor.getInt(cursor.getColumnIndex(FIELD_MAJORV2)), cursor.getInt(cursor.getColumnIndex(FIELD_MINORV2)));
            result.setID(cursor.getInt(cursor.getColumnIndex(FIELD_ID)));
            result.setLastFound(cursor.getLong(cursor.getColumnIndex(FIELD_TIMESTAMP)));
            result.setTobitMajor(cursor.getInt(cursor.getColumnIndex(FIELD_MAJOR)));
            result.setTobitMinor(cursor.getInt(cursor.getColumnIndex(FIELD_MINOR)));
        }
        return result;
    }

    // endregion

}
