package com.Renrivo.android.slitte;

public class Globals {

	/** default of the preference PREF_SAVE_LAST_SITE_POSITION_1 */
	public static final Boolean PREF_DEFAULT_SAVE_LAST_SITE_POSITION = true;

	/** the data SlitteDataService loads; the ordinal travels in the intent extra SLITTE_DATA_TYPE */
	public enum eDataTypes {
		/**
		 * Only the ordinal travels, so new values go at the end; reordering changes what sent
		 * values mean.
		 */
		Tabs, Settings, PushRegistration, LocationSettings, DeviceSettings, User, UserSettings, Suffixes, Ticker, Album
	}

	public enum eUserModes {
		User, Admin
	}
}
