/*
 * Describes one news image by width, height and URL, which are fixed at construction because their
 * setters are private, plus a loaded flag that callers can change. It is Serializable, so RssNews
 * can write its image list into a Parcel.
 */
package com.Renrivo.android.slitte.data.model;

import java.io.Serializable;

public class NewsImage implements Serializable {
    private int m_width = 0;
    private int m_height = 0;
    private String m_url = null;
    /**
     * Starts false; only setIsLoaded changes it.
     */
    private boolean m_loaded = false;

    public NewsImage(int p_width, int p_height, String p_url) {
        setWidth(p_width);
        setHeight(p_height);
        setURL(p_url);
    }

    public void setIsLoaded(boolean p_loaded) {
        m_loaded = p_loaded;
    }

    public boolean IsLoaded() {
        return m_loaded;
    }

    private void setWidth(int p_iWidth) {
        m_width = p_iWidth;
    }

    private void setHeight(int p_iHeight) {
        m_height = p_iHeight;
    }

    private void setURL(String p_strImageUrl) {
        m_url = p_strImageUrl;
    }

    public String getURL() {
        return m_url;
    }

    public int getWidth() {
        return m_width;
    }

    public int getHeight() {
        return m_height;
    }
}
