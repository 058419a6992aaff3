/*
 * Stores albums and their images in two SQLite tables and reads them back as Album and AlbumImage
 * objects. addAlbum takes a server JSON album, applies its image list row by row, and then upserts
 * the album. The read methods either query the albums table alone or join it with the images table
 * to add an image count and a thumbnail. Every album row passes through fillAlbumWithCursor. The
 * database connection, open, del and getDataset come from DBBaseManager and are shared by all
 * methods.
 */
package com.Renrivo.android.database.manager;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.Renrivo.android.slitte.data.model.Album;
import com.Renrivo.android.slitte.data.model.AlbumImage;
import com.renrivo.utilities.logger.Log;
import com.renrivo.utilities.logger.LogData;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DBAlbumsManager extends DBBaseManager {

    public static final String TAG = DBAlbumsManager.class.getName();

    public static final String ALBUM_TABLE = "albums";
    public static final String ALBUMIMAGE_TABLE = "albumimages";

    /**
     * The columns have no primary key; the unique index on _id created in onCreateTable is what
     * lets CONFLICT_REPLACE inserts overwrite an existing row.
     */
    private static final String CREATE_TABLE_ALBUM = "CREATE TABLE IF NOT EXISTS " + ALBUM_TABLE + " (_id long, name text, timestamp long, createdtimestamp long, updatedtime long, description text, coverphotoid text)";
    private static final String CREATE_TABLE_ALBUM_IMAGES = "CREATE TABLE IF NOT EXISTS " + ALBUMIMAGE_TABLE + " (_id long, name text, albumid long, timestamp long, position integer, source text, width integer, height integer, thumbnail text)";

    private static DBAlbumsManager INSTANCE;

    @Override
    public void onCreateTable(SQLiteDatabase database) {
        Log.v(TAG, "onCreateTable");

        // Albums
        database.execSQL(CREATE_TABLE_ALBUM);
        // Without this unique index, repeated addAlbum calls for the same AlbumID would add
        // duplicate rows instead of replacing the old one.
        database.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS " + ALBUM_TABLE + "_INDEX ON " + ALBUM_TABLE + "(_id)");

        // Album-Images
        database.execSQL(CREATE_TABLE_ALBUM_IMAGES);
        database.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS " + ALBUMIMAGE_TABLE + "_INDEX ON " + ALBUMIMAGE_TABLE + "(_id)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion) {
        Log.v(TAG, "onCreateTable", new LogData().add("oldVersion", oldVersion));

        // Albums
        database.execSQL("DROP TABLE IF EXISTS " + ALBUM_TABLE);

        // Album-Images
        database.execSQL("DROP TABLE IF EXISTS " + ALBUMIMAGE_TABLE);

        // Both tables are dropped before this call, so an upgrade loses all stored albums and
        // images until they are added again.
        onCreateTable(database);
    }

    /**
     * Created lazily on the first call and then reused until clearInstance resets it.
     */
    public static DBAlbumsManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new DBAlbumsManager();
        }

        return INSTANCE;
    }

    public void clearInstance() {
        INSTANCE = null;
    }

    @Override
    public void close() {
        super.close();
    }

    /**
     * Applies the image changes first and writes the album row last. It returns true only if the
     * album insert succeeds. A JSONException, for example an image without AlbumImageID, stops the
     * loop and returns false. Images already written by then stay in the table, and the album row
     * is not written.
     */
    public boolean addAlbum(JSONObject jItem, boolean fAlbumControl) {
        ContentValues contentValues = new ContentValues();

        try {
            contentValues.put("description", jItem.optString("Description"));
            // A missing AlbumID becomes 0, and the images below are linked to album 0.
            long albumId = jItem.has("AlbumID") ? jItem.getLong("AlbumID") : 0;

            contentValues.put("_id", albumId);
            contentValues.put("name", jItem.has("Name") ? jItem.getString("Name") : null);
            contentValues.put("timestamp", jItem.has("TimeStamp") ? jItem.getLong("TimeStamp") : 0);
            contentValues.put("createdtimestamp", jItem.has("CreatedTimestamp") ? jItem.getLong("CreatedTimestamp") : 0);
            contentValues.put("coverphotoid", jItem.has("CoverPhotoID") ? jItem.getString("CoverPhotoID") : null);
            // optLong and optString return 0 and an empty string when the key is missing, so these
            // two columns are never null.
            contentValues.put("updatedtime", jItem.optLong("UpdatedTimestamp"));

            if (jItem.has("Images")) {
                JSONArray jImages = jItem.getJSONArray("Images");

                if (jImages != null) {
                    for (int i = 0; i < jImages.length(); i++) {
                        JSONObject jImage = jImages.getJSONObject(i);
                        long imageId = jImage.getLong("AlbumImageID");

                        // When fAlbumControl is false, the Source and Thumbnail URLs of every
                        // listed image, whether deleted or kept, are passed to
                        // AlbumImage.deleteImages before the row is updated.
                        if (!fAlbumControl) {
                            // Bilder löschen
                            String sUrlSource = jImage.has("Source") ? jImage.getString("Source") : null;
                            String sUrlThumbnail = jImage.has("Thumbnail") ? jImage.getString("Thumbnail") : null;

                            AlbumImage.deleteImages(sUrlSource, sUrlThumbnail);
                        }

                        // Albumimages aktualisieren
                        if (jImage.has("Deleted") && jImage.getInt("Deleted") > 0) {
                            del(ALBUMIMAGE_TABLE, "_id=" + imageId);
                        } else {
                            addAlbumImage(jImage, albumId);
                        }
                    }
                }
            }

            open();

            // CONFLICT_REPLACE replaces the whole row that has the same _id, so any field missing
            // from the JSON overwrites the stored value with null or 0.
            if (database != null && database.isOpen() && (database.insertWithOnConflict(ALBUM_TABLE, null, contentValues, SQLiteDatabase.CONFLICT_REPLACE) != -1)) {
                return true;
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        Log.e(TAG, "addAlbum - Fehler beim Hinzufuegen des Albums!");

        return false;
    }

    /**
     * Missing fields get null for text and 0 for numbers. Because the row is replaced, a later
     * call that omits Position resets the image's position to 0.
     */
    public boolean addAlbumImage(JSONObject jItem, long albumId) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("albumid", albumId);

        try {
            contentValues.put("_id", jItem.has("AlbumImageID") ? jItem.getLong("AlbumImageID") : 0);
            contentValues.put("name", jItem.has("Name") ? jItem.getString("Name") : null);
            contentValues.put("timestamp", jItem.has("TimeStamp") ? jItem.getLong("TimeStamp") : 0);
            contentValues.put("position", jItem.has("Position") ? jItem.getInt("Position") : 0);
            contentValues.put("source", jItem.has("Source") ? jItem.getString("Source") : null);
            contentValues.put("width", jItem.has("Width") ? jItem.getInt("Width") : 0);
            contentValues.put("height", jItem.has("Height") ? jItem.getInt("Height") : 0);
            contentValues.put("thumbnail", jItem.has("Thumbnail") ? jItem.getString("Thumbnail") : null);

            open();

            if (database != null && database.isOpen() && (database.insertWithOnConflict(ALBUMIMAGE_TABLE, null, contentValues, SQLiteDatabase.CONFLICT_REPLACE) != -1)) {
                return true;
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        Log.e(TAG, "addAlbumImage - Fehler beim Hinzufuegen des Album-Images!");

        return false;
    }

    /**
     * Holt das Album die mit der Id übereinstimmt
     *
     * @param lId - Id des Albums
     * @return - Album
     */
    public Album getAlbum(long lId) {
        Log.v(TAG, "getAlbum", new LogData().add("lId", lId));

        open();

        Cursor cursor = null;

        try {
            String sWhere = "WHERE _id=" + lId;

            // Reads only the albums table, so the Album has no image count or thumbnail.
            cursor = getDataset(ALBUM_TABLE, "*", sWhere, null, false, 1);

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    return fillAlbumWithCursor(cursor);
                }

                // A working query with no match returns null at once. The error log below is
                // reached only if getDataset gave no cursor or an exception was thrown.
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        Log.e(TAG, "getAlbumById - Fehler beim Abrufen des Albums!");

        return null;
    }

    /**
     * Holt das erste Album, dessen Name strName enthaelt
     *
     * @return - Album
     */
    public Album getAlbum(String strName) {
        Log.v(TAG, "getAlbum", new LogData().add("strName", strName));

        open();

        Cursor cursor = null;

        try {
            // Hochkommas maskieren, damit der Name das SQL nicht aufbrechen kann
            String sEscapedName = strName != null ? strName.replace("'", "''") : null;
            // The name is matched as a substring, so "Sommer" also finds "Sommerfest 2". With
            // limit 1 only the first matching row is returned.
            String sWhere = "WHERE name LIKE '%" + sEscapedName + "%'";

            cursor = getDataset(ALBUM_TABLE, "*", sWhere, null, false, 1);

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    return fillAlbumWithCursor(cursor);
                }

                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        Log.e(TAG, "getAlbumByName - Fehler beim Abrufen des Albums!");

        return null;
    }

    /**
     * Holt die Alben ab iOffset, hoechstens iLimit Stueck
     *
     * @param iOffset - Offset
     * @param iLimit  - Maximale Anzahl der zurueckzugebenden Alben
     * @return - Liste aller Alben
     */
    public ArrayList<Album> getAlbums(int iOffset, int iLimit) {
        Log.v(TAG, "getAlbums", new LogData().add("offset", iOffset).add("limit", iLimit));

        ArrayList<Album> aResult = new ArrayList<>();

        open();

        Cursor cursor = null;

        try {
            // bilderanzahl
            String sQuery = ALBUM_TABLE + " a LEFT JOIN " + ALBUMIMAGE_TABLE + " i ON i.albumid = a._id";
            // SQLite takes the bare column i.thumbnail from the row that gives MIN(i._id), so each
            // album's thumbnail is the one of its lowest-numbered image.
            String sSelect = "a.*, i.thumbnail, COUNT(i._id) AS imagecount, MIN(i._id)";
            // The GROUP BY goes through the where argument of getDataset, which folds the joined
            // rows into one row per album.
            String sWhere = "GROUP BY a._id";

            cursor = getDataset(sQuery, sSelect, sWhere, "createdtimestamp", false, iOffset, iLimit);

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        aResult.add(fillAlbumWithCursor(cursor));

                    } while (cursor.moveToNext());
                }

                // A working query with no rows returns the empty list. A failure also returns the
                // list, possibly with part of the rows, so callers cannot tell the two apart.
                return aResult;
            }
        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        Log.e(TAG, "getAlbumsByLimit - Fehler beim Abrufen der Albums!");

        return aResult;
    }

    public ArrayList<Album> getAlbums() {
        // Passes offset 0 and limit 0 to getDataset.
        return getAlbums(0, 0);
    }

    public HashMap<Long, Album> getAlbumsAsHashMap(int iOffset, int iLimit) {
        Log.v(TAG, "getAlbumsAsHashMap", new LogData().add("offset", iOffset).add("iLimit", iLimit));

        HashMap<Long, Album> aResult = new HashMap<>();

        open();

        Cursor cursor = null;

        try {
            // bilderanzahl
            String sQuery = ALBUM_TABLE + " a LEFT JOIN " + ALBUMIMAGE_TABLE + " i ON i.albumid = a._id";
            String sSelect = "a.*, i.thumbnail, COUNT(i._id) AS imagecount, MIN(i._id)";
            String sWhere = "GROUP BY a._id";

            cursor = getDataset(sQuery, sSelect, sWhere, "createdtimestamp", false, iOffset, iLimit);

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        Album album = fillAlbumWithCursor(cursor);

                        // Keyed by album id. The unique index on _id and the GROUP BY give at most
                        // one entry per album.
                        aResult.put(album.getId(), album);

                    } while (cursor.moveToNext());
                }

                return aResult;
            }
        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        Log.e(TAG, "getAlbumsAsHashMap - Fehler beim Abrufen der Albums!");

        return aResult;
    }

    /**
     * Holt das Album-Image welches mit der Id übereinstimmt
     *
     * @param lId - id des Album-Images oder -1 (ohne Filter, erstes Album-Image)
     * @return - Album-Image
     */
    public AlbumImage getAlbumImage(long lId) {
        Log.v(TAG, "getAlbumImage", new LogData().add("lId", lId));

        Cursor cursor = null;

        try {
            String sWhere = null;

            // With -1 no filter is added, and the first row the query returns is used.
            if (lId != -1) {
                sWhere = "WHERE _id=" + lId;
            }

            cursor = getDataset(ALBUMIMAGE_TABLE, "*", sWhere, null, false, 1);

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    return new AlbumImage(cursor);
                }

                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        Log.e(TAG, "getAlbumImageById - Fehler beim Abrufen des AlbumImages!");

        return null;
    }

    /**
     * Holt alle Album-Image welches mit der AlbumID übereinstimmt
     *
     * @param lAlbumId - id des Albums
     * @return - Liste von Album-Images
     */
    public ArrayList<AlbumImage> getAlbumImages(long lAlbumId) {
        Log.v(TAG, "getAlbumImages", new LogData().add("lAlbumId", lAlbumId));

        open();

        Cursor cursor = null;

        try {
            String sWhere = "WHERE albumid=" + lAlbumId;

            // Images are sorted by their position column. Unlike the single-album getters, this
            // returns an empty list when the album has no images, and null only when the query
            // fails.
            cursor = getDataset(ALBUMIMAGE_TABLE, "*", sWhere, "position", true, 0);

            if (cursor != null) {
                ArrayList<AlbumImage> aResult = new ArrayList<>();

                if (cursor.moveToFirst()) {
                    do {
                        aResult.add(new AlbumImage(cursor));

                    } while (cursor.moveToNext());
                }

                return aResult;
            }
        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        Log.e(TAG, "getAlbumImagesByAlbumId - Fehler beim Abrufen der AlbumImages!");

        return null;
    }

    public void deleteAlbum(long lAlbumId) {
        Log.v(TAG, "deleteAlbum", new LogData().add("albumID", lAlbumId));

        // Removes only the album row. The album's image rows are removed separately by
        // deleteImages.
        del(ALBUM_TABLE, "_id=" + lAlbumId);
    }

    public void deleteImages(long lAlbumId) {
        Log.v(TAG, "deleteImages", new LogData().add("albumID", lAlbumId));

        del(ALBUMIMAGE_TABLE, "albumid=" + lAlbumId);
    }

    /**
     * Each column is set only if the cursor has it, so the same method serves plain album rows and
     * the joined rows that add imagecount and thumbnail. Album fields whose column is missing are
     * left unset.
     */
    private Album fillAlbumWithCursor(Cursor cursor) {
        Album album = new Album();

        int nIndex = -1;

        if ((nIndex = cursor.getColumnIndex("_id")) != -1) {
            album.setId(cursor.getLong(nIndex));
        }

        if ((nIndex = cursor.getColumnIndex("name")) != -1) {
            album.setName(cursor.getString(nIndex));
        }

        if ((nIndex = cursor.getColumnIndex("timestamp")) != -1) {
            album.setTimestamp(cursor.getLong(nIndex));
        }

        if ((nIndex = cursor.getColumnIndex("createdtimestamp")) != -1) {
            album.setCreatedTimestamp(cursor.getLong(nIndex));
        }

        if ((nIndex = cursor.getColumnIndex("coverphotoid")) != -1) {
            album.setCoverPhotoId(cursor.getString(nIndex));
        }

        if ((nIndex = cursor.getColumnIndex("imagecount")) != -1) {
            album.setImagecount(cursor.getInt(nIndex));
        }

        if ((nIndex = cursor.getColumnIndex("thumbnail")) != -1) {
            album.setThumbnail(cursor.getString(nIndex));
        }

        if ((nIndex = cursor.getColumnIndex("updatedtime")) != -1) {
            album.setUpdatedTime(cursor.getLong(nIndex));
        }

        if ((nIndex = cursor.getColumnIndex("description")) != -1) {
            album.setDescription(cursor.getString(nIndex));
        }

        return album;
    }
}
