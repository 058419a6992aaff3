/*
 * Holds the app's one SQLite helper for the "Slitte.db" file and hands table creation and upgrades
 * to the table managers. getInstance builds it lazily from the application context, and
 * clearInstance drops it so the next call builds a new one. On a fresh database every manager
 * creates its tables; on upgrade, the schema steps depend on the old version number.
 */
package com.Renrivo.android.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.Renrivo.android.database.manager.DBAlbumsManager;
import com.Renrivo.android.database.manager.DBBeaconHistoryManager;
import com.Renrivo.android.database.manager.DBBeaconManager;
import com.Renrivo.android.database.manager.DBNewsManager;
import com.Renrivo.android.database.manager.DBTapp2UacGroupsManager;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.utils.Preferences;
import com.renrivo.utilities.logger.Log;
import com.renrivo.utilities.logger.LogData;

public class SQLDatabaseNew extends SQLiteOpenHelper {

	public static final String TAG = SQLDatabaseNew.class.getName();

	public static final String DATABASE_NAME = "Slitte.db";
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade on existing databases, passing
	 * their stored version as oldVersion.
	 */
	public static final int DATABASE_VERSION = 52;
	
	private static SQLDatabaseNew INSTANCE;
	
	private SQLDatabaseNew(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	
	/**
	 * Synchronized so that concurrent first calls cannot build two helpers for the same file.
	 */
	public static synchronized SQLDatabaseNew getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new SQLDatabaseNew(SlitteApp.Companion.getAppContext());
		}
		
		return INSTANCE;
	}
	
	public synchronized void clearInstance() {
		INSTANCE = null;
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		Log.v(TAG, "onCreate");
		
		DBAlbumsManager.getInstance().onCreateTable(database);
		DBNewsManager.getInstance().onCreateTable(database);
		DBBeaconHistoryManager.getInstance().onCreateTable(database);
		DBBeaconManager.getInstance().onCreateTable(database);
		DBTapp2UacGroupsManager.getInstance().onCreateTable(database);
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		Log.v(TAG, "onUpgrade", new LogData().add("oldVersion", oldVersion).add("newVersion", newVersion));

        // The checks run independently, so an old version of 40 runs both branches, while 41 runs
        // only the first.
        if (oldVersion < 42) {
            DBTapp2UacGroupsManager.getInstance().onUpgrade(database, oldVersion);
		}

		if (oldVersion < 41) {
			DBBeaconHistoryManager.getInstance().onCreateTable(database);
			DBBeaconManager.getInstance().onCreateTable(database);
		}

        // Runs on every upgrade, whatever the versions, and clears the saved tapps preference by
        // setting it to null.
        Preferences.setPreference(SlitteApp.Companion.getAppContext(), "PREF_SAVED_TAPPS", null);
    }
}
