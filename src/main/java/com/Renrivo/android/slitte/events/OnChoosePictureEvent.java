package com.Renrivo.android.slitte.events;

/**
 * This event should shared if a picture is selected and uploaded to the webview
 */
public class OnChoosePictureEvent {

	/**
	 * This is the URL of the chosen picture, stored exactly as passed.
	 */
	private String m_url = null;

	public OnChoosePictureEvent(String url) {
		m_url = url;
	}


	public String getURL() {
		return m_url;
	}
}
