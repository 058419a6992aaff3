package com.Renrivo.android.slitte.events;

/**
 * This event should shared if the requested permissions changed
 */
public class OnRequestPermissionsChangedEvent {

	private boolean m_success = false;

	/**
	 * This is the success flag of the permission request, as passed.
	 */
	public OnRequestPermissionsChangedEvent(boolean success) {
		m_success = success;
	}

	public boolean isSuccess() {
		return m_success;
	}
}
