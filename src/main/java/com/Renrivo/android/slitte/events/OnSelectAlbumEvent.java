package com.Renrivo.android.slitte.events;

/**
 * Event which should thrown when a photoalbum should displayed
 */
public class OnSelectAlbumEvent {

	private String m_strSelectedAlbum;

	/**
	 * The album name is stored as given; null is not checked here.
	 */
	public OnSelectAlbumEvent(final String album) {
		this.m_strSelectedAlbum = album;
	}

	/**
	 * Returns the name of the selected album
	 */
	public String getSelectedAlbum() {
		return m_strSelectedAlbum;
	}
}
