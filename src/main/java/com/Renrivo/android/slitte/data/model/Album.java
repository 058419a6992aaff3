/*
 * Describes a photo album with id, name, thumbnail, description, counts, timestamps and an
 * optional list of AlbumImage objects, and lets it travel between Android components as a
 * Parcelable. The Parcel constructor and writeToParcel share one fixed field order, so both must
 * change together. AlbumComperator sorts albums newest first by either updated or created time.
 * compareTo sets the album's creation timestamp against an image's timestamp. setAllValues copies
 * another album's state into this one so an existing object can be refreshed in place.
 */
package com.Renrivo.android.slitte.data.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.renrivo.utilities.logger.Log;
import com.renrivo.utilities.logger.LogData;

import java.util.ArrayList;
import java.util.Comparator;

public class Album implements Parcelable, Comparable<AlbumImage> {

    private static final String TAG = Album.class.getName();

    public static final Creator<Album> CREATOR = new Creator<Album>() {
        @Override
        public Album createFromParcel(Parcel in) {
            return new Album(in);
        }

        @Override
        public Album[] newArray(int size) {
            return new Album[size];
        }
    };
    /**
     * Two creation-time fields exist: compareTo uses this one, while the CREATED_TIME sort uses
     * m_lCreatedTimestamp.
     */
    private long m_lCreationTimestamp = 0;
    private long m_lId = 0;
    private String m_strName = null;
    private long m_lTimestamp = 0;
    /**
     * Not written to the Parcel, so it is null in any album rebuilt from one.
     */
    private ArrayList<AlbumImage> m_alImages = null;
    private boolean m_bDeleted = false;
    private long m_lCreatedTimestamp = 0;
    private String m_strCoverPhotoId = null;
    private int m_iImageCount = 0;
    private String m_strThumbnail = null;
    private long m_lUpdatedTime = 0;
    private String m_strDescription = null;
    private boolean m_isAnimated = false;

    public Album() {
    }

    /**
     * Only the four given fields are set; all others keep their defaults of 0, null or false.
     */
    private Album(
            long lId, String strName, String strDescription, String strThumbnail
    ) {
        Log.v(TAG, "Album",
                new LogData()
                        .add("lId", lId)
                        .add("strName", strName)
                        .add("strDescription", strDescription)
                        .add("strThumbnail", strThumbnail)

        );

        m_lId = lId;
        m_strThumbnail = strThumbnail;
        m_strName = strName;
        m_strDescription = strDescription;
    }

    /**
     * Factory for the private four-field constructor; the image list, counts and timestamps stay
     * at their defaults.
     */
    public static Album getDummyAlbum(
            long lId, String strName, String strDescription, String strThumbnail
    ) {
        Log.v(TAG, "getDummyAlbum",
                new LogData()
                        .add("lId", lId)
                        .add("strName", strName)
                        .add("strDescription", strDescription)
                        .add("strThumbnail", strThumbnail)
        );

        return new Album(
                lId, strName, strDescription, strThumbnail
        );
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them: id, name, timestamp, deleted
     * byte, created timestamp, cover id, image count, thumbnail, description, updated time,
     * creation timestamp, animated byte.
     */
    protected Album(Parcel in) {
        m_lId = in.readLong();
        m_strName = in.readString();
        m_lTimestamp = in.readLong();
        // Booleans travel as a byte, and any non-zero value reads as true.
        m_bDeleted = in.readByte() != 0;
        m_lCreatedTimestamp = in.readLong();
        m_strCoverPhotoId = in.readString();
        m_iImageCount = in.readInt();
        m_strThumbnail = in.readString();
        m_strDescription = in.readString();
        m_lUpdatedTime = in.readLong();
        m_lCreationTimestamp = in.readLong();
        m_isAnimated = in.readByte() != 0;
    }

    public long getId() {
        return m_lId;
    }

    public void setId(long lId) {
        m_lId = lId;
    }

    public String getName() {
        return m_strName;
    }

    public void setName(String strName) {
        m_strName = strName;
    }

    public long getTimestamp() {
        return m_lTimestamp;
    }

    public void setTimestamp(long lTimestamp) {
        m_lTimestamp = lTimestamp;
    }

    public long getCreatedTimestamp() {
        return m_lCreatedTimestamp;
    }

    public void setCreatedTimestamp(long lCreatedTimestamp) {
        m_lCreatedTimestamp = lCreatedTimestamp;
    }

    public String getCoverPhotoId() {
        return m_strCoverPhotoId;
    }

    public void setCoverPhotoId(String strCoverPhotoId) {
        m_strCoverPhotoId = strCoverPhotoId;
    }

    public void setImagecount(int iImagecount) {
        m_iImageCount = iImagecount;
    }

    public void setThumbnail(String strThumbnail) {
        m_strThumbnail = strThumbnail;
    }

    public void setUpdatedTime(long lUpdatedTime) {
        m_lUpdatedTime = lUpdatedTime;
    }

    public void setDescription(String strDescription) {
        m_strDescription = strDescription;
    }

    public void setImages(ArrayList<AlbumImage> alImages) {
        m_alImages = alImages;
    }

    public ArrayList<AlbumImage> getImages() {
        return m_alImages;
    }

    public boolean isDeleted() {
        return m_bDeleted;
    }

    public int getImageCount() {
        return m_iImageCount;
    }

    public String getThumbnail() {
        return m_strThumbnail;
    }

    public long getCreationTimestamp() {
        return m_lCreationTimestamp;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Copies the other album's fields into this one. The id and the animated flag keep their
     * current values, and the image list is shared by reference rather than copied.
     */
    public void setAllValues(Album _album) {
        m_lCreationTimestamp = _album.getCreationTimestamp();
        m_strName = _album.getName();
        m_lTimestamp = _album.getTimestamp();
        m_alImages = _album.getImages();
        m_bDeleted = _album.isDeleted();
        m_lCreatedTimestamp = _album.getCreatedTimestamp();
        m_strCoverPhotoId = _album.getCoverPhotoId();
        m_iImageCount = _album.getImageCount();
        m_strThumbnail = _album.getThumbnail();
        m_lUpdatedTime = _album.getUpdatedTime();
        m_strDescription = _album.getDescription();

    }

    public void setHasAnimated(boolean _hasAnimated) {
        m_isAnimated = _hasAnimated;
    }

    public boolean isHasAnimated() {
        return m_isAnimated;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(m_lId);
        dest.writeString(m_strName);
        dest.writeLong(m_lTimestamp);
        dest.writeByte((byte) (m_bDeleted ? 1 : 0));
        dest.writeLong(m_lCreatedTimestamp);
        dest.writeString(m_strCoverPhotoId);
        dest.writeInt(m_iImageCount);
        dest.writeString(m_strThumbnail);
        dest.writeString(m_strDescription);
        dest.writeLong(m_lUpdatedTime);
        dest.writeLong(m_lCreationTimestamp);
        dest.writeByte((byte) (m_isAnimated ? 1 : 0));
    }

    /**
     * Orders by descending time: an album creation time of 200 against an image timestamp of 100
     * gives -1, and 100 against 200 gives 1.
     */
    @Override
    public int compareTo(AlbumImage another) {
        Log.v(TAG, "compareTo");
        if (m_lCreationTimestamp > another.getTimestamp()) {
            return -1;
        } else if (m_lCreationTimestamp < another.getTimestamp()) {
            return 1;
        } else {
            return 0;
        }
    }

    public long getUpdatedTime() {
        return m_lUpdatedTime;
    }

    public String getDescription() {
        return m_strDescription;
    }

    /**
     * Sorts newest first: with UPDATED_TIME, an album updated at 200 comes before one updated at
     * 100 because compare returns -1.
     */
    public static class AlbumComperator implements Comparator<Album> {

        /**
         * Always overwritten by the constructor argument.
         */
        private eAlbumSortTypes eSortType = eAlbumSortTypes.UPDATED_TIME;

        public AlbumComperator(eAlbumSortTypes _eSortType) {
            Log.v(TAG, "AlbumComperator");

            eSortType = _eSortType;
        }

        @Override
        public int compare(Album lhs, Album rhs) {
            long lhsTimestamp = 0;
            long rhsTimestamp = 0;

            switch (eSortType) {
                case UPDATED_TIME:
                    lhsTimestamp = lhs.getUpdatedTime();
                    rhsTimestamp = rhs.getUpdatedTime();
                    if (lhsTimestamp > rhsTimestamp) {
                        return -1;
                    } else if (lhsTimestamp < rhsTimestamp) {
                        return 1;
                    } else {
                        return 0;
                    }
                case CREATED_TIME:
                    lhsTimestamp = lhs.getCreatedTimestamp();
                    rhsTimestamp = rhs.getCreatedTimestamp();
                    if (lhsTimestamp > rhsTimestamp) {
                        return -1;
                    } else if (lhsTimestamp < rhsTimestamp) {
                        return 1;
                    } else {
                        return 0;
                    }
            }

            // Reached only by a sort type that has no case above; such albums compare as equal.
            return 0;
        }
    }

    public static enum eAlbumSortTypes {
        UPDATED_TIME, CREATED_TIME
    }

}
