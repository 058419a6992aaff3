package com.Renrivo.android.slitte.events;

/**
 * This Event tells whether saving the push locations was a success
 */
public class OnPushLocationsSavedEvent {

	private boolean m_success = false;

	/**
	 * False means that saving the push locations did not succeed.
	 */
	public OnPushLocationsSavedEvent(boolean success) {
		m_success = success;
	}

	public boolean isSuccess() {
		return m_success;
	}
}
