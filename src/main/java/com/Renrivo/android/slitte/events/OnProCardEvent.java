package com.Renrivo.android.slitte.events;

import com.Renrivo.android.account.api.models.Account;

/**
 * This Event should shared if a pro card is scanned
 */
public class OnProCardEvent {

	private String m_rfid = null;
	private Account account;

	/**
	 * Each constructor sets only one field, so either getRFID or getAccount returns null.
	 */
	public OnProCardEvent(Account account) {
		this.account = account;
	}

	public OnProCardEvent(String rfid) {
		m_rfid = rfid;
	}


	public String getRFID() {
		return m_rfid;
	}

	public Account getAccount() {
		return account;
	}
}
