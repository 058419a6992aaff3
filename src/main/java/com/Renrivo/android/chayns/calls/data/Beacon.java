package com.Renrivo.android.chayns.calls.data;

/**
 * A beacon the app has found, as it is sent to the page
 */
public class Beacon {
	protected int id;
	protected String uuid;
	protected String showName;
	protected int subNumber;
	protected long timestamp;
	protected int major;
	protected int minor;
	protected int majorV2;
	protected int minorV2;

	/**
	 * All fields start at 0 or null until they are filled.
	 */
	public Beacon() {
	}
}
