/*
 * Holds the lock's BLE identifiers and helpers. parseDeviceInfo reads raw advertising bytes to
 * decide whether a device is a lock and whether it is in pairing mode. The accessors pull password
 * and key strings out of a command's actions by action type and check their lengths.
 * ViansLockModule uses the UUIDs and parseDeviceInfo while scanning and handling notifications.
 */
package com.renrivo.labs.vianslock;

import android.os.ParcelUuid;

import com.renrivo.labs.deviceControlLibrary.DeviceBle.ScanRecordSegment;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceAction;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceCommand;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.Exception.DeviceException;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.ProgressErrorType;
import com.renrivo.labs.deviceControlLibrary.Util.BaseUtil;
import com.renrivo.labs.deviceControlLibrary.Util.LogUtil;
import com.renrivo.labs.vianslock.ViansLockState.ViansLockAdvertisingData;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ViansLockUtil {
	private static final String TAG = BaseUtil.createTag(ViansLockUtil.class);

	/**
	 * The first vendor-data byte must hold one of these two values; any other value rejects the
	 * advertising.
	 */
	public static final byte MODE_NORMAL = (byte) 0x58;
	public static final byte MODE_PAIRING = (byte) 0x59;
	/**
	 * parseDeviceInfo requires the vendor data to be exactly this long: 10 bytes in normal mode
	 * and 6 in pairing mode.
	 */
	public static final byte MIN_LENGTH_NORMAL_MODE = (byte) 10;
	public static final byte MIN_LENGTH_PAIRING_MODE = (byte) 6;
	public static final byte LENGTH_KEY_INDEX = (byte) 6;

	public static final ParcelUuid serviceUuidDevice = ParcelUuid.fromString("000018f0-0000-1000-8000-00805f9b34fb");
	public static final ParcelUuid writeCharacteristicDevice = ParcelUuid.fromString("00002af1-0000-1000-8000-00805f9b34fb");
	/**
	 * Same UUID as notifyCharacteristicDevice, so the module's read-characteristic check matches
	 * incoming notifications.
	 */
	public static final ParcelUuid readCharacteristicDevice = ParcelUuid.fromString("00002af0-0000-1000-8000-00805f9b34fb");
	public static final ParcelUuid notifyCharacteristicDevice = ParcelUuid.fromString("00002af0-0000-1000-8000-00805f9b34fb");

	/**
	 * One-entry list built as an anonymous ArrayList subclass; it is passed to the scan in
	 * ViansLockModule.startBleScan.
	 */
	public static final List<ParcelUuid> notifyCharacteristics = new ArrayList<ParcelUuid>(){ { add(ViansLockUtil.notifyCharacteristicDevice); } };

	static void registerGsonTypeAdapters() {
		//currently no gsonTypeAdapter required for this module.
		BaseUtil.rebuildPrettyGson();
	}

	/**
	 * Returns non-null only when the vendor data and the UUID data both pass every check; every
	 * rejection, and any exception, yields null.
	 */
	public static ViansLockAdvertisingData parseDeviceInfo(byte[] scanRecordBytes) {
		try {
			ScanRecordSegment[] segments = BaseUtil.extractScanRecordSegments(scanRecordBytes);
			// Three or more segments are needed; a record with two or fewer is rejected.
			if (segments.length <= 2) return null;

			byte[] vendorData = null;
			byte[] uuidData = null;
			for (ScanRecordSegment segment : segments) {
				if (segment.getType()==-1) vendorData = segment.getValue();
				else if (segment.getType()==3) uuidData = segment.getValue();

				// The decision is made as soon as both values have been seen, and later segments
				// are never examined. If either is missing, the loop ends and null is returned.
				if (vendorData!=null && uuidData!=null) {
					//accepted if the uuid-16 = 0x18f0 and the vendor data has a known mode and 0 as second byte

					if (vendorData.length < 6) return null;

					boolean isModeNormal = vendorData[0] == MODE_NORMAL;
					boolean isPairing = vendorData[0] == MODE_PAIRING;

					if (!isModeNormal && !isPairing) return null;
					if (vendorData[1] != 0) return null;

					if (uuidData.length < 2) return null;
					// The bytes are checked low byte first, matching 0x18f0 in serviceUuidDevice.
					if (uuidData[0] == (byte)0xf0 && uuidData[1] == (byte)0x18) {

						if (isPairing && vendorData.length != MIN_LENGTH_PAIRING_MODE) {
							LogUtil.w(TAG, "vians lock not accepted, isPairing but vendorData.length != MIN_LENGTH_PAIRING_MODE (" + vendorData.length + " != " + MIN_LENGTH_PAIRING_MODE + ")");
							return null;
						} else if (isModeNormal && vendorData.length != MIN_LENGTH_NORMAL_MODE) {
							LogUtil.w(TAG, "vians lock not accepted, isModeNormal but vendorData.length != MIN_LENGTH_NORMAL_MODE (" + vendorData.length + " != " + MIN_LENGTH_NORMAL_MODE + ")");
							return null;
						}

						// Example: vendor data of 6 bytes starting 0x59, 0x00 with UUID bytes
						// 0xf0, 0x18 gives pairing data; 10 bytes starting 0x58, 0x00 give
						// normal-mode data.
						return new ViansLockAdvertisingData(isPairing);
					}
					return null;
				}
			}
		} catch (Exception e) {
			LogUtil.w(TAG, e, "failed to check if is vians-lock");
		}

		return null;
	}

	public static String getPassword(DeviceCommand command) throws DeviceException
	{
		// Returns the string of the first action of type 300. A missing value, or any length other
		// than 6 characters, throws INVALID_PASSWORD; the characters themselves are not checked.
		String password = getUsePasswordValue(command);
		if (password == null) {
			throw new DeviceException(ProgressErrorType.INVALID_PASSWORD, "password is missing.");
		}
		if (password.length() != 6) {
			throw new DeviceException(ProgressErrorType.INVALID_PASSWORD, "password length is not 6");
		}
		return password;
	}

	public static String getNewPassword(DeviceCommand command) throws DeviceException
	{
		String password = getNewPasswordValue(command);
		if (password == null) {
			throw new DeviceException(ProgressErrorType.INVALID_PASSWORD, "new password is missing.");
		}
		if (password.length() != 6) {
			throw new DeviceException(ProgressErrorType.INVALID_PASSWORD, "new password length is not 6");
		}
		return password;
	}

	public static String getKey(DeviceCommand command) throws DeviceException
	{
		String key = getUseKeyValue(command);
		if (key == null) {
			throw new DeviceException(ProgressErrorType.INVALID_UNLOCK_KEY, "key is missing.");
		}
		// Keys must be exactly 24 characters long, the length that getRandomKey produces.
		if (key.length() != 24) {
			throw new DeviceException(ProgressErrorType.INVALID_UNLOCK_KEY, "key-length is not 24");
		}
		return key;
	}

	public static String getUsePasswordValue(DeviceCommand command) {
		return getValueOfActionType(command, 300);
	}

	public static String getNewPasswordValue(DeviceCommand command) {
		return getValueOfActionType(command, 302);
	}

	public static String getUseKeyValue(DeviceCommand command) {
		return getValueOfActionType(command, 301);
	}

	public static String getNewKeyValue(DeviceCommand command) {
		return getValueOfActionType(command, 303);
	}

	/**
	 * Returns the string value of the first action with a matching type, or null when no action
	 * matches.
	 */
	private static String getValueOfActionType(DeviceCommand command, int actionType) {
		for (DeviceAction action : command.getActions()) {
			if (action.getType() == actionType) {
				return action.getStringValue();
			}
		}
		return null;
	}

	public static String getRandomKey() {
		// A UUID string without dashes has 32 hex characters; the first 24 are kept and
		// uppercased, which passes the length check in getKey.
		return UUID.randomUUID().toString().replace("-", "").substring(0, 24).toUpperCase();
	}
}
