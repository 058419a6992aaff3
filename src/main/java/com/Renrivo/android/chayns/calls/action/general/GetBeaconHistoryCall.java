/*
 * Fetches the recently seen beacons for a sub number and hands the list to the JavaScript callback
 * unchanged.
 */
package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired;
import com.Renrivo.android.chayns.calls.data.Beacon;
import com.Renrivo.android.chayns.calls.data.Callback;

import java.util.ArrayList;

/**
 * Diese Rufannahme liefert eine Dokumentation über alle Beacons, die kürzlich gesendet wurden
 */
public class GetBeaconHistoryCall extends BaseChaynsCall {

	/**
	 * This field is optional. It stays -1 when the request omits it, and that value goes to
	 * getBeaconHistory as it is.
	 */
	private int subNumber = -1;
	@JSONRequired
	private String callback;

	@Override
	public void call(final BaseCallsInterface bci) {
		bci.getCallInterface().getBeaconHistory(subNumber, new Callback<ArrayList<Beacon>>() {
			@Override
			public void callback(ArrayList<Beacon> value) {
				injectJavascript(bci, callback, value);
			}
		});
	}
}
