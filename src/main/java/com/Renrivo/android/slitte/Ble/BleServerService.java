/*
 * Runs a Bluetooth LE peripheral that advertises a random id and a time service, hosts a GATT
 * server, and relays setup commands between bound clients and peripheral devices that register by
 * writing to it. A client binds, gets the service through LocalBinder and calls initialize, which
 * starts advertising and the server once the adapter is on. Devices register by writing JSON or
 * binary results to the connect characteristic; they are kept in mConnectedDevices by setup key
 * and in mRegisteredDevices by Bluetooth address. Wi‑Fi scan, Wi‑Fi connect and LAN commands go
 * out as notifications through sendCommand, and replies written to the Wi‑Fi characteristic are
 * routed to stored callbacks. GATT callbacks post their work to the main looper, and a keep-alive
 * loop pings devices that support it every three seconds.
 */
package com.Renrivo.android.slitte.Ble;

import android.app.Activity;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelUuid;
import android.text.format.DateFormat;

import com.Renrivo.android.chayns.calls.action.general.BleServerCall;
import com.Renrivo.android.chayns.calls.action.general.BleWifiConnectCall;
import com.Renrivo.android.chayns.calls.action.general.BleWifiScanCall;
import com.Renrivo.android.chayns.calls.action.general.SetLanConfigOnBlePeripheralCall;
import com.Renrivo.android.chayns.calls.data.Ble;
import com.Renrivo.android.chayns.calls.data.BleCommand;
import com.Renrivo.android.chayns.calls.data.BleDevice;
import com.Renrivo.android.chayns.calls.data.BleResult;
import com.Renrivo.android.chayns.calls.data.BleServerResponse;
import com.Renrivo.android.chayns.calls.data.Callback;
import com.Renrivo.android.slitte.service.SingletonServiceManager;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renrivo.utilities.logger.Log;
import com.renrivo.utilities.logger.LogData;

import java.nio.ByteBuffer;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

public class BleServerService extends Service
{
	public static final String TAG = BleServerService.class.getSimpleName();
	/**
	 * Manufacturer id under which the five-byte payload built in startAdvertising is advertised.
	 */
	private static final byte MANUFACTURER_ID_CHAYNS = 1;

	/**
	 * Bit positions within the last advertised byte; startAdvertising sets all four, so that byte
	 * is 0x0F (1 + 2 + 4 + 8).
	 */
	private static final byte BIT_POS__SERVER_SUPPORTS_BINARY = 0;
	private static final byte BIT_POS__IS_ANDROID_SERVER = 1;
	private static final byte BIT_POS__SERVER_SUPPORT_COMBINED_BINARY_PACKAGE = 2;
	private static final byte BIT_POS__SERVER_SUPPORT_GATEWAY_DEVICE = 3;

	private static final boolean keepAliveSupported = true;

	private static final boolean serverSupportsBinary = true;
	private static final boolean serverSupportsCombinedBinaryPackages = true;
	private static final boolean serverSupportsGatewayDevice = true;

	/**
	 * First byte of the manufacturer payload; startAdvertising writes only
	 * ADVERTISING_TYPE_HEARTBEAT.
	 */
	private static final byte ADVERTISING_TYPE_NO_HEARTBEAT = 0;
	private static final byte ADVERTISING_TYPE_HEARTBEAT = 1;

	/**
	 * The first byte of a characteristic write decides its decoding: 0x04 marks a complete binary
	 * packet, 0x05 marks a chunk of a binary packet that is collected until complete, and any
	 * other value is read as JSON text.
	 */
	private final byte PREFIX_BINARY_PCK = 0x04;
	private final byte PREFIX_BINARY_PCK_GATEWAY = 0x05;

	private BluetoothManager mBluetoothManager;
	private BluetoothGattServer mBluetoothGattServer;
	/**
	 * Connect characteristic captured from the latest write to it; sendCommand needs it set, so no
	 * command can go out before some device has written to the connect characteristic.
	 */
	private BluetoothGattCharacteristic mCharacteristic;
	private BluetoothLeAdvertiser mBluetoothLeAdvertiser;

	/**
	 * Lock taken by the add, remove, count and keep-alive paths that touch mRegisteredDevices.
	 */
	private final Object syncRegisteredDevices = new Object();
	/**
	 * One entry per Bluetooth address: addRegisteredDevice drops any entry with the same address,
	 * compared ignoring case, before adding, and disconnects or unsubscribes remove it.
	 */
	private Set<RegisteredBleDevice> mRegisteredDevices = new HashSet<>();
	/**
	 * Lock guarding the Wi‑Fi and LAN connect callbacks between the calls that set them and the
	 * write handler that fires them.
	 */
	private final Object syncNetworkConnectCallback = new Object();

	/**
	 * Devices that have reported over the connect characteristic, keyed by setup key; disconnects
	 * only mark entries not connected and nothing here removes them, so a reconnect reuses the
	 * saved object.
	 */
	private Hashtable<String, BleDevice> mConnectedDevices = new Hashtable<>();

	private final Gson gson = new Gson();

	/**
	 * Chosen anew on each startAdvertising; firstByteRandomDeviceId is also sent inside disconnect
	 * and keep-alive commands.
	 */
	private int randomDeviceId;

	/**
	 * Keeps handleKeepAliveHandler from scheduling a second loop while one is pending.
	 */
	private boolean isKeepAliveHandlerRunning = false;
	/**
	 * Built with the no-argument constructor, so it posts to the looper of the thread that creates
	 * the service.
	 */
	private final Handler keepAliveHandler = new Handler();
	private int firstByteRandomDeviceId = 0;
	private Callback<Object> bleServerCallback;

	/**
	 * Holds partial gateway packets per device and characteristic until the whole packet has
	 * arrived.
	 */
	private final BleDataCollectorHandler dataCollectorHandler = new BleDataCollectorHandler();

	@Override
	public IBinder onBind(Intent arg0)
	{
		// Hands out the local binder; a client then calls getService and must call initialize
		// before using anything else.
		Log.v(TAG, "onBind()");
		return mBinder;
	}

	@Override
	public boolean onUnbind(Intent intent)
	{

		// The server and advertiser are stopped here only while the adapter is enabled; when the
		// adapter turns off, mBluetoothReceiver stops them instead.
		if(mBluetoothManager != null)
		{
			BluetoothAdapter mBluetoothAdapter = mBluetoothManager.getAdapter();
			if(mBluetoothAdapter != null)
			{
				if(mBluetoothAdapter.isEnabled())
				{
					stopServer();
					stopAdvertising();
				}
			}
		}

		Log.v(TAG, "onUnbind()");

		// Both receivers are registered in initialize, and unregistering a receiver that was never
		// registered throws IllegalArgumentException, so initialize must have run before
		// unbinding.
		unregisterReceiver(mBluetoothReceiver);

		unregisterReceiver(mTimeReceiver);

		// Cancels any pending keep-alive run so it cannot fire after unbinding.
		keepAliveHandler.removeCallbacksAndMessages(null);

		return super.onUnbind(intent);
	}

	private final IBinder mBinder = new LocalBinder();

	/**
	 * Binder handed to local clients; its only job is to expose the service instance.
	 */
	public class LocalBinder extends Binder
	{
		public BleServerService getService()
		{
			// Return this service instance so clients can call public methods
			return BleServerService.this;
		}
	}

	/**
	 * Stores the callback and always returns true. When the adapter is off it is only enabled
	 * here, and mBluetoothReceiver starts advertising and the server once STATE_ON arrives; when
	 * it is on, both start at once.
	 */
	public boolean initialize(Activity activity, Callback<Object> callback)
	{
		mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		BluetoothAdapter bluetoothAdapter = mBluetoothManager.getAdapter();

		bleServerCallback = callback;
		// Each initialization starts with an empty registered set.
		mRegisteredDevices = new HashSet<>();

		IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
		registerReceiver(mBluetoothReceiver, filter);

		if (!bluetoothAdapter.isEnabled())
		{
			Log.v(TAG, "Bluetooth is currently disabled...enabling");
			bluetoothAdapter.enable();
		} else
		{
			Log.v(TAG, "Bluetooth enabled...starting services");
			startAdvertising();
			startServer();
			SingletonServiceManager.INSTANCE.setBleServerService(true);
		}

		// The time tick arrives every minute, plus on clock or time zone changes; each one pushes
		// the current time to registered devices.
		IntentFilter filter1 = new IntentFilter();
		filter1.addAction(Intent.ACTION_TIME_TICK);
		filter1.addAction(Intent.ACTION_TIME_CHANGED);
		filter1.addAction(Intent.ACTION_TIMEZONE_CHANGED);
		registerReceiver(mTimeReceiver, filter1);

		return true;
	}

	/**
	 * Builds and starts the advertisement and reports ADVERTISING to the callback; when the
	 * adapter has no LE advertiser it returns early and reports nothing.
	 */
	private void startAdvertising()
	{
		BluetoothAdapter bluetoothAdapter = mBluetoothManager.getAdapter();
		mBluetoothLeAdvertiser = bluetoothAdapter.getBluetoothLeAdvertiser();

		if (mBluetoothLeAdvertiser == null)
		{
			Log.w(TAG, "Failed to create advertiser");
			return;
		}

		// firstByteRandomDeviceId is 1 to 100; randomDeviceId is 1 to 65025 (255*255), which fits
		// in two bytes and is sent low byte first, so 300 is advertised as 0x2C, 0x01.
		firstByteRandomDeviceId = new Random().nextInt(100) + 1;
		randomDeviceId = new Random().nextInt(255*255) + 1;

		// Connectable, low latency and high power; a zero timeout keeps advertising on until
		// stopAdvertising.
		AdvertiseSettings settings = new AdvertiseSettings.Builder()
				.setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
				.setConnectable(true)
				.setTimeout(0)
				.setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
				.build();

		Log.v(TAG, "firstByteRandomDeviceId: " + firstByteRandomDeviceId +
				", randomDeviceId: " + randomDeviceId);


		byte advertiseBits = 0;
		advertiseBits = setBit(advertiseBits, BIT_POS__SERVER_SUPPORTS_BINARY);
		advertiseBits = setBit(advertiseBits, BIT_POS__IS_ANDROID_SERVER);
		advertiseBits = setBit(advertiseBits, BIT_POS__SERVER_SUPPORT_COMBINED_BINARY_PACKAGE);
		advertiseBits = setBit(advertiseBits, BIT_POS__SERVER_SUPPORT_GATEWAY_DEVICE);

		// Payload order is type, first-byte id, id low byte, id high byte, capability bits; the
		// time service UUID is listed as well so scanners can filter on it.
		AdvertiseData data = new AdvertiseData.Builder()
				.setIncludeDeviceName(false)
				.setIncludeTxPowerLevel(false)
				.addManufacturerData(MANUFACTURER_ID_CHAYNS, new byte[]{
						ADVERTISING_TYPE_HEARTBEAT,
						(byte)firstByteRandomDeviceId,
						(byte)randomDeviceId,
						(byte)(randomDeviceId >>> 8),
						advertiseBits})
				.addServiceUuid(new ParcelUuid(TimeProfile.TIME_SERVICE))
				.build();

		mBluetoothLeAdvertiser.startAdvertising(settings, data, mAdvertiseCallback);

		if(bleServerCallback != null)
		{
			BleServerResponse response = new BleServerResponse();
			response.setBleStatus(BleServerCall.BleServerStatus.ADVERTISING.getValue());
			bleServerCallback.callback(response);
		}
	}

	/**
	 * Does nothing when startAdvertising never obtained an advertiser.
	 */
	private void stopAdvertising()
	{
		if (mBluetoothLeAdvertiser == null)
		{
			return;
		}
		mBluetoothLeAdvertiser.stopAdvertising(mAdvertiseCallback);
	}

	private AdvertiseCallback mAdvertiseCallback = new AdvertiseCallback()
	{
		@Override
		public void onStartSuccess(AdvertiseSettings settingsInEffect)
		{
			Log.v(TAG, "LE Advertise Started.");
		}

		@Override
		public void onStartFailure(int errorCode)
		{
			Log.w(TAG, "LE Advertise Failed", new LogData().add("errorCode", errorCode));
		}
	};

	/**
	 * Opens the server with mGattServerCallback and adds the time service; if opening fails it
	 * returns without marking the server running.
	 */
	private void startServer()
	{
		mBluetoothGattServer = mBluetoothManager.openGattServer(this, mGattServerCallback);

		if (mBluetoothGattServer == null)
		{
			Log.w(TAG, "Unable to create GATT server");
			return;
		}

		mBluetoothGattServer.addService(TimeProfile.createTimeService());

		SingletonServiceManager.INSTANCE.setBleServerService(true);

		updateLocalUi(System.currentTimeMillis());
	}

	/**
	 * Marks the server stopped first, then, if any devices are registered, sends each one a
	 * disconnect command and reports STOPPED; a failing send is logged and the loop moves on to
	 * the next device.
	 */
	private void stopServer()
	{
		SingletonServiceManager.INSTANCE.setBleServerService(false);

		if (mBluetoothGattServer == null)
		{
			return;
		}

		if ((mRegisteredDevices != null) && (mRegisteredDevices.size() > 0))
		{
			BleCommand bleCommand = new BleCommand(Ble.BleCommands.DISCONNECT_BLE.getValue(), firstByteRandomDeviceId);
			new Gson().toJson(bleCommand);
			for (RegisteredBleDevice key : mRegisteredDevices)
			{
				try
				{
					sendCommand(bleCommand, key);
				} catch (Exception e)
				{
					e.printStackTrace();
					Log.w(TAG, e, "stopServer, sendCommand failed");
				}
			}
			if(bleServerCallback != null)
			{
				BleServerResponse response = new BleServerResponse();
				response.setBleStatus(BleServerCall.BleServerStatus.STOPPED.getValue());
				bleServerCallback.callback(response);
			}
		}

		// Close the GATT server after a 500ms delay
		new Handler().postDelayed(new Runnable()
		{
			// Runs half a second later on the calling thread's looper, after the disconnect
			// notifications have been handed to the server.
			public void run()
			{
				mBluetoothGattServer.close();
			}
		}, 500);

	}

	private BroadcastReceiver mTimeReceiver = new BroadcastReceiver()
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Reason byte passed to getExactTime: 1 for a clock change, 4 for a time zone change,
			// 0 for the minute tick and for any other action.
			byte adjustReason;
			switch (intent.getAction())
			{
				case Intent.ACTION_TIME_CHANGED:
					adjustReason = 1;
					break;
				case Intent.ACTION_TIMEZONE_CHANGED:
					adjustReason = 4;
					break;
				case Intent.ACTION_TIME_TICK:
					adjustReason = 0;
					break;
				default:
					adjustReason = 0;
			}
			long now = System.currentTimeMillis();
			notifyRegisteredDevices(now, adjustReason);
			updateLocalUi(now);
		}

	};

	/**
	 * Pushes one exact-time value, computed once and shared, to every registered device as a
	 * notification on the connect characteristic.
	 */
	private void notifyRegisteredDevices(long timestamp, byte adjustReason)
	{
		if (mRegisteredDevices.isEmpty())
		{
			Log.v(TAG, "No subscribers registered");
			return;
		}

		byte[] exactTime = TimeProfile.getExactTime(timestamp, adjustReason);

		Log.v(TAG, "Sending update to " + mRegisteredDevices.size() + " subscribers");
		for (RegisteredBleDevice registeredDevice : mRegisteredDevices)
		{
			// The characteristic is taken from the time service on the server, so this relies on
			// startServer having added that service.
			BluetoothGattCharacteristic timeCharacteristic = mBluetoothGattServer.getService(TimeProfile.TIME_SERVICE)
					.getCharacteristic(TimeProfile.CONNECT_BLE_CHARACTERISTIC);
			timeCharacteristic.setValue(exactTime);
			mBluetoothGattServer.notifyCharacteristicChanged(registeredDevice.getBluetothDevice(), timeCharacteristic, false);
		}
	}

	private void updateLocalUi(long timestamp)
	{
		Date date = new Date(timestamp);
		String dateFormat = DateFormat.getMediumDateFormat(this).format(date);
		String timeFormat = DateFormat.getTimeFormat(this).format(date);
	}

	private BluetoothGattServerCallback mGattServerCallback = new BluetoothGattServerCallback()
	{
		// A connect is only logged; registration happens later in the write handler. On a
		// disconnect the device leaves the registered set by address, the first saved device with
		// the same MAC is marked not connected but kept, and the updated list is reported.
		@Override
		public void onConnectionStateChange(final BluetoothDevice device, int status, int newState) {
			String deviceMac;

			if (newState == BluetoothProfile.STATE_CONNECTED)
			{

				deviceMac = (device != null)?device.getAddress():"";

				Log.v(TAG, "BluetoothDevice CONNECTED, type: " + device.getType(),
						new LogData().add("deviceMac", deviceMac));

			} else if (newState == BluetoothProfile.STATE_DISCONNECTED)
			{
				deviceMac = (device != null)?device.getAddress():"";

				Log.v(TAG, "BluetoothDevice DISCONNECTED",
						new LogData().add("deviceMac", deviceMac));

				removeRegisteredDevice(device);

				if (device != null)
				{
					// Only the first saved device whose MAC matches is updated.
					for (String key : mConnectedDevices.keySet())
					{
						BleDevice bleDevice = mConnectedDevices.get(key);
						if (bleDevice != null && bleDevice.getMacAddress().equals(device.getAddress()))
						{
							setDeviceConnected(bleDevice, false);
							break;
						}
					}
				}

				if (bleServerCallback != null)
				{
					sendConnectedDevices(bleServerCallback);
				}
			}
		}

		// Reads of the connect characteristic return the exact time, reads of the Wi‑Fi
		// characteristic return local time info, and any other characteristic is refused with
		// GATT_FAILURE; the requested offset is ignored and 0 is sent back.
		@Override
		public void onCharacteristicReadRequest(BluetoothDevice device,
												int requestId,
												int offset,
												BluetoothGattCharacteristic characteristic)
		{
			long now = System.currentTimeMillis();
			if (TimeProfile.CONNECT_BLE_CHARACTERISTIC.equals(characteristic.getUuid()))
			{
				Log.v(TAG, "Read CurrentTime");
				mBluetoothGattServer.sendResponse(device,
						requestId,
						BluetoothGatt.GATT_SUCCESS,
						0,
						TimeProfile.getExactTime(now, (byte) 0));
			} else if (TimeProfile.WIFI_CHARACTERISTIC.equals(characteristic.getUuid()))
			{
				Log.v(TAG, "Read LocalTimeInfo");
				mBluetoothGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0,
						TimeProfile.getLocalTimeInfo(now));
			} else
			{
				// Invalid characteristic
				Log.w(TAG, "Invalid Characteristic Read", new LogData().add("uuid", characteristic.getUuid()));
				mBluetoothGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_FAILURE, 0, null);
			}
		}

		// Decodes a write by its first byte and reassembles gateway chunks, then posts parsing and
		// the GATT response to the main looper; the response for the connect and Wi‑Fi
		// characteristics is sent from that runnable, not from this callback.
		@Override
		public void onCharacteristicWriteRequest(final BluetoothDevice device,
												 int requestId,
												 final BluetoothGattCharacteristic characteristic,
												 boolean preparedWrite,
												 boolean responseNeeded,
												 int offset,
												 byte[] value)
		{
			byte[] finalValue = value;
			// A null or empty value counts as neither binary form and takes the JSON path.
			boolean isBinaryData = (value != null && value.length > 0)?(value[0] == PREFIX_BINARY_PCK):false;
			boolean isBinaryGatewayData = (value != null && value.length > 0)?(value[0] == PREFIX_BINARY_PCK_GATEWAY):false;

			Log.v(TAG, "onCharacteristicWriteRequest, preparedWrite: " + preparedWrite + ", isBinaryData: " + isBinaryData + ", isBinaryGatewayData: " + isBinaryGatewayData + ", value: " + byteArrayToHex(value));

			long now = System.currentTimeMillis();
			// Example: a packet split over three 0x05 writes gets two interim GATT_SUCCESS replies
			// carrying the current time, and the third write yields the joined bytes, drops the
			// collector and carries on as binary data.
			if(isBinaryGatewayData)
			{
				BleDataCollector dataCollector = dataCollectorHandler.addBleDataCollectorIfNotExists(device, characteristic);
				dataCollector.addData(value);

				finalValue = dataCollector.getTotalData();
				if(finalValue == null)
				{
					Log.v(TAG, "not received all data yet...");
					mBluetoothGattServer.sendResponse(device,
							requestId,
							BluetoothGatt.GATT_SUCCESS,
							0,
							TimeProfile.getExactTime(now, (byte) 0));
					return;
				} else
				{
					Log.v(TAG, "received ALL data: " + byteArrayToHex(finalValue) + ", remove data collector...");

					dataCollectorHandler.removeBleDataCollectors(device, characteristic);
					isBinaryData = true;
				}
			}

			if (TimeProfile.CONNECT_BLE_CHARACTERISTIC.equals(characteristic.getUuid()))
			{
				Log.v(TAG, "CONNECT_BLE_CHARACTERISTIC");
				// Copied into finals because the runnable reads them after this callback has
				// returned.
				final byte[] tmpValue = finalValue;
				final boolean tmpIsBinaryData = isBinaryData;
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						try
						{
							if (characteristic.getUuid().equals(TimeProfile.CONNECT_BLE_CHARACTERISTIC))
							{
								List<BleResult> bleResults;

								bleResults = parseBleResults(tmpValue, tmpIsBinaryData);

								// An empty result list counts as a parse failure and is answered
								// with GATT_FAILURE.
								if (bleResults.size() == 0)
								{
									throw new Exception("failed to parse value");
								}

								for (BleResult bleResult : bleResults)
								{
									BleDevice receivedBleDevice = bleResult.getBleDevice();
									// A known setup key reuses the saved object, which only gets
									// its connected flag and MAC refreshed; the keep-alive, binary
									// and LAN flags below come from this report.
									BleDevice savedBleDevice = mConnectedDevices.get(receivedBleDevice.getSetupKey());

									boolean keepAlive = receivedBleDevice.isKeepAlive();
									boolean binaryCommandSupported = receivedBleDevice.isBinaryCmdSupported();
									// LAN support is inferred from the presence of a link-detected
									// value in the report.
									boolean lanSupported = (receivedBleDevice.getLinkDetected() != null);

									if (savedBleDevice == null)
									{
										savedBleDevice = bleResult.getBleDevice();

										setDeviceConnected(savedBleDevice, true);

										savedBleDevice.setMacAddress(device.getAddress());

										mConnectedDevices.put(savedBleDevice.getSetupKey(), savedBleDevice);
									} else
									{
										savedBleDevice.setConnected(true);
										savedBleDevice.setMacAddress(device.getAddress());
									}

									// Registration uses the flags from this report, replaces any
									// older entry for the same address, and may start the
									// keep-alive loop.
									addRegisteredDevice(device, keepAlive, binaryCommandSupported, lanSupported);

									if (bleServerCallback != null)
									{
										sendConnectedDevices(bleServerCallback);
									}
								}

								// One GATT response per write, sent after every result in the
								// write has been handled.
								mBluetoothGattServer.sendResponse(device,
										requestId,
										BluetoothGatt.GATT_SUCCESS,
										0,
										TimeProfile.getExactTime(now, (byte) 0));

								// Called after the response; it returns at once if a loop is
								// already scheduled.
								handleKeepAliveHandler();
							}
						}
						catch (Exception e)
						{
							// Any parse or handling exception, JSON syntax errors included, ends
							// in a single GATT_FAILURE response.
							Log.v(TAG, e.getMessage());
							mBluetoothGattServer.sendResponse(device,
									requestId,
									BluetoothGatt.GATT_FAILURE,
									0,
									TimeProfile.getExactTime(now, (byte) 0));
						}
					}
				});

				// Save reference to inform this device when update with notifyCharacteristicChanged
				mCharacteristic = characteristic;
			}

			else if (TimeProfile.WIFI_CHARACTERISTIC.equals(characteristic.getUuid()))
			{
				Log.v(TAG, "Read LocalTimeInfo");
				// Text form of the raw value, used only in the error log below.
				final String dataString = new String(finalValue).trim();

				final byte[] tmpValue = finalValue;
				final boolean tmpIsBinaryData = isBinaryData;
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						try
						{
							List<BleResult> bleResults;

							// Each parsed result is routed by command: scan status and scan
							// results to scanWifiCallback, Wi‑Fi connect status and LAN status to
							// their callbacks under syncNetworkConnectCallback; other commands are
							// skipped, and the write is still answered with success.
							bleResults = parseBleResults(tmpValue, tmpIsBinaryData);

							for (BleResult bleResult : bleResults)
							{

								if (bleResult == null)
								{
									throw new Exception("failed to parse value");
								}

								if (bleResult.getCommand() == Ble.BleResults.SCAN_WIFI_STATUS.getValue() || bleResult.getCommand() == Ble.BleResults.SCAN_WIFI_RESULT.getValue())
								{
									try
									{
										// A failure inside the scan callback is swallowed so that
										// later results in the same write are still routed.
										if (scanWifiCallback != null)
										{
											scanWifiCallback.callback(bleResult);
										}
									} catch (Exception e)
									{
										e.printStackTrace();
									}
								} else if (bleResult.getCommand() == Ble.BleResults.CONNECT_WIFI_STATUS.getValue())
								{
									synchronized (syncNetworkConnectCallback)
									{
										if (wifiConnectCallback != null)
										{
											wifiConnectCallback.callback(new BleWifiConnectCall.BleConnectWifiCallResponse(bleResult));
										}
									}
								} else if (bleResult.getCommand() == Ble.BleResults.CONNECT_LAN_STATUS.getValue())
								{
									synchronized (syncNetworkConnectCallback)
									{
										if (lanConnectCallback != null)
										{
											// Only the result value reaches the LAN callback, and
											// the callback stays set for further status reports.
											SetLanConfigOnBlePeripheralCall.SetLanConfigOnBlePeripheralResponse response = new SetLanConfigOnBlePeripheralCall.SetLanConfigOnBlePeripheralResponse(bleResult.getResult());
											lanConnectCallback.callback(response);
										}
									}
								}
							}

							// Answer with the "LocalTimeInfo" of the current time
							mBluetoothGattServer.sendResponse(device,
									requestId,
									BluetoothGatt.GATT_SUCCESS,
									0,
									TimeProfile.getLocalTimeInfo(now));
						}
						catch (Exception e)
						{
							Log.w(TAG, e, "onCharacteristicWriteRequest errorrequestId: " + requestId + ", offset: " + offset + ", preparedWrite: " + preparedWrite + ", responseNeeded: " + responseNeeded + ", data: " + dataString);
							mBluetoothGattServer.sendResponse(device,
									requestId,
									BluetoothGatt.GATT_FAILURE,
									0,
									TimeProfile.getLocalTimeInfo(now));
						}
					}
				});
			} else
			{
				// Invalid characteristic
				Log.w(TAG, "Invalid Characteristic Read", new LogData().add("uuid", characteristic.getUuid()));
				// Writes to any other characteristic are refused without parsing.
				mBluetoothGattServer.sendResponse(device,
						requestId,
						BluetoothGatt.GATT_FAILURE,
						0,
						null);
			}
		}

		@Override
		public void onDescriptorReadRequest(BluetoothDevice device,
											int requestId,
											int offset,
											BluetoothGattDescriptor descriptor)
		{
			// Reports notifications enabled only when this exact device object is in the
			// registered set.
			if (TimeProfile.CLIENT_CONFIG.equals(descriptor.getUuid()))
			{
				byte[] value = deviceIsIncludedInList(device) ?
						BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE :
						BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;

				mBluetoothGattServer.sendResponse(device,
						requestId,
						BluetoothGatt.GATT_SUCCESS,
						0,
						value);
				Log.v(TAG, "Config descriptor read");
			} else
			{
				Log.w(TAG, "Unknown descriptor read request");
				mBluetoothGattServer.sendResponse(device,
						requestId,
						BluetoothGatt.GATT_FAILURE,
						0,
						null);
			}
		}

		@Override
		public void onDescriptorWriteRequest(BluetoothDevice device,
											 int requestId,
											 BluetoothGattDescriptor descriptor,
											 boolean preparedWrite,
											 boolean responseNeeded,
											 int offset,
											 byte[] value)
		{
			if (TimeProfile.CLIENT_CONFIG.equals(descriptor.getUuid()))
			{
				// An enable write does not register the device, since registration comes from a
				// write to the connect characteristic; a disable write removes it by address.
				if (Arrays.equals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, value))
				{
					Log.v(TAG, "Subscribe device to notifications: " + device);
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {

						}
					});
				} else if (Arrays.equals(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE, value))
				{
					Log.v(TAG, "Unsubscribe device from notifications: " + device);
					removeRegisteredDevice(device);
				}

				// Replies only when the client asked for a response, unlike the characteristic
				// handlers, which always reply.
				if (responseNeeded)
				{
					mBluetoothGattServer.sendResponse(device,
							requestId,
							BluetoothGatt.GATT_SUCCESS,
							0,
							null);
				}
			} else
			{
				Log.w(TAG, "Unknown descriptor write request");
				if (responseNeeded)
				{
					mBluetoothGattServer.sendResponse(device,
							requestId,
							BluetoothGatt.GATT_FAILURE,
							0,
							null);
				}
			}
		}
	};

	private BroadcastReceiver mBluetoothReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// A missing state defaults to STATE_OFF; the turning-on and turning-off states are
			// ignored.
			int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
			switch (state)
			{
				case BluetoothAdapter.STATE_ON:
					startAdvertising();
					startServer();
					break;
				case BluetoothAdapter.STATE_OFF:
					stopServer();
					stopAdvertising();
					break;
				default:
					// Do nothing
					break;
			}

		}
	};

	/**
	 * Returns a new primary service built from the UUIDs declared on the server call, with one
	 * read/write characteristic that carries one descriptor; it is not added to any server here.
	 */
	public BluetoothGattService startServiceService()
	{

		UUID serviceUUiD = UUID.fromString(BleServerCall.SERVICE_UUID);
		UUID characteristicUUiD = UUID.fromString(BleServerCall.CHARACTERISTIC_UUID);
		BluetoothGattService service = new BluetoothGattService(serviceUUiD, BluetoothGattService.SERVICE_TYPE_PRIMARY);

		// This local shadows the field of the same name, so the field is left untouched.
		BluetoothGattCharacteristic mCharacteristic = new BluetoothGattCharacteristic(characteristicUUiD, BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);

		BluetoothGattDescriptor descriptor = new BluetoothGattDescriptor(UUID.fromString(BleServerCall.DISCRIPTOR_UUID), BluetoothGattDescriptor.PERMISSION_WRITE | BluetoothGattCharacteristic.PERMISSION_READ);

		mCharacteristic.addDescriptor(descriptor);

		service.addCharacteristic(mCharacteristic);

		return service;
	}

	// convert long to bytes
	public byte[] longToBytes(long l)
	{
		// Big-endian, ByteBuffer's default order: 1L becomes seven zero bytes followed by 0x01.
		ByteBuffer byteBuffer = ByteBuffer.allocate(Long.SIZE / 8);
		byteBuffer.putLong(l);
		byte[] result = byteBuffer.array();
		return result;
	}

	/**
	 * Reports STARTED with a list of all saved devices, connected or not, when any exist;
	 * otherwise reports ADVERTISING with no list. A null callback is ignored.
	 */
	public void sendConnectedDevices(Callback<Object> callback)
	{
		if(callback == null)
		{
			return;
		}

		if (mConnectedDevices.size() > 0)
		{

			// Iterates a copy, so removing entries during the walk leaves mConnectedDevices
			// intact.
			Hashtable<String, BleDevice> connectedDevices = new Hashtable<>(mConnectedDevices);

			List<BleDevice> devices = new ArrayList<>();

			Iterator<Map.Entry<String, BleDevice>> iterator = connectedDevices.entrySet().iterator();
			while (iterator.hasNext())
			{
				Map.Entry<String, BleDevice> entry = iterator.next();
				devices.add(entry.getValue());
				iterator.remove();
			}

			BleServerResponse response = new BleServerResponse();
			response.setBleStatus(BleServerCall.BleServerStatus.STARTED.getValue());
			response.setDevices(devices);

			callback.callback(response);

			Log.v(TAG, "sendConnectedDevices, mConnectedDevices.size(): " + mConnectedDevices.size());

		} else
		{
			BleServerResponse response = new BleServerResponse();
			response.setBleStatus(BleServerCall.BleServerStatus.ADVERTISING.getValue());
			callback.callback(response);
		}
	}

	/**
	 * Callbacks kept until a matching result arrives on the Wi‑Fi characteristic; each network
	 * call replaces the previous one.
	 */
	private Callback<Object> scanWifiCallback;
	private Callback<BleWifiConnectCall.BleConnectWifiCallResponse> wifiConnectCallback;
	private Callback<SetLanConfigOnBlePeripheralCall.SetLanConfigOnBlePeripheralResponse> lanConnectCallback;

	/**
	 * Clears any LAN callback, stores the scan callback and answers it once right away: NODEVICE
	 * when there are no devices or the setup key is unknown or not connected, otherwise SCANNING.
	 * Later scan results reach the same callback from the write handler.
	 */
	public void startWifiScan(String setupKey, Callback<Object> callback)
	{
		lanConnectCallback = null;
		scanWifiCallback = callback;

		BleResult scanWifiCallResponse = new BleResult(Ble.BleResults.SCAN_WIFI_RESULT.getValue());
		scanWifiCallResponse.setResult(BleWifiScanCall.ScanStatus.NODEVICE.getValue());

		if ((mConnectedDevices.size() > 0) && (mRegisteredDevices.size() > 0))
		{

			BleDevice bleDevice = mConnectedDevices.get(setupKey);
			if (bleDevice == null || !bleDevice.isConnected())
			{
				scanWifiCallback.callback(scanWifiCallResponse);
				return;
			}

			scanWifiCallResponse.setResult(BleWifiScanCall.ScanStatus.SCANNING.getValue());

			String bleDeviceMac = bleDevice.getMacAddress();
			// The SCANNING status is set before this search; the scan command goes to the first
			// registered device whose address matches the saved MAC, ignoring case.
			for (RegisteredBleDevice device : mRegisteredDevices)
			{
				if (device.getBluetothDevice().getAddress().equalsIgnoreCase(bleDeviceMac))
				{

					BleCommand bleCommand = new BleCommand(Ble.BleCommands.SCAN_WIFI.getValue());

					try
					{
						sendCommand(bleCommand, device);
					} catch (Exception e)
					{
						e.printStackTrace();
						Log.w(TAG, "send startWifiScan failed");
					}
					break;
				}
			}
		}

		scanWifiCallback.callback(scanWifiCallResponse);
		return;
	}

	/**
	 * Encodes the command as binary when the device reported support for it, else as JSON text,
	 * and sends it as a notification on the saved connect characteristic. Without a server or a
	 * saved characteristic it only reports STOPPED to the callback.
	 */
	public void sendCommand(BleCommand command, RegisteredBleDevice registeredDevice) throws InvalidParameterException
	{
		boolean binaryCommandSupported = registeredDevice.getBinaryCommandSupported();

		if (mBluetoothGattServer == null || mCharacteristic == null)
		{
			if (bleServerCallback != null)
			{
				BleServerResponse response = new BleServerResponse();
				response.setBleStatus(BleServerCall.BleServerStatus.STOPPED.getValue());
				bleServerCallback.callback(response);
			}
			return;
		}

		byte[] data;

		if(binaryCommandSupported)
		{
			data = BleBinaryEncrypter.Companion.parseBleCommandToBinary(command);
		}
		else
		{
			String dataString = gson.toJson(command);
			data = dataString.getBytes();
		}

		mCharacteristic.setValue(data);
		mBluetoothGattServer.notifyCharacteristicChanged(registeredDevice.getBluetothDevice(), mCharacteristic, false);

		// The command data is not logged, it may contain network credentials
		if(binaryCommandSupported)
		{
			Log.v(TAG, "sendCommand in binary, device: " + registeredDevice.getBluetothDevice().getAddress());

		}
		else
		{
			Log.v(TAG, "sendCommand, device: " + registeredDevice.getBluetothDevice().getAddress());
		}
	}

	/**
	 * A null device is ignored, since the callers pass lookups that may return null.
	 */
	private void setDeviceConnected(BleDevice device, boolean connected)
	{
		if (device != null)
		{
			device.setConnected(connected);
		}
	}

	/**
	 * Schedules a loop only when none is running and at least one registered device supports
	 * keep-alive. Each run, three seconds after the previous one, sends KEEP_ALIVE with the
	 * first-byte id to those devices, then reschedules itself while any remain or clears the
	 * running flag.
	 */
	private void handleKeepAliveHandler()
	{
		if (isKeepAliveHandlerRunning)
		{
			Log.v(TAG, "keep alive handler already running");
			return;
		}

		// Drops any queued run first, so at most one keep-alive runnable is pending from this
		// path.
		keepAliveHandler.removeCallbacksAndMessages(null);

		synchronized (syncRegisteredDevices)
		{
			if (getKeepAliveRegisteredDevicesCount() > 0)
			{
				Log.v(TAG, "start keep alive handler...");

				keepAliveHandler.postDelayed(new Runnable() {
					@Override
					public void run()
					{
						try
						{
							synchronized (syncRegisteredDevices)
							{
								Log.v(TAG, "keep alive handler executing");

								BleCommand bleCommand = new BleCommand(Ble.BleCommands.KEEP_ALIVE.getValue(), firstByteRandomDeviceId);

								for (RegisteredBleDevice device : mRegisteredDevices)
								{
									if ((device != null) && (device.getKeepAliveSupported()))
									{
										try
										{
											sendCommand(bleCommand, device);
										} catch (Exception e)
										{
											Log.w(TAG, e, "sendCommand in keep alive failed");
										}
									}
								}
							}
						} catch (Exception e)
						{
							Log.w(TAG, e, "handleKeepAliveHandler error");
						} finally
						{
							// Rescheduling sits in finally so an exception during a run does not
							// end the loop while keep-alive devices remain.
							synchronized (syncRegisteredDevices)
							{
								keepAliveHandler.removeCallbacksAndMessages(null);

								if (getKeepAliveRegisteredDevicesCount() > 0)
								{
									Log.v(TAG, "restart keep alive handler...");

									keepAliveHandler.postDelayed(this, 3000);
									isKeepAliveHandlerRunning = true;
								} else
								{
									Log.v(TAG, "STOP keep alive handler...");

									isKeepAliveHandlerRunning = false;
								}
							}
						}
					}
				}, 3000);

				isKeepAliveHandlerRunning = true;
			} else
			{
				Log.v(TAG, "don't start keep alive handler, no mKeepAliveRegisteredDevices");
			}
		}
	}

	/**
	 * Counts registered devices with keep-alive support, skipping null entries; a count of 0 stops
	 * or prevents the loop.
	 */
	private int getKeepAliveRegisteredDevicesCount()
	{
		synchronized (syncRegisteredDevices)
		{
			int count = 0;
			for (RegisteredBleDevice device : mRegisteredDevices)
			{
				if ((device != null) && (device.getKeepAliveSupported()))
				{
					count++;
				}
			}
			return count;
		}
	}

	/**
	 * Compares by reference, so a different BluetoothDevice object for the same address counts as
	 * absent.
	 */
	private boolean deviceIsIncludedInList(BluetoothDevice device)
	{
		synchronized (syncRegisteredDevices)
		{
			for (RegisteredBleDevice d : mRegisteredDevices)
			{
				if (d.getBluetothDevice() == device)
				{
					return true;
				}
			}

			return false;
		}
	}

	/**
	 * Binary data is decoded by calling decryptBinaryToBleResult on the same array until it
	 * returns null, collecting each non-null result; text data yields exactly one result.
	 */
	private List<BleResult> parseBleResults(byte[] data, boolean isBinaryData)
	{
		List<BleResult> bleResults = new ArrayList<>();

		if(isBinaryData)
		{
			BleBinaryDecrypter bleBinaryDecrypter = new BleBinaryDecrypter(1);

			BleResult bleResult;
			String savedWifiMac = null;
			do {
				bleResult = bleBinaryDecrypter.decryptBinaryToBleResult(data);

				if(bleResult != null)
				{
					// The first non-null WLAN MAC among the results is copied onto that result and
					// every later one; results before it keep their null.
					if(savedWifiMac == null)
					{
						savedWifiMac = bleResult.getWlanMacAddress();
					}

					if(savedWifiMac != null)
					{
						bleResult.setWlanMacAddress(savedWifiMac);
					}

					bleResults.add(bleResult);
				}
			} while(bleResult != null);

		}
		else
		{
			// Text path: trims, passes through replaceSpecialChar, and needs a JSON object;
			// anything else throws, and the caller answers GATT_FAILURE.
			String dataString = new String(data).trim();
			String parsed = BleBinaryDecrypter.Companion.replaceSpecialChar(dataString);

			Gson gson = new Gson();
			JsonObject jsonObject = JsonParser.parseString(parsed).getAsJsonObject();

			Log.v(TAG, "parsed OK, isJSON, parsed: " + parsed);

			bleResults.add(gson.fromJson(jsonObject, BleResult.class));
		}

		return bleResults;
	}

	/**
	 * Example: {0x04, 0xab} gives " 04 AB" with a leading space before each byte; null gives an
	 * empty string.
	 */
	public static String byteArrayToHex(byte[] a)
	{
		if(a == null)
		{
			return "";
		}
		StringBuilder sb = new StringBuilder(a.length * 2);
		for (byte b : a)
			sb.append(String.format(" %02x", b).toUpperCase());
		return sb.toString();
	}

	/**
	 * Ignores a null device. Under the lock it replaces any entry with the same address and may
	 * start keep-alive while still holding the lock, which handleKeepAliveHandler takes again;
	 * Java monitors are reentrant, so this does not block.
	 */
	private void addRegisteredDevice(BluetoothDevice device, boolean keepAlive, boolean binaryCommandSupported, boolean lanSupported)
	{
		if (device == null)
		{
			return;
		}

		synchronized (syncRegisteredDevices)
		{

			RegisteredBleDevice newRegisteredDevice = new RegisteredBleDevice(device, keepAlive, binaryCommandSupported, lanSupported);

			{
				Iterator<RegisteredBleDevice> iterator = mRegisteredDevices.iterator();
				while (iterator.hasNext())
				{
					RegisteredBleDevice registeredDevice = iterator.next();
					if (isSameAddress(registeredDevice, device))
					{
						iterator.remove();
					}
				}
			}

			mRegisteredDevices.add(newRegisteredDevice);

			if (keepAlive)
			{
				handleKeepAliveHandler();
			}
		}
	}

	/**
	 * True only when both sides and both addresses are non-null and the addresses match ignoring
	 * case.
	 */
	private static boolean isSameAddress(RegisteredBleDevice registeredDevice, BluetoothDevice newRegisteredDeviceBluetoothDevice)
	{
		return (registeredDevice != null) && (registeredDevice.getBluetothDevice().getAddress() != null) &&
				(newRegisteredDeviceBluetoothDevice != null) && (newRegisteredDeviceBluetoothDevice.getAddress() != null) &&
				registeredDevice.getBluetothDevice().getAddress().equalsIgnoreCase(newRegisteredDeviceBluetoothDevice.getAddress());
	}

	/**
	 * Removes every entry with the device's address; a null device is ignored.
	 */
	private void removeRegisteredDevice(BluetoothDevice device)
	{
		synchronized (syncRegisteredDevices)
		{
			if (device == null)
			{
				return;
			}

			Iterator<RegisteredBleDevice> iterator = mRegisteredDevices.iterator();
			while (iterator.hasNext())
			{
				RegisteredBleDevice registeredDevice = iterator.next();
				if (isSameAddress(registeredDevice, device))
				{
					iterator.remove();
				}
			}
		}
	}

	/**
	 * Stores the callback, then answers DISCONNECTED at once when there are no devices or the
	 * setup key is unknown or not connected. Otherwise it sends CONNECT_WIFI with the network
	 * settings to the registered device whose address exactly equals the saved MAC, and the answer
	 * comes later from a CONNECT_WIFI_STATUS result.
	 */
	public void bleConnectWifi(String setupKey, String wifiSSID, int encryptionType, String wifiPassword, String bssid, String countryCode, Callback<BleWifiConnectCall.BleConnectWifiCallResponse> callback)
	{
		synchronized (syncNetworkConnectCallback)
		{
			wifiConnectCallback = callback;
		}

		BleResult notConnected = new BleResult(Ble.BleResults.CONNECT_WIFI_STATUS.getValue());
		notConnected.setResult(BleWifiConnectCall.WifiStatus.DISCONNECTED.getValue());

		if ((mConnectedDevices.size() > 0) && (mRegisteredDevices.size() > 0))
		{

			BleDevice bleDevice = mConnectedDevices.get(setupKey);
			if (bleDevice == null || !bleDevice.isConnected())
			{
				callback.callback(new BleWifiConnectCall.BleConnectWifiCallResponse(notConnected));
				return;
			}

			String bleDeviceMac = bleDevice.getMacAddress();
			for (RegisteredBleDevice device : mRegisteredDevices)
			{
				if (device.getBluetothDevice().getAddress().equals(bleDeviceMac))
				{
					BleCommand bleCommand = new BleCommand(Ble.BleCommands.CONNECT_WIFI.getValue());
					BleCommand.WifiConfiguration wifiConfigurationToSend = new BleCommand.WifiConfiguration(wifiSSID, encryptionType, wifiPassword, bssid, countryCode);
					bleCommand.setWifiConfiguration(wifiConfigurationToSend);

					try
					{
						sendCommand(bleCommand, device);
					} catch (Exception e)
					{
						Log.w(TAG, e, "bleConnectWifi failed");
					}
					break;
				}
			}
		}
		else
		{
			callback.callback(new BleWifiConnectCall.BleConnectWifiCallResponse(notConnected));
		}
	}

	/**
	 * Runs entirely under syncNetworkConnectCallback and answers NOT_SUPPORTED, SEND_CONFIG,
	 * INVALID_CONFIG or DEVICE_NOT_CONNECTED. The callback is cleared after each of these except
	 * SEND_CONFIG, which keeps it for the later CONNECT_LAN_STATUS result.
	 */
	public void bleSetLanConfig(String setupKey, BleCommand.LanConfiguration lanConfig, Callback<SetLanConfigOnBlePeripheralCall.SetLanConfigOnBlePeripheralResponse> callback)
	{

		synchronized (syncNetworkConnectCallback)
		{
			lanConnectCallback = callback;

			if ((mConnectedDevices.size() > 0) && (mRegisteredDevices.size() > 0))
			{

				BleDevice bleDevice = mConnectedDevices.get(setupKey);
				if (bleDevice != null && bleDevice.isConnected())
				{
					String bleDeviceMac = bleDevice.getMacAddress();
					for (RegisteredBleDevice device : mRegisteredDevices)
					{
						if (device.getBluetothDevice().getAddress().equals(bleDeviceMac))
						{
							// LAN support is the flag recorded at registration from the
							// link-detected value.
							if(!device.getLanSupported())
							{
								SetLanConfigOnBlePeripheralCall.SetLanConfigOnBlePeripheralResponse lanConnectCallResponse = new SetLanConfigOnBlePeripheralCall.SetLanConfigOnBlePeripheralResponse(SetLanConfigOnBlePeripheralCall.LanConnectionState.NOT_SUPPORTED.getValue());
								lanConnectCallback.callback(lanConnectCallResponse);
								lanConnectCallback = null;
								return;
							}
							BleCommand bleCommand = new BleCommand(Ble.BleCommands.SET_LAN_CONFIG.getValue());
							bleCommand.setLanConfiguration(lanConfig);

							try
							{
								sendCommand(bleCommand, device);
								SetLanConfigOnBlePeripheralCall.SetLanConfigOnBlePeripheralResponse lanConnectCallResponse = new SetLanConfigOnBlePeripheralCall.SetLanConfigOnBlePeripheralResponse(SetLanConfigOnBlePeripheralCall.LanConnectionState.SEND_CONFIG.getValue());
								lanConnectCallback.callback(lanConnectCallResponse);
							} catch (InvalidParameterException e)
							{
								// Only InvalidParameterException, the exception sendCommand
								// declares, maps to INVALID_CONFIG; any other exception propagates
								// to the caller.
								Log.w(TAG, e, "bleConnectWifi failed, invalid parameter provided", new LogData().add("setupKey", setupKey).add("lanConfiguration", lanConfig));
								SetLanConfigOnBlePeripheralCall.SetLanConfigOnBlePeripheralResponse lanConnectCallResponse = new SetLanConfigOnBlePeripheralCall.SetLanConfigOnBlePeripheralResponse(SetLanConfigOnBlePeripheralCall.LanConnectionState.INVALID_CONFIG.getValue());
								lanConnectCallback.callback(lanConnectCallResponse);
								lanConnectCallback = null;
							}
							return;
						}
					}
				}
			}

			// Reached when the setup key is unknown or not connected, or when no registered device
			// matches its MAC.
			SetLanConfigOnBlePeripheralCall.SetLanConfigOnBlePeripheralResponse lanConnectCallResponse = new SetLanConfigOnBlePeripheralCall.SetLanConfigOnBlePeripheralResponse(SetLanConfigOnBlePeripheralCall.LanConnectionState.DEVICE_NOT_CONNECTED.getValue());
			lanConnectCallback.callback(lanConnectCallResponse);
			lanConnectCallback = null;
		}
	}

	/**
	 * ORs in the bit at pos, so setBit(0b0001, 2) gives 0b0101.
	 */
	private static byte setBit(byte b, int pos)
	{
		return (byte) (b | (1 << pos));
	}
}
