/*
 * Holds the current list of known beacons and replaces its whole content on each addBeacons call.
 * addBeacons maps each JSONBeaconModel to column values through prepareDBBeacon and inserts them
 * in one transaction. getBeacons and fillBeaconCursor map rows back to BeaconModel objects, and
 * hasBeacons tells whether any row exists.
 */
package com.Renrivo.android.database.manager;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.Renrivo.android.slitte.data.model.BeaconModel;
import com.Renrivo.android.slitte.json.beacon.JSONBeaconModel;
import com.renrivo.utilities.logger.Log;

import java.util.ArrayList;

public class DBBeaconManager extends DBBaseManager {

    // ---------------------------------------------------------------------------------------------
    // region class
    // ---------------------------------------------------------------------------------------------

    private static DBBeaconManager INSTANCE;
    private static final String TAG = DBBeaconManager.class.getName();

    public static DBBeaconManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new DBBeaconManager();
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

    private static String TABLE = "beacons";
    private static String FIELD_ID = "_id";
    private static String FIELD_UUID = "uuid";
    private static String FIELD_MAJOR = "major";
    private static String FIELD_MINOR = "minor";
    private static String FIELD_SHOWNAME = "showname";
    private static String FIELD_ACTION = "action";
    private static String FIELD_ACTIONPARAMETER = "actionparameter";
    private static String FIELD_PUSHMESSAGE = "pushmessage";
    private static String FIELD_LATITUDE = "latitude";
    private static String FIELD_LONGITUDE = "longitude";
    /**
     * The table declares no unique key, so CONFLICT_REPLACE never finds a conflict, and each model
     * becomes its own row even when ids repeat.
     */
    private static final String CREATE_TABLE =
            "CREATE TABLE IF NOT EXISTS " + TABLE + " (" +
                    FIELD_ID + " integer, " +
                    FIELD_UUID + " text, " +
                    FIELD_MAJOR + " integer, " +
                    FIELD_MINOR + " integer, " +
                    FIELD_SHOWNAME + " text, " +
                    FIELD_ACTION + " integer, " +
                    FIELD_ACTIONPARAMETER + " text, " +
                    FIELD_PUSHMESSAGE + " text, " +
                    FIELD_LATITUDE + " real, " +
                    FIELD_LONGITUDE + " real)";

    // endregion

    // ---------------------------------------------------------------------------------------------
    // region database extends
    // ---------------------------------------------------------------------------------------------

    @Override
    public void onCreateTable(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int nVersion) {

    }

    // endregion

    // ---------------------------------------------------------------------------------------------
    // region database access
    // ---------------------------------------------------------------------------------------------

    public boolean addBeacons(ArrayList<JSONBeaconModel> list) {
        Log.v(TAG, "addBeacons");
        open();
        boolean result = false;
        if (database != null && database.isOpen()) {
            // All rows are deleted before the list is checked, outside the transaction. A null or
            // empty list therefore leaves the table empty and returns false.
            del(TABLE, null);
            if (list != null && list.size() > 0) {
                try {
                    database.beginTransaction();
                    for (JSONBeaconModel model : list) {
                        // insert
                        database.insertWithOnConflict(TABLE, null, prepareDBBeacon(model), SQLiteDatabase.CONFLICT_REPLACE);
                    }
                    result = true;
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // The transaction is marked successful in finally, so rows inserted before an
                    // exception are still committed while the method returns false.
                    database.setTransactionSuccessful();
                    database.endTransaction();
                }
            }
        }
        return result;
    }

    public ArrayList<BeaconModel> getBeacons() {
        Log.v(TAG, "getBeacons");
        // Stays an empty list, never null, when the database cannot be opened or the table is
        // empty.
        ArrayList<BeaconModel> result = new ArrayList<>();
        open();
        if (database != null && database.isOpen()) {
            Cursor cursor = null;
            try {
                // No order and a limit of 0, so every row comes back in the order the database
                // returns it.
                cursor = getDataset(TABLE, "*", null, null, true, 0);
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        BeaconModel Item = fillBeaconCursor(cursor);
                        if (Item != null) {
                            result.add(Item);
                        }
                    } while (cursor.moveToNext());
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

    public boolean hasBeacons() {
        Log.v(TAG, "hasBeacons");
        open();
        // getCount gives -1 when no cursor is available, which also yields false.
        return database != null && database.isOpen() && getCount(TABLE, "*", null) > 0;
    }

    //endregion

    // ---------------------------------------------------------------------------------------------
    // region general methods
    // ---------------------------------------------------------------------------------------------

    private ContentValues prepareDBBeacon(JSONBeaconModel beacon) {
        // Puts each field of the JSON model into its column; fillBeaconCursor reads the same
        // columns back.
        ContentValues result = new ContentValues();
        result.put(FIELD_ID, beacon.getID());
        result.put(FIELD_UUID, beacon.getUUID());
        result.put(FIELD_MAJOR, beacon.getMajor());
        result.put(FIELD_MINOR, beacon.getMinor());
        result.put(FIELD_SHOWNAME, beacon.getShowName());
        result.put(FIELD_ACTION, beacon.getAction());
        result.put(FIELD_ACTIONPARAMETER, beacon.getActionParameter());
        result.put(FIELD_PUSHMESSAGE, beacon.getPushMessage());
        result.put(FIELD_LATITUDE, beacon.getLatitude());
        result.put(FIELD_LONGITUDE, beacon.getLongitude());
        return result;
    }

    private BeaconModel fillBeaconCursor(Cursor cursor) {
        BeaconModel result = null;
        if (cursor != null) {
            // The uuid, major and minor columns go to the constructor and the other columns to
            // setters; the first constructor argument is null.
            result = new BeaconModel(null, cursor.getString(cursor.getColumnIndex(FIELD_UUID)), cursor.getInt(cursor.getColumnIndex(FIELD_MAJOR)), cursor.getInt(cursor.getColumnIndex(FIELD_MINOR)));
            result.setAction(cursor.getInt(cursor.getColumnIndex(FIELD_ACTION)));
            result.setID(cursor.getInt(cursor.getColumnIndex(FIELD_ID)));
            result.setActionParameter(cursor.getString(cursor.getColumnIndex(FIELD_ACTIONPARAMETER)));
            result.setLatitude(cursor.getDouble(cursor.getColumnIndex(FIELD_LATITUDE)));
            result.setLongitude(cursor.getDouble(cursor.getColumnIndex(FIELD_LONGITUDE)));
            result.setPushMessage(cursor.getString(cursor.getColumnIndex(FIELD_PUSHMESSAGE)));
            result.setShowName(cursor.getString(cursor.getColumnIndex(FIELD_SHOWNAME)));
        }
        return result;
    }

    // endregion
}
