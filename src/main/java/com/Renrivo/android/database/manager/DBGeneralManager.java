/*
 * Owns no table and acts on the shared database as a whole. deleteTable drops one named table,
 * then calls the news and albums managers' onCreateTable. deleteDatabase closes the helper and
 * removes the database file. Both also change the PREFERENCES_FIRST_TICKER_LOAD preference.
 */
package com.Renrivo.android.database.manager;

import android.database.sqlite.SQLiteDatabase;

import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.utils.Preferences;
import com.renrivo.utilities.logger.Log;
import com.renrivo.utilities.logger.LogData;

public class DBGeneralManager extends DBBaseManager {

    // ---------------------------------------------------------------------------------------------
    // region class
    // ---------------------------------------------------------------------------------------------

    private static DBGeneralManager INSTANCE;
    private static final String TAG = DBGeneralManager.class.getName();

    public static DBGeneralManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new DBGeneralManager();
        }
        return INSTANCE;
    }

    public void clearInstance() {
        INSTANCE = null;
    }

    // endregion

    // ---------------------------------------------------------------------------------------------
    // region database extends
    // ---------------------------------------------------------------------------------------------

    @Override
    public void onCreateTable(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int nVersion) {

    }

    // endregion

    // ---------------------------------------------------------------------------------------------
    // region database access
    // ---------------------------------------------------------------------------------------------

    /**
     * Löscht eine Tabelle
     */
    public void deleteTable(String TableName) {
        if (TableName == null) {
            return;
        }
        try {
            // Dropping the news table sets that preference to true before the drop.
            if (TableName.equals("news")) {
                Preferences.setPreference(SlitteApp.Companion.getAppContext(), "PREFERENCES_FIRST_TICKER_LOAD", true);
            }
            super.open();
            database.execSQL("DROP TABLE IF EXISTS " + TableName);
            // Only the news and albums managers create their tables here; any other dropped table
            // stays absent until its own manager creates it again.
            DBNewsManager.getInstance().onCreateTable(database);
            DBAlbumsManager.getInstance().onCreateTable(database);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Cannot drop Table");
        }
    }

    public void deleteDatabase() {
        Log.v(TAG, "deleteDatabase");
        boolean bResult;
        try {
            // The helper is closed before the file is deleted, and the preference is removed so
            // its earlier value does not remain.
            close();
            Preferences.removePreference(SlitteApp.Companion.getAppContext(), "PREFERENCES_FIRST_TICKER_LOAD");
            // deleteDatabase returns false if the file could not be removed; the result is only
            // logged.
            bResult = SlitteApp.Companion.getAppContext().deleteDatabase("Slitte.db");
            Log.v(TAG, "Database deleted Result: ", new LogData().add("result", bResult));
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.e(TAG, "Database deleted Result: ", new LogData().add("ex", ex));
        }
    }

    // endregion
}
