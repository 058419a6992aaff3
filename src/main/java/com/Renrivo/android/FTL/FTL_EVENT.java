package com.Renrivo.android.FTL;

/**
 * Events of the FTL game, handed to the page as code and description.
 */
public enum FTL_EVENT {
	FTL_EVENT_LEFT_SIDE(10, "Goal left side"),
	FTL_EVENT_RIGHT_SIDE(11, "Goal right side"),
	FTL_EVENT_FAILED(12, "Unknown frequency"),
	FTL_HEADSET_FOUND(20, "Headset found"),
	FTL_HEADSET_NOT_FOUND(21, "Headset not found"),
	FTL_SPEAKER_MUTE(30, "Speaker muted"),
	/**
	 * Only this text has a %d placeholder, filled by getText.
	 */
	FTL_SPEAKER_VOLUME(31, "Speaker volume: %d%%");

	private int value;
	private String text;

	FTL_EVENT(int value, String text) {
		this.value = value;
		this.text = text;
	}

	public int getValue() {
		return value;
	}

	/**
	 * The volume fills %d. Texts without a placeholder ignore it.
	 */
	public String getText(int volume) {
		return String.format(text, volume);
	}
}
