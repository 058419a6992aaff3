/*
 * Carries a login result made of an access code and a canceled flag. Either may be null, since
 * both are object types.
 */
package com.Renrivo.android.slitte.events;

public class OnPaypalLoggedInEvent {

	private String accessCode = null;

	private Boolean canceled;

	public OnPaypalLoggedInEvent(String accessCode, Boolean canceled) {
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
