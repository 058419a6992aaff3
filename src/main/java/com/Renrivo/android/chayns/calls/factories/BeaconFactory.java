package com.Renrivo.android.chayns.calls.factories;

import com.Renrivo.android.chayns.calls.data.Beacon;
import com.Renrivo.android.chayns.calls.data.Callback;

import java.util.ArrayList;

/**
 * This interface represents every call that works with the found beacons
 */
public interface BeaconFactory {

	boolean isBluetoothAvailable();

	boolean hasBeacons();

	/**
	 * This answers asynchronously, unlike getBeacons, which returns at once.
	 */
	void getBeaconHistory(int limit, Callback<ArrayList<Beacon>> callback);

	ArrayList<Beacon> getBeacons();
}
