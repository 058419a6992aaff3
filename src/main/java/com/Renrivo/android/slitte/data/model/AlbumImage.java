/*
 * Maps one database row of an album image onto fields and deletes an image's local files by their
 * file names. The constructor looks up each column by name, so a cursor may carry any subset of
 * them, and a missing column leaves its field at the default. deleteImages takes the last path
 * segment of the source and the thumbnail and removes the matching file from the album-image
 * location that FileManager resolves.
 */
package com.Renrivo.android.slitte.data.model;

import android.database.Cursor;
import android.text.TextUtils;

import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.data.FileManager;

public class AlbumImage {

    private long m_lId = 0;
    private String m_strName = null;
    private long m_lAlbumId = 0;
    private long m_lTimestamp = 0;
    private int m_iPosition = 0;
    private String m_strSource = null;
    private int m_iWidth = 0;
    private int m_iHeight = 0;
    private String m_strThumbnail = null;
    /**
     * No column sets this, so it stays false for every instance built from a cursor.
     */
    private boolean m_bDeleted = false;

    /**
     * The cursor must already be positioned on the row to read. getColumnIndex returns -1 for a
     * missing column, and that column is skipped.
     */
    public AlbumImage(Cursor _cursor) {
        int index = _cursor.getColumnIndex("_id");
        if (index != -1)
            m_lId = _cursor.getLong(index);

        index = _cursor.getColumnIndex("name");
        if (index != -1)
            m_strName = _cursor.getString(index);

        index = _cursor.getColumnIndex("albumid");
        if (index != -1)
            m_lAlbumId = _cursor.getLong(index);

        index = _cursor.getColumnIndex("timestamp");
        if (index != -1)
            m_lTimestamp = _cursor.getLong(index);

        index = _cursor.getColumnIndex("position");
        if (index != -1)
            m_iPosition = _cursor.getInt(index);

        index = _cursor.getColumnIndex("source");
        if (index != -1)
            m_strSource = _cursor.getString(index);

        index = _cursor.getColumnIndex("width");
        if (index != -1)
            m_iWidth = _cursor.getInt(index);

        index = _cursor.getColumnIndex("height");
        if (index != -1)
            m_iHeight = _cursor.getInt(index);

        index = _cursor.getColumnIndex("thumbnail");
        if (index != -1)
            m_strThumbnail = _cursor.getString(index);
    }

    public long getId() {
        return m_lId;
    }

    public String getName() {
        return m_strName;
    }

    public long getAlbumId() {
        return m_lAlbumId;
    }

    public long getTimestamp() {
        return m_lTimestamp;
    }

    public int getPosition() {
        return m_iPosition;
    }

    public String getSource() {
        return m_strSource;
    }

    public int getWidth() {
        return m_iWidth;
    }

    public int getHeight() {
        return m_iHeight;
    }

    public String getThumbnail() {
        return m_strThumbnail;
    }

    public boolean isDeleted() {
        return m_bDeleted;
    }



    public static void deleteImages(String strSource, String strThumbnail) {

        if (!TextUtils.isEmpty(strSource)) {
            String[] split = strSource.split("/");
            if (split != null) {
                FileManager.deleteFile(FileManager.getImagePath(SlitteApp.Companion.getAppContext(),
                        FileManager.eImageTypes.AlbumImage, split[split.length - 1]));
            }
        }

        if (!TextUtils.isEmpty(strThumbnail)) {
            String[] split = strThumbnail.split("/");
            if (split != null) {
                FileManager.deleteFile(FileManager.getImagePath(SlitteApp.Companion.getAppContext(),
                        FileManager.eImageTypes.AlbumImage, split[split.length - 1]));
            }
        }

    }
}
