package com.Renrivo.android.slitte.events;

import com.Renrivo.android.slitte.Globals;

/**
 * Event wenn eine Aktualisierung der Daten fertig ist.
 */
public class OnUpdateCompleteEvent {

	final Globals.eDataTypes m_eDataType;
	final boolean m_bSuccess;

	/**
	 * The data type is reported even on failure, so listeners can tell which update failed.
	 */
	public OnUpdateCompleteEvent(Globals.eDataTypes dataType, boolean bSuccess) {
		m_eDataType = dataType;
		m_bSuccess = bSuccess;
	}

	/**
	 * Welcher Typ der Daten is aktualisiert worden?
	 * 
	 * @return Datentyp
	 */
	public Globals.eDataTypes getDataType() {
		return m_eDataType;
	}

	/**
	 * Hat es funktioniert?
	 * 
	 * @return Aktualisierung erfolgreich
	 */
	public boolean isSuccess() {
		return m_bSuccess;
	}
}
