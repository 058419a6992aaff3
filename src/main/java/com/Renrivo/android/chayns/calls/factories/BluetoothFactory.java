package com.Renrivo.android.chayns.calls.factories;

import com.Renrivo.android.chayns.calls.action.general.BleWifiConnectCall;
import com.Renrivo.android.chayns.calls.action.general.FindBleAirdentifyCall;
import com.Renrivo.android.chayns.calls.action.general.GetBleDevicesCall;
import com.Renrivo.android.chayns.calls.action.general.SetLanConfigOnBlePeripheralCall;
import com.Renrivo.android.chayns.calls.data.BluetoothEnabledCallResponse;
import com.Renrivo.android.chayns.calls.data.Callback;

/**
 * This interface represents every call that works with bluetooth
 */
public interface BluetoothFactory {

	/******************
	 ** Ble only
	 ********************/

	/**
	 * Returns if the Bluetooth of the device is enabled
	 */
	boolean isBluetoothEnabled();


	/**
	 * Different startBleScan methods to add flexible functions in near future
	 *
	 * @param startScan used for return of scan results - if true a new scan will be started and results for a short time, otherwise returns the internal calculated result from an already active scan
	 */

	void bleScanDevices(boolean startScan, String setupKey, Callback<Integer> statusCallback);

	/**
	 * Gets all Possible Ble Devices and their rssi value
	 */
	void getBleDevices(Integer filter, Callback<GetBleDevicesCall.GetBleDevicesRetValue> cb);

	/**
	 * Tries to identify a possible person in the viewfinder of the device and returns information back
	 */
	void startBlePersonSearch(boolean start, Integer filter, Callback<FindBleAirdentifyCall.FindBleDevicesRetValue> cb, String rationaleMessage);

	/**
	 * This call emulates a btle beacon identifier
	 *
	 * @param enabled, whether the advertisement is enabled or not
	 */

	boolean bleIdentifierAdvertised(Boolean enabled);


	/**
	 * This call starts a BLE server and waits until a client connects to it, afterwards an internal callback is saved as global variable
	 *
	 * @param start,    whether the ble server will be started or not
	 * @param callback, function that should be called when this function gets called
	 */
	void bleServer(boolean start, Callback<Object> callback);

	/**
	 * This call executes the corresponding actions called by an ble client
	 *
	 * @param message, string of JSON objects
	 */
	void writeToBluetoothDevice(String message, Callback<Object> callback);

	/******************
	 ** Wifi over bluetooth (Wifi_bt)
	 ********************/

	/**
	 * This call searches all ble capable devices nearby and tries to connect to any with the a service uuid
	 *
	 * @param setupKey      Setup key of the connected device that should join the Wifi
	 * @param ssid          Wifi SSID
	 * @param security      Security Option of the Wifi
	 * @param key           Key for the Wifi
	 * @param username      Username for the Wifi
	 * @param password      Password for the Wifi
	 * @param connectWifiCb Callback from the connection
	 */
	void bleConnectWifi(String setupKey, String ssid, int security, String key, String username, String password, Callback<BleWifiConnectCall.BleConnectWifiCallResponse> connectWifiCb);

	/**
	 * This call searches all non ble capable devices nearby and tries to connect to any uuid
	 *
	 * @param setupKey Setup key of the connected device that should scan for Wifi networks
	 * @param callback Callback from the instance
	 */
	void bleWifiScan(String setupKey, Callback<Object> callback);

	/**
	 * Stops the wifi over bluetooth scan
	 */
	void stopBleWifiScan();

	/**
	 * Stops BT Scan
	 */
	void stopBluetoothScan();


	/*************************************************
	 *
	 * Connect to Paired device
	 *
	 **************************************************/
	void connectBluetoothDevice(String MAC, String serviceUUID, String pin, Callback<Boolean> cb);

	/*************************************************
	 *
	 * Disconnect device
	 *
	 **************************************************/
	void disconnectBluetoothDevice(Callback<Boolean> cb);


	/**
	 * Pairs the given device
	 */
	void pairBluetoothDevice(String MAC, Callback<Boolean> cb);

	/**
	 * Unpairs the given device
	 */
	void unpairBluetoothDevice(String MAC, Callback<Boolean> cb);

	/**
	 * Get the MAC to the connected device
	 */
	void getConnectedBluetoothDevice(Callback<Object> cb);

	/**
	 * Scan for nearby bluetooth devices
	 */
	void scanForBluetoothDevices(Callback<Object> cb);


	/**
	 * Enables the bluetooth of the device
	 */
	void enabledBluetooth(Callback<Boolean> callback);


	/*************************************************
	 *
	 * Starts connection listener
	 * @param enable - True: starts the listener, False: stops the listener
	 *
	 **************************************************/
	void startBluetoothConnectionListener(boolean enable, Callback<Object> cb);


	/**
	 * This call is used to detect the types of bluetooth devices that are connected to app
	 * The type of name filters available are : 0 - Starts with, 1 - Equals, 2 - Ruby doublette lock
	 */
	void isBluetoothEnabled(int interval, boolean ongoing, boolean getStatusChange, Callback<BluetoothEnabledCallResponse> bluetoothTypeCallback);

	/**
	 * Unpairs all devices connected to App
	 */

	void unpairAllBluetoothDevices(Callback<Boolean> cb);

	/**
	 * Sets necessary network information on the given Bluetooth LE peripheral
	 */
	void setLanConfigOnBlePeripheral(String setupKey, boolean activeDhcp, String ipAddress, String defaultGateway, String dnsServer, String subnetMask, Callback<SetLanConfigOnBlePeripheralCall.SetLanConfigOnBlePeripheralResponse> cb);

}
