package com.Renrivo.android.database

import android.app.Application
import android.database.sqlite.SQLiteDatabase
import org.robolectric.RuntimeEnvironment
import com.Renrivo.android.database.manager.DBBeaconHistoryManager
import com.Renrivo.android.database.manager.DBBeaconManager
import com.Renrivo.android.database.manager.DBTapp2UacGroupsManager
import com.Renrivo.android.slitte.json.beacon.JSONBeaconModel
import com.Renrivo.android.slitte.utils.Preferences
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SQLDatabaseNewTest {

	private val app = RuntimeEnvironment.getApplication()

	@Test
	fun databaseOfVersion40IsUpgradedKeepingItsData() {
		// an installed app's database from before the beacon and uac group tables
		SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath(SQLDatabaseNew.DATABASE_NAME).apply { parentFile!!.mkdirs() }, null).use { old ->
			old.execSQL("create table albums (_id long, name text, timestamp long)")
			old.execSQL("insert into albums values (7, 'Summer', 1)")
			// Version 40 makes opening run the upgrade from 40 to DATABASE_VERSION.
			old.version = 40
		}
		// This is set before the upgrade, which must clear it.
		Preferences.setPreference(app, "PREF_SAVED_TAPPS", "[1,2]")
		// The cleared singletons reopen the file written above, instead of keeping a handle from
		// earlier.
		SQLDatabaseNew.getInstance().clearInstance()
		DBBeaconManager.getInstance().clearInstance()
		DBBeaconHistoryManager.getInstance().clearInstance()
		DBTapp2UacGroupsManager.getInstance().clearInstance()

		// These writes go into tables that did not exist at version 40, so they only work after
		// the upgrade.
		DBTapp2UacGroupsManager.getInstance().insert(5, 1)
		DBBeaconManager.getInstance().addBeacons(arrayListOf(JSONBeaconModel(JSONObject(
			"""{"ID":3,"UUID":"f7826da6-4fa2-4e98-8024-bc5b71e0893e","Major":10,"Minor":20,"ShowName":"Entrance","Action":1,"PushMessage":"Welcome"}"""))))

		val db = SQLDatabaseNew.getInstance().readableDatabase
		assertEquals(SQLDatabaseNew.DATABASE_VERSION, db.version)
		// Tables from before the upgrade keep their rows.
		db.rawQuery("select name from albums where _id = 7", null).use { assertEquals(true, it.moveToFirst()); assertEquals("Summer", it.getString(0)) }
		assertEquals(listOf(1), DBTapp2UacGroupsManager.getInstance().getUACIDs(5))
		val beacon = DBBeaconManager.getInstance().getBeacons().single()
		// The UUID is stored in the case it was given.
		assertEquals("f7826da6-4fa2-4e98-8024-bc5b71e0893e", beacon.uuid)
		assertEquals(10, beacon.major)
		assertEquals("Welcome", beacon.pushMessage)
		// the saved tapps are loaded anew after an upgrade
		assertEquals("none", Preferences.getPreference(app, "PREF_SAVED_TAPPS", "none"))
	}
}
