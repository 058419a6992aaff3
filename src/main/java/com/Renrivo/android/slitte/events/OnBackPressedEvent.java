package com.Renrivo.android.slitte.events;

/**
 * This event should sent when the back button of the device was pressed
 */
public class OnBackPressedEvent {

	/**
	 * Carries no data; the event type alone signals the back press.
	 */
	public OnBackPressedEvent() {
	}
}
