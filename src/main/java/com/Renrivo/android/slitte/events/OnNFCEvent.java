package com.Renrivo.android.slitte.events;

/**
 * this event should shared if the nfc adapter is enabled or disabled
 */
public class OnNFCEvent {

	/**
	 * True means the NFC adapter is enabled and false means it is disabled.
	 */
	private final boolean m_bActivate;


	public OnNFCEvent(boolean bActivate) {
		m_bActivate = bActivate;
	}

	public boolean isActivate() {
		return m_bActivate;
	}
}
