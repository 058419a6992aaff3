package com.Renrivo.android.slitte.events;

/**
 * This event should be thrown when requesting for radio info
 */
public class OnRadioInfoRequest {
	/**
	 * No payload; the event type alone asks for the radio info.
	 */
	public OnRadioInfoRequest() {
	}
}
