/*
 * Static helpers shared across the library: little- and big-endian byte and bit conversions, hex
 * and debug string formatting, and splitting BLE advertisement bytes into segments. They also
 * cover case-insensitive matching of Bluetooth devices and the device identity lookups that the
 * logging tags use. The class owns a shared pretty-printing Gson whose builder registers
 * serializers for the library's enums and settings. Callers can add adapters with
 * registerGsonTypeAdapter, but must then call rebuildPrettyGson before toPrettyJson uses them.
 */
package com.renrivo.labs.deviceControlLibrary.Util;

import android.bluetooth.BluetoothDevice;
import android.os.Build;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.renrivo.labs.deviceControlLibrary.DeviceAppSettings;
import com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.enums.BleActionResultType;
import com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.enums.BleErrorInfo;
import com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.enums.BleErrorType;
import com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.enums.BleIntentType;
import com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.enums.BleMatchMode;
import com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.enums.BleScanMode;
import com.renrivo.labs.deviceControlLibrary.DeviceBle.DeviceConnectionState;
import com.renrivo.labs.deviceControlLibrary.DeviceBle.ScanRecordSegment;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceBooking;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.ProgressErrorType;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.ProgressType;

import java.lang.reflect.Type;
import java.net.NetworkInterface;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.UUID;

public class BaseUtil {
	public static final int DEFAULT_DEVICE_TYPE = 0x00;

	public static final byte BLE_SCAN_RECORD_TYPE__VENDOR_SPECIFIC = (byte) 0xFF;
	public static final byte BLE_SCAN_RECORD_TYPE__16BIT_SERVICE_UUID_COMPLETE = (byte) 0x03;
	public static final byte BLE_SCAN_RECORD_TYPE__LOCALNAME = (byte) 0x09;

	private static final String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
	private static final String TAG = createTag(BaseUtil.class);

	/**
	 * Cache for getMacAddr; stays null until wlan0 has been read successfully.
	 */
	private static String wifiMac = null;

	public static String createTag(Class deviceClass) {
		return (deviceClass != null) ? deviceClass.getSimpleName() : "";
	}

	/**
	 * An interrupt ends the wait early; the exception is printed and not rethrown.
	 */
	static void sleep(int milli) {
		if (milli <= 0) return;
		try {
			Thread.sleep(milli);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each byte becomes two upper-case hex digits plus a space, so {0x0A, (byte)0xFF} gives "0A FF
	 * " with a trailing space; a null array gives "".
	 */
	public static String byteArrayToHex(byte[] a) {
		if (a == null) return "";
		try {
			StringBuilder sb = new StringBuilder(a.length * 2);
			for (byte b : a) {
				sb.append(String.format("%02x ", b).toUpperCase());
			}
			return sb.toString();
		} catch (Exception e) {
			LogUtil.w(TAG, e, "byteArrayToHex failed");
			return "";
		}
	}

	/**
	 * Formats as key: 'value', so ("id", "7") gives id: '7'; getLogParam prefixes ", " so it can
	 * follow a first parameter.
	 */
	public static String getFirstLogParam(String key, String value) {
		return key + ": '" + value + "'";
	}

	public static String getLogParam(String key, String value) {
		return ", " + getFirstLogParam(key, value);
	}

	/**
	 * Keeps only the low 8 bits of each int, so 255 becomes -1 and 256 becomes 0.
	 */
	public static byte[] toByteArray(int[] data) {
		byte[] res = new byte[data.length];
		for (int i = 0; i < data.length; i++) {
			res[i] = (byte) data[i];
		}
		return res;
	}

	/**
	 * Little-endian, with bVal0 as the lowest byte: (0x01, 0x02, 0x03) gives 0x030201 = 197121.
	 */
	public static int getUInt(byte bVal0, byte bVal1, byte bVal2) {
		return getUInt(bVal0, bVal1) | ((bVal2 & 0xFF) << 16);
	}

	/**
	 * When bVal3 is 0x80 or above the result is a negative int, because bit 31 is set.
	 */
	public static int getUInt(byte bVal0, byte bVal1, byte bVal2, byte bVal3) {
		return getUInt(bVal0, bVal1, bVal2)
			| ((bVal3 & 0xFF) << 24);
	}

	/**
	 * Each byte is widened straight to a char with no charset decoding; offset + size must not
	 * exceed data.length.
	 */
	public static String toString(byte[] data, int offset, int size) {
		String res = "";
		for (int i = offset; i < offset + size; i++) {
			res += (char) data[i];
		}
		return res;
	}


	/**
	 * Zero-pads to eight digits: 5 gives "00000101" and -1 gives "11111111".
	 */
	public static String toBinaryString(byte b) {
		return String.format("%8s", Integer.toBinaryString(b & 0xFF)).replace(' ', '0');
	}


	public static String removeNullChars(String s) {
		return (s != null) ? s.replace("\0", "") : "";
	}

	/**
	 * Signed rendering, so (byte)0xFF shows as -1; getPrettyStringUInt8 masks with 0xff and shows
	 * 255.
	 */
	public static String getPrettyString(byte[] a) {
		if (a == null) return "[]";
		String[] si = new String[a.length];

		for (int i = 0; i < a.length; i++) {
			si[i] = String.valueOf(a[i]);
		}

		return Arrays.toString(si);
	}

	public static String getPrettyStringUInt8(byte[] a) {
		if (a == null) return "[]";
		String[] si = new String[a.length];

		for (int i = 0; i < a.length; i++) {
			si[i] = String.valueOf(a[i] & 0xff);
		}

		return Arrays.toString(si);
	}

	public static String getPrettyString(int[] a) {
		if (a == null) return "[]";
		String[] si = new String[a.length];

		for (int i = 0; i < a.length; i++) {
			si[i] = String.valueOf(a[i]);
		}

		return Arrays.toString(si);
	}

	/**
	 * Expects an even number of hex digits: "1aFF" gives {0x1A, (byte)0xFF}, while an odd length
	 * reads past the end and throws.
	 */
	public static byte[] hexStringToByteArray(String s) {
		int len = s.length();
		byte[] data = new byte[len / 2];
		for (int i = 0; i < len; i += 2) {
			data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
				+ Character.digit(s.charAt(i + 1), 16));
		}
		return data;
	}

	public static Double toDouble(String s) {
		return Double.parseDouble(s);
	}


	/**
	 * Returns the wlan0 hardware address as twelve lower-case hex digits with no separators,
	 * cached after the first success. If wlan0 reports no address the result is "" and nothing is
	 * cached. If no wlan0 interface exists or the lookup throws, the colon-separated literal below
	 * is returned, also uncached, so the next call tries again.
	 */
	public static String getMacAddr() {
		if (wifiMac != null) return wifiMac;
		try {
			List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
			for (NetworkInterface intf : interfaces) {
				if (!intf.getName().equalsIgnoreCase("wlan0")) continue;

				byte[] mac = intf.getHardwareAddress();
				if (mac == null) return "";

				StringBuilder buf = new StringBuilder();
				for (byte aMac : mac) {
					buf.append(String.format("%02x", aMac & 0xFF) + ":");

				}
				// Drops the trailing colon left by the loop.
				if (buf.length() > 0) {
					buf.deleteCharAt(buf.length() - 1);
				}
				wifiMac = buf.toString();

				if (wifiMac != null) {
					wifiMac = wifiMac.replace(":", "");
				}
				return wifiMac;
			}
		} catch (Exception e) {
			LogUtil.e(TAG, e, "getMacAddr failed");
		}
		return "02:00:00:00:00:00";
	}

	/**
	 * Appends insertString right after the character at insertIndex, so ("abcd", "X", 1) gives
	 * "abXcd". An index that is negative, or at or beyond the length, inserts nothing, and null
	 * inputs count as "".
	 */
	public static String insertString(String baseString, String insertString, int insertIndex) {
		baseString = (baseString != null) ? baseString : "";
		insertString = (insertString != null) ? insertString : "";

		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < baseString.length(); i++) {
			sb.append(baseString.charAt(i));
			if (i == insertIndex) {
				sb.append(insertString);
			}
		}

		return sb.toString();
	}

	/**
	 * data must be non-empty; the bytes are decoded with the platform default charset before the
	 * last char is checked.
	 */
	public static boolean lastCharIsNullChar(byte[] data) {
		String s = new String(data);
		return s.charAt(s.length() - 1) == '\0';
	}


	/**
	 * Avoids repeating the maker when the model already starts with it: maker "abc" with model
	 * "abc x1" gives "Abc X1", while maker "abc" with model "z9" gives "Abc z9" and leaves the
	 * model as is. Any exception yields "".
	 */
	public static String getDeviceName() {
		try {
			String manufacturer = Build.MANUFACTURER;
			String model = Build.MODEL;
			if (model.startsWith(manufacturer)) {
				return capitalize(model);
			} else {
				return capitalize(manufacturer) + " " + model;
			}
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Upper-cases the first letter at the start and after any whitespace; non-letters in between
	 * keep the capital pending, so "1st 2nd" becomes "1St 2Nd".
	 */
	private static String capitalize(String s) {
		if (TextUtils.isEmpty(s)) {
			return s;
		}

		char[] arr = s.toCharArray();
		boolean capitalizeNext = true;

		StringBuilder phrase = new StringBuilder();
		for (char c : arr) {
			if (capitalizeNext && Character.isLetter(c)) {
				phrase.append(Character.toUpperCase(c));
				capitalizeNext = false;
				continue;
			} else if (Character.isWhitespace(c)) {
				capitalizeNext = true;
			}
			phrase.append(c);
		}

		return phrase.toString();
	}


	public static final Gson gson = new Gson();

	/**
	 * Must stay declared before prettyGson, whose static initializer builds from this builder.
	 */
	private static final GsonBuilder prettyGsonBuilder = getPrettyGsonBuilder();
	private static final Object syncPrettyGson = new Object();
	/**
	 * Replaced under syncPrettyGson by rebuildPrettyGson; toPrettyJson reads it under the same
	 * lock.
	 */
	private static Gson prettyGson = getPrettyGson();

	private static GsonBuilder getPrettyGsonBuilder() {
		// A DeviceBooking instance serves as the exclusion strategy that decides which fields and
		// classes are left out of the JSON.
		GsonBuilder gsonBuilder = new GsonBuilder()
			.setExclusionStrategies(new DeviceBooking())
			.setPrettyPrinting();

		gsonBuilder.registerTypeAdapter(DeviceAppSettings.class, new DeviceAppSettings.DeviceAppSettingsSerializer());

		gsonBuilder.registerTypeAdapter(BleErrorInfo.class, new BleErrorInfo.BleErrorInfoSerializer());
		gsonBuilder.registerTypeAdapter(BleErrorType.class, new BleErrorType.BleErrorTypeSerializer());
		gsonBuilder.registerTypeAdapter(BleIntentType.class, new BleIntentType.BleIntentTypeSerializer());
		gsonBuilder.registerTypeAdapter(BleActionResultType.class, new BleActionResultType.BleSendResultTypeSerializer());

		gsonBuilder.registerTypeAdapter(ProgressErrorType.class, new ProgressErrorType.ProgressErrorTypeSerializer());
		gsonBuilder.registerTypeAdapter(ProgressType.class, new ProgressType.ProgressTypeSerializer());

		gsonBuilder.registerTypeAdapter(BleMatchMode.class, new BleMatchMode.DeviceMatchModeSerializer());
		gsonBuilder.registerTypeAdapter(BleScanMode.class, new BleScanMode.DeviceScanModeSerializer());
		gsonBuilder.registerTypeAdapter(DeviceConnectionState.class, new DeviceConnectionState.DeviceConnectionStateSerializer());

		return gsonBuilder;
	}

	private static Gson getPrettyGson() {
		return prettyGsonBuilder.create();
	}

	/**
	 * Changes only the builder; the active prettyGson keeps its old adapters until
	 * rebuildPrettyGson runs.
	 */
	public static void registerGsonTypeAdapter(Type type, Object gsonTypeAdapter) {
		prettyGsonBuilder.registerTypeAdapter(type, gsonTypeAdapter);
	}

	public static void rebuildPrettyGson() {
		synchronized (syncPrettyGson) {
			prettyGson = getPrettyGson();
		}
	}

	public static String toPrettyJson(Object object) {
		String res;
		synchronized (syncPrettyGson) {
			res = prettyGson.toJson(object);
		}

		return res;
	}

	/**
	 * Two nulls count as equal and a single null as unequal; otherwise both sides are lower-cased
	 * before comparing.
	 */
	public static boolean equalsIgnoreCase(String a, String b) {
		if (a == null && b == null) return true;
		if ((a == null && b != null)
			|| (a != null && b == null)) return false;
		return a.toLowerCase().equals(b.toLowerCase());
	}

	/**
	 * 62 characters: upper-case letters, lower-case letters, then digits.
	 */
	private static final String fullAlphabet = alphabet + alphabet.toLowerCase() + "1234567890";

	/**
	 * Draws each character uniformly from fullAlphabet using a new Random per call; a size of 0 or
	 * less gives "".
	 */
	public static String getRandomString(int size) {
		StringBuilder sb = new StringBuilder();
		Random rnd = new Random();
		for (int i = 0; i < size; i++)
			sb.append(fullAlphabet.charAt(rnd.nextInt(fullAlphabet.length())));
		return sb.toString();
	}

	/**
	 * Colons are stripped first, so "0A:1B" and "0A1B" both give {0x0A, 0x1B}; the same
	 * even-length rule as hexStringToByteArray applies.
	 */
	public static byte[] macStringToByteArray(String string) {
		string = string.replace(":", "");
		int len = string.length();
		byte[] data = new byte[len / 2];
		for (int i = 0; i < len; i += 2) {
			data[i / 2] = (byte) ((Character.digit(string.charAt(i), 16) << 4)
				+ Character.digit(string.charAt(i + 1), 16));
		}
		return data;
	}

	// Splits raw advertisement data into length-prefixed segments (length, type, payload)
	public static ScanRecordSegment[] extractScanRecordSegments(byte[] raw) {
		// raw must be non-null.
		if (raw.length <= 0) return new ScanRecordSegment[0];

		List<ScanRecordSegment> segments = new ArrayList<>();

		// -1 means the next byte is a length byte; a length counts the type byte plus the payload.
		int bytesPerSegment = -1;
		// For {0x02, 0x01, 0x06, 0x03, 0x03, 0xAA, 0xBB, 0x00} this yields a segment of size 1,
		// type 0x01, data {0x06}, then one of size 2, type 0x03, data {0xAA, 0xBB}; the 0x00
		// length then stops parsing.
		for (int i = 0; i < raw.length; i++) {
			if (bytesPerSegment < 0) {
				bytesPerSegment = getUByte(raw[i]);
				continue;
			}

			// A zero length ends the record, such as the zero padding after the last segment.
			if (bytesPerSegment == 0) break;

			byte recordType = raw[i];
			bytesPerSegment--;

			// A length of 1 carries a type with no payload and adds no segment.
			if (bytesPerSegment > 0) {
				byte[] data = new byte[bytesPerSegment];

				// If the declared length runs past the end of raw, the missing payload bytes stay
				// 0 and the segment still reports the declared size.
				for (int d = 0; d < bytesPerSegment; d++) {
					if (d >= raw.length) break;
					if (i + 1 + d >= raw.length) break;
					data[d] = raw[i + 1 + d];
				}

				// Skips over the payload so the loop's own increment lands on the next length
				// byte.
				i += bytesPerSegment;
				segments.add(new ScanRecordSegment(bytesPerSegment, recordType, data));
			}

			bytesPerSegment = -1;
		}

		return segments.toArray(new ScanRecordSegment[0]);
	}

	/**
	 * Reads the first 16 bytes big-endian, with the first eight as the most significant half;
	 * fewer than 16 bytes throws BufferUnderflowException.
	 */
	public static UUID getUUIDFromBytes(final byte[] bytes) {
		ByteBuffer bb = ByteBuffer.wrap(bytes);
		Long high = bb.getLong();
		Long low = bb.getLong();
		return new UUID(high, low);
	}

	/**
	 * Case-insensitive match on the device address; a null device, mac or address gives false.
	 * hasName below applies the same rule to the device name.
	 */
	public static boolean hasMac(BluetoothDevice bluetoothDevice, String mac) {
		boolean hasMac = false;
		if (mac != null && bluetoothDevice != null) {
			String macAddr = bluetoothDevice.getAddress();

			if (macAddr != null) {
				if (macAddr.toUpperCase().equals(mac.toUpperCase())) {
					hasMac = true;
				}
			}
		}
		return hasMac;
	}

	public static boolean hasName(BluetoothDevice bluetoothDevice, String name) {
		boolean hasName = false;
		if (name != null && bluetoothDevice != null) {
			String bluetoothDeviceName = bluetoothDevice.getName();

			if (bluetoothDeviceName != null) {
				if (bluetoothDeviceName.toUpperCase().equals(name.toUpperCase())) {
					hasName = true;
				}
			}
		}
		return hasName;
	}

	/**
	 * False when oldValue is null, true when newValue is null, otherwise whether the two are
	 * equal; the overloads below follow the same rule.
	 */
	public static boolean valueIsSet(String oldValue, String newValue) {
		if (oldValue == null) return false;
		if (newValue == null) return true;

		return oldValue.equals(newValue);
	}

	public static boolean valueIsSet(Integer oldValue, Integer newValue) {
		if (oldValue == null) return false;
		if (newValue == null) return true;

		return oldValue.equals(newValue);
	}

	public static boolean valueIsSet(Byte oldValue, Byte newValue) {
		if (oldValue == null) return false;
		if (newValue == null) return true;

		return oldValue.equals(newValue);
	}

	public static boolean valueIsSet(Double oldValue, Double newValue) {
		if (oldValue == null) return false;
		if (newValue == null) return true;

		return oldValue.equals(newValue);
	}

	/**
	 * Position 0 is the least significant bit.
	 */
	public static boolean bitSet(byte b, int bitPosition) {
		return (b & (1 << bitPosition)) != 0;
	}

	/**
	 * Little-endian signed 16-bit: (0x00, 0x80) gives -32768 and (0xFF, 0xFF) gives -1, because
	 * the short cast sign-extends bit 15.
	 */
	public static int getSInt(byte LB, byte HB) {
		return (short) ((LB & 0xFF) | (HB << 8));
	}

	public static int getUByte(byte bVal0) {
		return bVal0 & 0xFF;
	}

	public static int getUInt(byte bVal0) {
		return  bVal0 & 0xFF;
	}

	/**
	 * Little-endian: (0x34, 0x12) gives 0x1234 = 4660.
	 */
	public static int getUInt(byte bVal0, byte bVal1) {
		return (bVal0 & 0xFF) | ((bVal1 & 0xFF) << 8);
	}

	/**
	 * Position 7 gives (byte)0x80 = -128; positions 8 to 31 give 0 after the cast.
	 */
	public static byte setBit(int pos) {
		int i = 1 << pos;
		return (byte)i;
	}

	/**
	 * Big-endian: 0x01020304 gives {1, 2, 3, 4}.
	 */
	public static byte[] splitInt(int value) {
		byte[] ret = new byte[]{
				(byte) (value >>> 24),
				(byte) (value >>> 16),
				(byte) (value >>> 8),
				(byte) value
		};
		return ret;
	}

	/**
	 * Keeps only the low 16 bits, high byte first: 0x1234 gives {0x12, 0x34}.
	 */
	public static byte[] splitShort(int value) {
		byte[] ret = new byte[]{
				(byte) ((value >> 8) & 0xFF),
				(byte) (value & 0xFF)
		};
		return ret;
	}
}
