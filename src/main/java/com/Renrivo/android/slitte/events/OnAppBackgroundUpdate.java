package com.Renrivo.android.slitte.events;

/**
 * Event is thrown when the app goes from foreground to background state or vice versa
 */
public class OnAppBackgroundUpdate {

	/**
	 * This is false when the no-argument constructor is used.
	 */
	private boolean bgChange;


	public OnAppBackgroundUpdate() {
	}

	public OnAppBackgroundUpdate(boolean bgChange) {
		this.bgChange = bgChange;
	}

	public boolean isBgChange() {
		return bgChange;
	}

}
