/*
 * Holds a login result as an access code plus a canceled flag. Both are nullable objects and are
 * returned as given.
 */
package com.Renrivo.android.slitte.events;

public class OnInstaLoggedInEvent {

	private String accessCode = null;

	private Boolean canceled;

	public OnInstaLoggedInEvent(String accessCode, Boolean canceled) {
		this.accessCode = accessCode;
		this.canceled = canceled;
	}

	public String getAccessCode() {
		return accessCode;
	}

	public Boolean getCanceled() {
		return canceled;
	}
}
