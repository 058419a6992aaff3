/*
 * Keeps a link table between tapp ids and group ids and answers lookups in both directions. insert
 * adds one pair, getUACIDs lists the group ids for one tapp, getTappIDs lists the tapp ids for any
 * of several groups, and deleteAll empties the table. Each method works through the shared
 * database handle from the base manager, and both lookups return an empty list rather than null on
 * no match or failure.
 */
package com.Renrivo.android.database.manager;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.renrivo.utilities.logger.Log;
import com.renrivo.utilities.logger.LogData;

import java.util.ArrayList;

public class DBTapp2UacGroupsManager extends DBBaseManager {
	private static DBTapp2UacGroupsManager	INSTANCE;
	public static final String				TAG					= DBTapp2UacGroupsManager.class.getName();
	public static final String				TAB2UAC_TABLE		= "tapp2uacgroups";
	private final static String				FIELD_TAPP_ID		= "tappid";
	private final static String				FIELD_UAC_GROUP_ID	= "uacgroupid";

	private static final String				CREATE_TABLE		= "CREATE TABLE IF NOT EXISTS " + TAB2UAC_TABLE
																		+ " (" + FIELD_TAPP_ID + " integer, "
																		+ FIELD_UAC_GROUP_ID + " integer)";

	public static DBTapp2UacGroupsManager getInstance() {
		if (INSTANCE == null)
			INSTANCE = new DBTapp2UacGroupsManager();
		return INSTANCE;
	}

	public void clearInstance() {
		INSTANCE = null;
	}

	@Override
	public void onCreateTable(SQLiteDatabase database) {
		database.execSQL(CREATE_TABLE);
		// The unique index over the pair, together with CONFLICT_REPLACE in insert, keeps each
		// tapp and group pair to a single row.
		database.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS tapp2uacgroups_INDEX ON " + TAB2UAC_TABLE + "("
				+ FIELD_TAPP_ID + "," + FIELD_UAC_GROUP_ID + ")");
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion) {
		// An upgrade only creates what is missing; existing rows are kept.
		onCreateTable(database);
	}

	public void insert(int iTappID, int iUacID) {
		Log.v(TAG, "insert", new LogData().add("tappId", iTappID).add("uacgroupid", iUacID));
		open();
		if ((database != null) && (database.isOpen())) {
			try {

				ContentValues data = new ContentValues();
				data.put(FIELD_TAPP_ID, iTappID);
				data.put(FIELD_UAC_GROUP_ID, iUacID);
				// Re-inserting an existing pair replaces it, so repeated calls leave one row;
				// errors are printed and not reported to the caller.
				database.insertWithOnConflict(TAB2UAC_TABLE, null, data, SQLiteDatabase.CONFLICT_REPLACE);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public ArrayList<Integer> getUACIDs(int iTappID) {
		Log.v(TAG, "getUACIDs", new LogData().add("tappId", iTappID));
		ArrayList<Integer> alUACs = new ArrayList<Integer>();
		open();
		Cursor C = null;
		try {
			int iIndex = -1;
			C = getDataset(TAB2UAC_TABLE, "*", "WHERE " + FIELD_TAPP_ID + "=" + iTappID, null, true, 0);
			if (C != null && C.moveToFirst()) {
				do {
					iIndex = C.getColumnIndex(FIELD_UAC_GROUP_ID);
					if (iIndex != -1)
						alUACs.add(C.getInt(iIndex));
				} while (C.moveToNext());
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (C != null)
				C.close();
		}
		return alUACs;
	}

	public ArrayList<Integer> getTappIDs(ArrayList<Integer> alUACIDs) {

		Log.v(TAG, "getTappIDs", new LogData().add("uacIDs", alUACIDs));
		ArrayList<Integer> alTappIDs = new ArrayList<Integer>();
		open();
		Cursor C = null;
		try {
			if ((alUACIDs != null) && (alUACIDs.size() > 0)) {
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < alUACIDs.size(); i++) {
					// Builds one OR term per group; for example [4, 7] gives uacgroupid==4 OR
					// uacgroupid==7. A null or empty list runs no query and yields an empty
					// result.
					sb.append((i > 0) ? " OR " : "").append(FIELD_UAC_GROUP_ID).append("==")
							.append(String.valueOf(alUACIDs.get(i)));
				}

				C = getDataset(TAB2UAC_TABLE, "*", "WHERE " + sb.toString(), null, true, 0);

			}
			if (C != null && C.moveToFirst()) {
				do {
					int iTappIdIndex = C.getColumnIndex(FIELD_TAPP_ID);
					if (iTappIdIndex != -1) {
						alTappIDs.add(C.getInt(iTappIdIndex));
					}
				} while (C.moveToNext());
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (C != null)
				C.close();
		}
		return alTappIDs;
	}

	public void deleteAll() {
		// Passes a null where clause, so the base del gets no row filter.
		del(TAB2UAC_TABLE, null);
	}

}
