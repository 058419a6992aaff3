/*
 * Models one news item that can be parcelled, sorted newest first and refreshed from another item.
 * Its identity is the id and creation timestamp. setAllValues copies the content fields and
 * equalBaseInfos compares them, while the display time is formatted lazily from the timestamp and
 * then cached. Only the fields written in writeToParcel survive a Parcel round trip; the Parcel
 * constructor reads them back in the same order.
 */
package com.Renrivo.android.slitte.data.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.Renrivo.android.helpers.StaticMethods;

import java.util.ArrayList;

public class RssNews implements Parcelable, Comparable<RssNews> {
	public static final int TYPE = 50;

	private long m_lId = 0;
	private long m_lCreationTimestamp = 0;
	private String m_strName = null;
	private String m_strCaption = null;
	private String m_strMessage = null;
	private String m_strUrl = null;
	private ArrayList<NewsImage> m_alImageUrls = null;
	/**
	 * Stored as the ordinal of eImagePosition, so the default NONE is 4, and reordering the enum
	 * would change what stored values mean.
	 */
	private int m_iImagePosition = eImagePosition.NONE.ordinal();
	private boolean m_bHasAnimated = false;
	private String m_strFormatedTime = null;
	private boolean m_isPlaceHolder = false;
	
	public RssNews()
	{}

	/**
	 * Returns true for the same instance; otherwise the id, timestamp, name, message, image list
	 * and url must all match, while caption, image position and flags are ignored. This object's
	 * string and list fields must be non-null, as equals is called on them.
	 */
	public boolean equalBaseInfos(RssNews p_rssNews)
	{
		if(p_rssNews == this)
			return true;
		return (m_lId == p_rssNews.getId()
				&& m_lCreationTimestamp == p_rssNews.getCreationTimestamp()
				&& m_strName.equals(p_rssNews.getName())
				&& m_strMessage.equals(p_rssNews.getMessage())
				&& m_alImageUrls.equals(p_rssNews.getImageUrls())
				&& m_strUrl.equals(p_rssNews.getUrl()));
	}

	/**
	 * Reads values in exactly the order writeToParcel writes them; a change to one side needs the
	 * same change to the other, or later fields get misread.
	 */
	protected RssNews(Parcel p_Parcel) {
		m_lId = p_Parcel.readLong();
		m_lCreationTimestamp = p_Parcel.readLong();
		m_strName = p_Parcel.readString();
		m_strCaption = p_Parcel.readString();
		m_strMessage = p_Parcel.readString();
		m_strUrl = p_Parcel.readString();
		m_iImagePosition = p_Parcel.readInt();
		// The list is created first because readList appends into an existing list.
		m_alImageUrls = new ArrayList<NewsImage>();
		p_Parcel.readList(m_alImageUrls,null);
	}

	public long getId() {
		return m_lId;
	}

	public void setId(long p_lId) {
		m_lId = p_lId;
	}

	public long getCreationTimestamp() {
		return m_lCreationTimestamp;
	}

	public void setCreationTimeStamp(long p_lCreationTimestamp) {
		m_lCreationTimestamp = p_lCreationTimestamp;
	}

	public String getName() {
		return m_strName;
	}

	public void setName(String p_strName) {
		m_strName = p_strName;
	}

	public String getCaption() {
		return m_strCaption;
	}

	public void setCaption(String p_strCaption) {
		m_strCaption = p_strCaption;
	}

	public String getMessage() {
		return m_strMessage;
	}

	public void setUrl(String p_strUrl) {
		m_strUrl = p_strUrl;
	}

	public String getUrl() {
		return m_strUrl;
	}

	public ArrayList<NewsImage> getImageUrls() {
		return m_alImageUrls;
	}

	public void setAllImageUrls(ArrayList<NewsImage> p_alImageUrls) {
		m_alImageUrls = p_alImageUrls;
	}

	public int getImagePosition() {
		return m_iImagePosition;
	}

	public void setImagePosition(int p_iImagePosition) {
		m_iImagePosition = p_iImagePosition;
	}

	/**
	 * The animation flag, cached formatted time and placeholder flag are not written, so an
	 * unparcelled item has them at their defaults.
	 */
	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeLong(m_lId);
		parcel.writeLong(m_lCreationTimestamp);
		parcel.writeString(m_strName);
		parcel.writeString(m_strCaption);
		parcel.writeString(m_strMessage);
		parcel.writeString(m_strUrl);
		parcel.writeInt(m_iImagePosition);
		parcel.writeList(m_alImageUrls);
	}

	public static final Parcelable.Creator<RssNews> CREATOR = new Parcelable.Creator<RssNews>() {
		@Override
		public RssNews createFromParcel(Parcel p_Parcel) {
			return new RssNews(p_Parcel);
		}

		@Override
		public RssNews[] newArray(int p_iSize) {
			return new RssNews[p_iSize];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Orders by creation timestamp, descending: an item stamped 200 compared with one stamped 100
	 * returns -1, so sorting puts newer items first; equal stamps give 0.
	 */
	@Override
	public int compareTo(RssNews another) {
		if(m_lCreationTimestamp > another.getCreationTimestamp())
			return -1;
		else if(m_lCreationTimestamp < another.getCreationTimestamp())
			return 1;
		else
			return 0;
	}
	
	public boolean isHasAnimated() {
		return m_bHasAnimated;
	}

	public void setHasAnimated(boolean p_bAnimated) {
		m_bHasAnimated = p_bAnimated;
	}

    public void setMessages(String newMessage) {
		m_strMessage = newMessage;
	}

    /**
     * Formats the creation timestamp on the first call and returns the cached text afterwards.
     */
    public String getFormatedTime() {
		if(m_strFormatedTime == null)
			m_strFormatedTime = prepareFormatedTime(this);
		return m_strFormatedTime;
	}

	private String prepareFormatedTime(RssNews p_Item) {
		return StaticMethods.getNewsDateTime(p_Item.getCreationTimestamp());
	}

	/**
	 * Copies everything except the id and creation timestamp. The image list is shared rather than
	 * copied, and reading the other item's formatted time fills that item's cache if it is empty.
	 */
	public void setAllValues(RssNews p_rssNewsItem) {
        m_strName = p_rssNewsItem.getName();
        m_strCaption = p_rssNewsItem.getCaption();
        m_strMessage = p_rssNewsItem.getMessage();
        m_strUrl = p_rssNewsItem.getUrl();
        m_alImageUrls = p_rssNewsItem.getImageUrls();
        m_iImagePosition = p_rssNewsItem.getImagePosition();
        m_bHasAnimated = p_rssNewsItem.isHasAnimated();
        m_strFormatedTime = p_rssNewsItem.getFormatedTime();
	}

	public boolean isPlaceholder() {
		return m_isPlaceHolder;
	}

	public enum eImagePosition {
		TOP, BOTTOM, LEFT, RIGHT, NONE
	}
}
