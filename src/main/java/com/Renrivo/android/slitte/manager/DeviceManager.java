/*
 * Reports the state of the device's Bluetooth adapter and GPS location provider as a map. Each key
 * is a setting name, and each value is the integer value of a GetAccessStateCall.DeviceStatus.
 * checkDeviceStates filters the requested keys against the two it knows, then asks getDeviceState
 * for the state of each one.
 */
package com.Renrivo.android.slitte.manager;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.location.LocationManager;

import com.Renrivo.android.chayns.calls.action.general.GetAccessStateCall;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

public class DeviceManager
{
	public static HashMap<String, Integer> checkDeviceStates(Activity activity, Collection<String> fields)
	{
		ArrayList<String> all_desired_system_setting = new ArrayList<String>();
		String DEVICE_BLE = "ble";
		all_desired_system_setting.add(DEVICE_BLE);
		String DEVICE_LOCATION = "gps";
		all_desired_system_setting.add(DEVICE_LOCATION);

		Collection<String> desired_systems_settings = fields;

		// An empty collection means all known keys, so both "ble" and "gps" are reported. A null
		// collection throws NullPointerException here.
		if (fields.isEmpty())
		{
			desired_systems_settings = all_desired_system_setting;
		}

		HashMap<String, Integer> retValue = new HashMap<>();

		for (String desired_system_setting : desired_systems_settings)
		{

			// Unknown keys are skipped silently, and the match is case-sensitive: ["gps", "wifi",
			// "BLE"] yields only a "gps" entry. A duplicate key just overwrites the same map
			// entry.
			if (!all_desired_system_setting.contains(desired_system_setting))
			{
				continue;
			}

			GetAccessStateCall.DeviceStatus deviceState = getDeviceState(activity, desired_system_setting);
			retValue.put(desired_system_setting, deviceState.getValue());
		}

		return retValue;
	}

	private static GetAccessStateCall.DeviceStatus getDeviceState(Activity act, String field)
	{
		if (field == null)
		{
			throw new IllegalArgumentException("Argument 'field' cannot be null");
		}

		String str = field.toLowerCase();
		String DEVICE_BLE = "ble";
		String DEVICE_LOCATION = "gps";

		if (str.equals(DEVICE_BLE))
		{
			BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

			if (bluetoothAdapter == null)
			{
				return GetAccessStateCall.DeviceStatus.NOT_AVAILABLE;
			}
			else if (!bluetoothAdapter.isEnabled())
			{
				return GetAccessStateCall.DeviceStatus.DISABLED;
			}

			return GetAccessStateCall.DeviceStatus.ENABLED;
		}
		else if (str.equals(DEVICE_LOCATION))
		{
			final LocationManager manager = (LocationManager) act.getSystemService(Context.LOCATION_SERVICE);

			// A null LocationManager is reported as NO_PERMISSION rather than NOT_AVAILABLE.
			if (manager == null)
			{
				return GetAccessStateCall.DeviceStatus.NO_PERMISSION;
			}
			else if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER))
			{
				return GetAccessStateCall.DeviceStatus.DISABLED;
			}

			return GetAccessStateCall.DeviceStatus.ENABLED;
		}
		else
		{
			// Not reached from checkDeviceStates, which only passes "ble" or "gps".
			throw new IllegalArgumentException("Can't process field '" + str + "'");
		}
	}
}
