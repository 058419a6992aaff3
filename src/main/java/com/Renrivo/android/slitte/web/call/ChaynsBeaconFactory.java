/*
 * Answers beacon questions from pages out of local storage. Current beacons come from
 * DBBeaconManager and the history from DBBeaconHistoryManager, and each BeaconModel is copied into
 * a Beacon through the inner BeaconCallModel. Bluetooth counts as available only when the
 * PREF_ENABLE_BLUETOOTH setting, true by default, is on and SlitteApp reports Bluetooth on.
 */
package com.Renrivo.android.slitte.web.call;

import com.Renrivo.android.chayns.calls.data.Beacon;
import com.Renrivo.android.chayns.calls.data.Callback;
import com.Renrivo.android.chayns.calls.factories.BeaconFactory;
import com.Renrivo.android.database.manager.DBBeaconHistoryManager;
import com.Renrivo.android.database.manager.DBBeaconManager;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.data.model.BeaconModel;
import com.Renrivo.android.slitte.utils.Preferences;

import java.util.ArrayList;

public class ChaynsBeaconFactory implements BeaconFactory{

	@Override
	public boolean isBluetoothAvailable() {
		return Preferences.getPreference(SlitteApp.Companion.getAppContext(), "PREF_ENABLE_BLUETOOTH", true) && SlitteApp.Companion.isBluetoothOn();
	}

	@Override
	public boolean hasBeacons() {
		return DBBeaconManager.getInstance().hasBeacons();
	}

	@Override
	public void getBeaconHistory(int limit, Callback<ArrayList<Beacon>> callback) {
		ArrayList<BeaconModel> beacons = DBBeaconHistoryManager.getInstance().getBeacons(limit);

		ArrayList<Beacon> beaconCalls = null;

		// A null or empty read leaves the list null rather than empty, and null entries are
		// skipped, so callers must handle a null list.
		if(beacons != null && beacons.size() > 0){
			beaconCalls = new ArrayList<Beacon>();
			for(int i=0; i<beacons.size(); i++){
				if(beacons.get(i) != null){
					beaconCalls.add(new BeaconCallModel(beacons.get(i)));
				}
			}
		}
		// Answered on the calling thread, right after the database read.
		callback.callback(beaconCalls);
	}

	@Override
	public ArrayList<Beacon> getBeacons() {
		ArrayList<BeaconModel> beacons = DBBeaconManager.getInstance().getBeacons();

		ArrayList<Beacon> beaconCalls = null;

		if(beacons != null && beacons.size() > 0){
			beaconCalls = new ArrayList<Beacon>();
			for(int i=0; i<beacons.size(); i++){
				if(beacons.get(i) != null){
					beaconCalls.add(new BeaconCallModel(beacons.get(i)));
				}
			}
		}

		// Null when the store has no beacons, as in getBeaconHistory.
		return beaconCalls;
	}

	private class BeaconCallModel extends Beacon{

		public BeaconCallModel(BeaconModel model){
			id = model.getID();
			uuid = model.getUUID();
			showName = model.getShowName();
			subNumber = model.getSubNumber();
			timestamp = model.getLastFound();

			// Only when both tobit values are -1 are the plain major and minor used. Otherwise the
			// tobit pair becomes major and minor, and the plain pair goes to the V2 fields. E.g.
			// tobit 7 and -1 are not both -1, so major is 7, minor is -1, and the V2 fields get
			// the plain values.
			if(model.getTobitMajor() == -1 && model.getTobitMinor() == -1){
				this.major = model.getMajor();
				this.minor = model.getMinor();
			}else{
				this.major = model.getTobitMajor();
				this.minor = model.getTobitMinor();

				this.majorV2 = model.getMajor();
				this.minorV2 = model.getMinor();
			}
		}

	}
}
