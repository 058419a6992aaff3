/*
 * Runs a search for nearby BLE devices through BleManager and reports them to web call callbacks.
 * startBlePersonSearch checks coarse location permission, asking the user through a dialog when it
 * is missing, then hands over to doBlePersonSearch. doBlePersonSearch starts, replaces or stops a
 * single AirdentifySubscription kept in a field. The subscription filters each list update by a
 * type bitmask, converts the devices with parseDevice and pushes them to the caller. getBleDevices
 * instead takes a one-time snapshot of the manager's current devices, which is only filled while a
 * scan runs. The subscription, mSearchCallback and mCurrentFilter fields carry state from one call
 * to the next.
 */
package com.Renrivo.android.slitte.web.call;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import com.Renrivo.android.chayns.calls.action.general.FindBleAirdentifyCall;
import com.Renrivo.android.chayns.calls.action.general.GetBleDevicesCall;
import com.Renrivo.android.chayns.calls.data.Callback;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteActivity;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.manager.DialogManager;
import com.Renrivo.android.slitte.manager.PermissionManager;
import com.Renrivo.android.slitte.web.IChaynsWebView;
import com.renrivo.android.utilities.ble.Airdentify;
import com.renrivo.android.utilities.ble.AirdentifySubscription;
import com.renrivo.android.utilities.ble.BleManager;
import com.renrivo.android.utilities.ble.models.AirdentifyBase;
import com.renrivo.utilities.logger.Log;
import com.renrivo.utilities.logger.LogData;

import java.util.ArrayList;
import java.util.Objects;

public class ChaynsBluetoothFactoryMyChaynsExtension {
	private String TAG = ChaynsBluetoothFactoryMyChaynsExtension.class.getName();

	/**
	 * Set at the start of every doBlePersonSearch and cleared on stop. Here it acts only as a
	 * gate; the callback actually invoked is the one the subscription captured.
	 */
	private Callback<FindBleAirdentifyCall.FindBleDevicesRetValue> mSearchCallback;
	private final static String OS_IOS = "ios";
	private final static String OS_ANDROID = "android";
	/**
	 * The single live subscription. It is null when no search started by this object is running.
	 */
	private AirdentifySubscription subscription = null;
	/**
	 * Filter of the running subscription. Both 0 and null mean all types.
	 */
	private Integer mCurrentFilter = 0;

    /**
     * Find nearby devices over Bluetooth.
     * @param on true = start scan / false = stop scan
     * @param callback receives the found devices and errors
     * @param filterByType optional device type filter. if null => scan for all types
     * @param context - for permissions and bluetooth adapter initialization
     */
	public void startBlePersonSearch(boolean on, final Callback<FindBleAirdentifyCall.FindBleDevicesRetValue> callback, Integer filterByType, IChaynsWebView context, String locationPermNote) {
		// check permission
		int permission = ContextCompat.checkSelfPermission(context.getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION);
		// With permission granted, both start and stop requests go straight on.
		if (permission == PackageManager.PERMISSION_GRANTED) {
			doBlePersonSearch(on, callback, filterByType, context.getActivity());
		} else if (on && SlitteApp.Companion.isChaynsApp()) {

			// Reached only when permission is missing, on is true and the chayns app is running.
			// In every other such case the method returns without calling the callback.
			String msg = locationPermNote;
			// A null or empty note falls back to a built-in message. A second message is used when
			// the chayns site view is showing and visible.
			if (msg == null || msg.length() == 0) {
				msg = SlitteApp.Companion.getAppContext().getString(R.string.STR_BLE_PERMISSION_DIALOG);
				if (SlitteApp.Companion.isChaynsApp() && SlitteActivity.getInstance().isChaynsSiteView() && SlitteActivity.getInstance().isChaynsSiteViewVisible()) {
					msg = SlitteApp.Companion.getAppContext().getString(R.string.STR_BLE_PERMISSION_DIALOG2);
				}
			}

			// Only the allow button triggers the permission request. The deny button is given no
			// handler here.
			DialogManager.show(context.getActivity(), "", msg, SlitteApp.Companion.getAppContext().getString(R.string.STR_ALLOW), (view) -> {
				PermissionManager.checkPermission(context.getActivity(), PermissionManager.PERMISSIONS.LOCATION, (granted) -> {
					// A refusal in the system prompt is reported through the callback as a failure
					// with a text message.
					if (!granted) {
						if (callback != null) {
							callback.callback(new FindBleAirdentifyCall.FindBleDevicesRetValue(false, false, false, false, "Missing Location permissions"));
						}
						return;
					}
					doBlePersonSearch(on, callback, filterByType, context.getActivity());
				});

			}, SlitteApp.Companion.getAppContext().getString(R.string.STR_DENY), null, true);
		}
	}

    /**
     * Return a current list of nearby devices over Bluetooth.
     * IMPORTANT: Scan must be started with startBlePersonSearch() for this function to return any devices.
     */
	public void getBleDevices(final Callback<GetBleDevicesCall.GetBleDevicesRetValue> callback, Integer filterByType, IChaynsWebView context) {
		// With no callback there is nobody to report to, so the manager is not even looked up.
		if (callback == null) return;

		// tryGet returning null is reported as a licence problem.
		BleManager manager = BleManager.tryGet(context.getActivity(), null);
		if (manager == null) {
			callback.callback(new GetBleDevicesCall.GetBleDevicesRetValue(false, false, false, false, "It seems that you have some trouble with your licence. Check your log."));
			Log.e(TAG, "getBleDevices - It seems that you have some trouble with your licence. Check your log.");
			return;
		}
		if (!manager.isBluetoothEnabled()) {
			callback.callback(new GetBleDevicesCall.GetBleDevicesRetValue(null, null, true, false, "Bluetooth is disabled"));
			Log.v(TAG, "Bluetooth is disabled");
			return;
		}

		int type = AirdentifyBase.Type.All.getFlag();
		// A filter of 0 or null means every type. For example, filterByType 0 leaves type at
		// AirdentifyBase.Type.All.getFlag().
		if (filterByType != null && filterByType != 0) {
			type = filterByType;
		}

		Airdentify[] devices = manager.getCurrentDevices(type);

		ArrayList<GetBleDevicesCall.AirdentifyDevice> deviceArrayList = new ArrayList<GetBleDevicesCall.AirdentifyDevice>();
		for (Airdentify device : devices) {
			// Every snapshot device gets status 1, the code parseDevice uses for Discovered.
			// Distance is narrowed to float.
			deviceArrayList.add(new GetBleDevicesCall.AirdentifyDevice(
					device.getId(),
					1,
					device.getSignal(),
					device.getAvgSignal(),
					null,
					device.getType().getFlag(),
					null,
					getAndroidOS(device),
					(float) device.getDistance()));
		}

		// Devices are still returned when the manager is not scanning, but the message hints that
		// the scanner should be started.
		final String scanStatus = manager.isScanning() ? null : "Currently not scanning for new BLE devices. You might want to start the scanner first.";
		GetBleDevicesCall.GetBleDevicesRetValue retValue = new GetBleDevicesCall.GetBleDevicesRetValue(false, false, false, false, scanStatus);
		// With no devices the devices field is left unset instead of holding an empty list.
		if(deviceArrayList.size() > 0) {
			retValue.devices = deviceArrayList;
		}
		callback.callback(retValue);
	}

    private void doBlePersonSearch(boolean on, final Callback<FindBleAirdentifyCall.FindBleDevicesRetValue> callback, Integer filterByType, Context context) {
		BleManager manager = BleManager.tryGet(context, null);

		// Assigned before the checks, so even a start that fails below replaces the earlier
		// callback.
		mSearchCallback = callback;

		if (manager == null) {
			if (callback != null)
				callback.callback(new FindBleAirdentifyCall.FindBleDevicesRetValue(false, false, false, false, "It seems that you have some trouble with your licence. Check your log."));
			Log.e(TAG, "It seems that you have some trouble with your licence. Check your log.");
			return;
		}
		if (!manager.isBluetoothEnabled()) {
			if (mSearchCallback != null)
				callback.callback(new FindBleAirdentifyCall.FindBleDevicesRetValue(false, false, true, false, "Bluetooth is disabled"));
			Log.v(TAG, "Bluetooth is disabled");
			return;
		}

		// Stopping removes the subscription and clears the shared state. The caller gets no
		// confirmation.
		if (!on) {
			if (subscription != null) manager.unsubscribeAirdentify(subscription, true);
			subscription = null;
			mSearchCallback = null;
			return;
		}
		// Objects.equals treats null and 0 as different. A repeat request switching from null to 0
		// therefore restarts the subscription, even though both mean all types.
		if (subscription != null && Objects.equals(filterByType, mCurrentFilter)) {
			// already running -> nothing to do here
			return;
		}

		// The old subscription is removed before a new one is made, so at most one stays
		// registered.
		if (subscription != null) {
			manager.unsubscribeAirdentify(subscription, false);
		}
		subscription = new AirdentifySubscription() {
			@Override
			public void onAirdentifyUpdated(String id, int signal, AirdentifyBase.Type type, Integer battery) {
				Log.v(TAG, "onAirdentifyUpdated", new LogData().add("id", id).add("sig", signal).add("typ", type).add("bat", battery));
			}

			@Override
			public void onAirdentifyLost(String id, AirdentifyBase.Type type) {
				Log.v(TAG, "onAirdentifyLost", new LogData().add("id", id).add("typ", type));
			}

			@Override
			public void onAirdentifyListUpdated(Airdentify[] devices) {
				Log.v(TAG, "onAirdentifyListUpdated", new LogData().add("len", devices.length));
				ArrayList<FindBleAirdentifyCall.AirdentifyDevice> sendDevices = new ArrayList<FindBleAirdentifyCall.AirdentifyDevice>();
				for (Airdentify device : devices) {
					// mCurrentFilter is read at update time as a bitmask. With filter 6, a device
					// flagged 4 passes (4 & 6 = 4) and one flagged 1 is skipped (1 & 6 = 0).
					if (mCurrentFilter != null && mCurrentFilter > 0) {
						if ((device.getType().getFlag() & mCurrentFilter) == 0)
							continue;
					}
					FindBleAirdentifyCall.AirdentifyDevice apiDevice = parseDevice(device);
					if (apiDevice != null) sendDevices.add(apiDevice);
				}
				// An update with no devices left is not sent, so the caller never receives an
				// empty list.
				if (sendDevices.size() > 0) {
					if (callback != null)
						callback.callback(new FindBleAirdentifyCall.FindBleDevicesRetValue(sendDevices));
				}
			}

			@Override
			public void onAirdentifyDiscovered(String id, int signal, AirdentifyBase.Type type) {
				Log.v(TAG, "onAirdentifyDiscovered", new LogData().add("id", id).add("typ", type).add("sig", signal));
			}

			@Override
			public void onError(String msg, boolean btConnected, boolean permissionsGranted) {
				Log.v(TAG, "onError", new LogData().add("msg", msg).add("btc", btConnected).add("prs", permissionsGranted));
				// After a stop, mSearchCallback is null and late errors are dropped.
				if (mSearchCallback == null) return;
				callback.callback(new FindBleAirdentifyCall.FindBleDevicesRetValue(null, null, btConnected, permissionsGranted, msg));
			}
		};
		// Any scan already running is stopped first. A failure here is only logged, so subscribing
		// still goes ahead.
		try {
			manager.stopAirdentifyScanning(false, false);
		} catch(Exception ex) {
			Log.w(TAG, ex, "stopAirdentifyScanning failed");
		}
		manager.setDeviceLostTimeout(18000);
		// As in getBleDevices, a filter of null or 0 becomes the All flag.
		manager.subscribeAirdentify(subscription, true, (filterByType == null || filterByType == 0) ? AirdentifyBase.Type.All.getFlag() : filterByType);
		// The raw value is stored, including null, so later calls compare against exactly what was
		// passed in.
		mCurrentFilter = filterByType;
	}

	/**
	 * Maps the device's event type to a status code: Discovered gives 1, SignalChanged gives 2 and
	 * Lost gives 0 without signal values. Any other type gives null, which the list handler skips.
	 */
	private FindBleAirdentifyCall.AirdentifyDevice parseDevice(Airdentify device) {
		switch(device.getDType()) {
			case Discovered:
				return new FindBleAirdentifyCall.AirdentifyDevice(device.getId(), 1, device.getSignal(), device.getAvgSignal(), null, device.getType().getFlag(), null, getAndroidOS(device), null);
			case Lost:
				return new FindBleAirdentifyCall.AirdentifyDevice(device.getId(), 0, null, null, null, device.getType().getFlag(), null, getAndroidOS(device), null);
			case SignalChanged:
				return new FindBleAirdentifyCall.AirdentifyDevice(device.getId(), 2, device.getSignal(), device.getAvgSignal(), null, device.getType().getFlag(), null, getAndroidOS(device), null);
			default:
				return null;
		}
	}

	/**
	 * Compares the device's os string case-sensitively: "ios" gives 2 and "android" gives 1. Any
	 * other value, or a null device, gives null.
	 */
	private Integer getAndroidOS(Airdentify airdentify) {
		if (airdentify == null) {
			return null;
		} else if (airdentify.getOs().equals(OS_IOS)) {
			return 2;
		} else if (airdentify.getOs().equals(OS_ANDROID)) {
			return 1;
		}
		return null;
	}
}
