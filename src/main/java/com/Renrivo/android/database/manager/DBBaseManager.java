/*
 * Base class for table managers that share the one helper from SQLDatabaseNew.getInstance().
 * Subclasses supply the table creation and upgrade hooks. They call open() to load the writable
 * database into the shared field, then read through getDataset and getCount or write through del
 * and updateColumn. Queries are built as raw SQL text from the table, column, where and order
 * fragments the caller passes. The helpers return null, -1 or false instead of throwing when the
 * database is missing or closed.
 */
package com.Renrivo.android.database.manager;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.Renrivo.android.database.SQLDatabaseNew;
import com.renrivo.utilities.logger.Log;
import com.renrivo.utilities.logger.LogData;

public abstract class DBBaseManager {

    private static final String TAG = DBBaseManager.class.getName();

    protected SQLiteDatabase database;
    protected SQLDatabaseNew dbHelper;

    /**
     * Receives the database to create this manager's table in. The implementations here either use
     * CREATE TABLE IF NOT EXISTS or do nothing, so calling this again leaves existing rows in
     * place.
     */
    public abstract void onCreateTable(SQLiteDatabase db);

    public abstract void onUpgrade(SQLiteDatabase db, int nVersion);

    protected DBBaseManager() {
        dbHelper = SQLDatabaseNew.getInstance();
    }

    /**
     * Any exception from the helper is only printed, and database keeps its previous value, which
     * is null if no open() has ever succeeded.
     */
    protected void open() {
        try {
            database = dbHelper.getWritableDatabase();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes through the helper but keeps the database reference, so getDataset later sees
     * isOpen() false and opens it again.
     */
    protected void close() {
        dbHelper.close();
    }

    /**
     * Returns null until open() has set database at least once. strWhere must carry its own WHERE
     * keyword, since only a leading space is added. Example: ("beacons","*","WHERE
     * _id=3","_id",false,0,1) builds SELECT * FROM beacons WHERE _id=3 ORDER BY _id DESC LIMIT 1
     * offset 0.
     */
    protected synchronized Cursor getDataset(String strTabelle, String strColumns, String strWhere, String strOrderByColumn, boolean bDirectionASC, int nLimitStart, int nLimitCount) {
        Cursor cResult = null;
        if (database != null) {
            if (!database.isOpen()) {
                open();
            }
            if (database.isOpen()) {
                String strLimit = "";
                String strOrderBy = "";
                if (strWhere != null) {
                    strWhere = " " + strWhere;
                } else {
                    strWhere = "";
                }
                if (strOrderByColumn != null) {
                    strOrderBy = " ORDER BY " + strOrderByColumn + (bDirectionASC ? " ASC" : " DESC");
                }
                // A count of zero or less leaves out LIMIT entirely, and the start offset is then
                // ignored.
                if (nLimitCount > 0) {
                    strLimit = " LIMIT " + nLimitCount + " offset " + nLimitStart;
                }
                cResult = database.rawQuery("SELECT " + strColumns + " FROM " + strTabelle + strWhere + strOrderBy + strLimit, null);
            } else {
                Log.e(TAG, "getDataset - Die Datenbank konnte nicht geoeffnet werden!");
            }
        } else {
            Log.e(TAG, "getDataset - Die Datenbank ist nicht initialisiert!");
        }
        return cResult;
    }

    protected synchronized Cursor getDataset(String strTabelle, String strColumns, String strWhere, String strOrderByColumn, boolean bDirectionASC, int nLimitCount) {
        return getDataset(strTabelle, strColumns, strWhere, strOrderByColumn, bDirectionASC, 0, nLimitCount);
    }

    /**
     * Counts every matching row, because a limit of 0 adds no LIMIT clause; -1 means no cursor
     * could be obtained.
     */
    protected synchronized int getCount(String Tabelle, String ColumnNameID, String WhereString) {
        Cursor Cursor = getDataset(Tabelle, ColumnNameID, WhereString, null, false,0);
        int result = -1;
        if (Cursor != null) {
            result = Cursor.getCount();
            Cursor.close();
        }
        return result;
    }

    protected synchronized int getCount(String strTabelle, String strColumns, String strWhere, int nLimitCount) {
        Cursor cursor = getDataset(strTabelle, strColumns, strWhere, null, false, nLimitCount);
        int nCount = -1;
        if (cursor != null) {
            nCount = cursor.getCount();
            cursor.close();
        }
        return nCount;
    }

    // Loescht ein Datensatz aus einer Tabelle
    protected synchronized boolean del(String strTabelle, String strWhereString) {
        Log.v(TAG, "del", new LogData().add("_strTabelle", strTabelle).add("_whereString", strWhereString));
        try {
            // Does not open the database itself, and a null where clause deletes every row. delete
            // returns the number of affected rows, so true also covers a delete that removed
            // nothing.
            if (database != null && database.isOpen() && database.delete(strTabelle, strWhereString, null) != -1) {
                return true;
            }
        } catch (Exception ex) {
            Log.e(TAG, "Fehler beim Loeschen eines Datensatzes! ", new LogData().add("ex", ex));
        }
        return false;
    }

    /**
     * Opens the database on every call. strColumnsAndValues is appended right after SET, so it may
     * also carry a WHERE clause; without one, every row is updated.
     */
    protected boolean updateColumn(String strTabelle, String strColumnsAndValues) {
        Log.v(TAG, "updateColumn", new LogData().add("strTabelle", strTabelle).add("strColumnsAndValues", strColumnsAndValues));
        open();
        if (database != null && database.isOpen()) {
            try {
                database.execSQL("UPDATE " + strTabelle + " SET " + strColumnsAndValues);
                return true;
            } catch (SQLException ex) {
                ex.printStackTrace();
            }
        }
        return false;
    }
}
