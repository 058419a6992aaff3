package com.Renrivo.android.chayns.calls.data;

/**
 * Rotation rates of the device around its three axes, as they are sent to the page
 */
public class Gyroscope {
	private float x;
	private float y;
	private float z;

	/**
	 * There are no setters, so the values never change after construction.
	 */
	public Gyroscope(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}
}
