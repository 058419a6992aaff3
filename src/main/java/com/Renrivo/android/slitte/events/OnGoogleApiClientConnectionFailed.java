package com.Renrivo.android.slitte.events;

/**
 * This event should shared if the connection of the Google API client failed
 */
public class OnGoogleApiClientConnectionFailed {
	
	/**
	 * The error code passed in is stored unchanged; no mapping is done here.
	 */
	private int m_errorCode = 0;


	public OnGoogleApiClientConnectionFailed(int errorCode) {
		m_errorCode = errorCode;
	}


	public int getErrorCode() {
		return m_errorCode;
	}
}
