package com.Renrivo.android.slitte.Ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import com.Renrivo.android.chayns.calls.action.general.BleServerCall;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Gatt profile of the chayns ble server: the service the peripherals look for, its connect characteristic
 * (commands, current time) and its wifi characteristic (wifi/lan setup, local time info).
 * Times follow the bluetooth current time service: exact time 256 and local time information.
 */
public class TimeProfile
{
	public static final UUID TIME_SERVICE = UUID.fromString(BleServerCall.SERVICE_UUID);
	public static final UUID CONNECT_BLE_CHARACTERISTIC = UUID.fromString(BleServerCall.CHARACTERISTIC_UUID);
	public static final UUID WIFI_CHARACTERISTIC = UUID.fromString("7a3e7a73-5bdb-405c-bc19-d4f5b13ab9b1");
	public static final UUID CLIENT_CONFIG = UUID.fromString(BleServerCall.DISCRIPTOR_UUID);

	public static BluetoothGattService createTimeService()
	{
		BluetoothGattService service = new BluetoothGattService(TIME_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		service.addCharacteristic(createCharacteristic(CONNECT_BLE_CHARACTERISTIC));
		service.addCharacteristic(createCharacteristic(WIFI_CHARACTERISTIC));
		return service;
	}

	private static BluetoothGattCharacteristic createCharacteristic(UUID uuid)
	{
		// Both characteristics are readable, writable and notifiable, and each carries a readable
		// and writable CLIENT_CONFIG descriptor.
		BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid,
				BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
				BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
		characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
				BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
		return characteristic;
	}

	/**
	 * Exact time 256: year (2 bytes, little endian), month, day, hours, minutes, seconds,
	 * day of week (1 = monday), fractions of a second in 1/256, adjust reason.
	 */
	public static byte[] getExactTime(long timestamp, byte adjustReason)
	{
		// Uses the default time zone, so the fields hold local time.
		Calendar time = Calendar.getInstance();
		time.setTimeInMillis(timestamp);

		byte[] field = new byte[10];
		int year = time.get(Calendar.YEAR);
		// Little endian: 2024 (0x07E8) gives 0xE8, then 0x07.
		field[0] = (byte) (year & 0xFF);
		field[1] = (byte) ((year >> 8) & 0xFF);
		// Calendar months start at 0.
		field[2] = (byte) (time.get(Calendar.MONTH) + 1);
		field[3] = (byte) time.get(Calendar.DATE);
		field[4] = (byte) time.get(Calendar.HOUR_OF_DAY);
		field[5] = (byte) time.get(Calendar.MINUTE);
		field[6] = (byte) time.get(Calendar.SECOND);
		int dayOfWeek = time.get(Calendar.DAY_OF_WEEK);
		// Calendar counts Sunday as 1 through Saturday as 7; this maps Monday to 1 and Sunday to
		// 7.
		field[7] = (byte) (dayOfWeek == Calendar.SUNDAY ? 7 : dayOfWeek - 1);
		// 500 ms gives 128 and 999 ms gives 255, so the value always fits a byte.
		field[8] = (byte) (time.get(Calendar.MILLISECOND) * 256 / 1000);
		field[9] = adjustReason;
		return field;
	}

	/**
	 * Local time information: time zone and daylight saving offset, each in 15 minute steps.
	 */
	public static byte[] getLocalTimeInfo(long timestamp)
	{
		TimeZone timeZone = TimeZone.getDefault();
		// Raw offset and daylight saving are sent separately; daylight saving counts only when the
		// timestamp falls inside it.
		int dstOffset = timeZone.inDaylightTime(new java.util.Date(timestamp)) ? timeZone.getDSTSavings() : 0;

		byte[] field = new byte[2];
		// 15 minutes is 900000 ms. UTC+1 gives 4 and UTC-5 gives -20; the division truncates
		// toward zero.
		field[0] = (byte) (timeZone.getRawOffset() / (15 * 60 * 1000));
		field[1] = (byte) (dstOffset / (15 * 60 * 1000));
		return field;
	}
}
