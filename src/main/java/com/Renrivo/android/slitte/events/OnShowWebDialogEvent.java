package com.Renrivo.android.slitte.events;

/**
 * Event, für das Öffnen eines Web Dialogs.
 */
public class OnShowWebDialogEvent {

	private boolean shown;

	/**
	 * The state is fixed at construction and cannot change later.
	 */
	public OnShowWebDialogEvent(boolean show) {
		shown = show;
	}

	/**
	 * Ist der WebDialog gerade auf?
	 * 
	 * @return Dialog gerade offen
	 */
	public boolean isShowing() {
		return shown;
	}
}
