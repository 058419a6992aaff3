/*
 * Recognises Omni locks from BLE data: bleFilterList gathers the scan filters for the cabinet,
 * bike lock and spiral lock variants, and isOmniLock parses a raw advertisement to confirm the
 * device's MAC and extract a lock type and a numeric id. getLockType maps a notify characteristic
 * UUID to the same 0/1 lock type values. The UUID constants and filters are read from
 * OmniCabinetUtil and OmniBikeLockUtil, and every member is static with no shared mutable state
 * besides the filter list.
 */
package com.renrivo.labs.omnilibrary.Util;

import android.bluetooth.BluetoothGattCharacteristic;
import android.os.ParcelUuid;

import com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.BleScanFilter;
import com.renrivo.labs.deviceControlLibrary.DeviceBle.ScanRecordSegment;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.Exception.DeviceException;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.ProgressErrorType;
import com.renrivo.labs.deviceControlLibrary.Util.BaseUtil;
import com.renrivo.labs.deviceControlLibrary.Util.LogUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class OmniUtil {
    private static final String TAG = BaseUtil.createTag(OmniUtil.class);

    /**
     * Only rebuilds BaseUtil's pretty Gson; no Omni-specific adapter is registered here.
     */
    public static void registerGsonTypeAdapters() {
        BaseUtil.rebuildPrettyGson();
    }

    /**
     * A mutable ArrayList copy, so callers may add or remove filters; it is filled when the class
     * loads, from static fields of OmniCabinetUtil and OmniBikeLockUtil.
     */
    public static final List<BleScanFilter> bleFilterList = new ArrayList<BleScanFilter>(Arrays.asList(
            OmniCabinetUtil.cabinetLockFilter,
            OmniBikeLockUtil.bikeLockFilter,
            OmniBikeLockUtil.spiralLockFilter
    ));

    public static boolean equalsIgnoreCase(UUID u1, ParcelUuid u2) {
        // Compares the lowercase string forms of both UUIDs, so hex letter case never affects the
        // result; a null argument throws NullPointerException.
        return u1.toString().toLowerCase().equals(u2.toString().toLowerCase());
    }

    /**
     * Returns 0 for the cabinet notify characteristic and 1 for either the bike lock or the spiral
     * lock one; any other UUID throws DeviceException with INVALID_LOCK_TYPE.
     */
    public static byte getLockType(BluetoothGattCharacteristic characteristic) throws DeviceException {
        final UUID readUuid = characteristic.getUuid();
        if (equalsIgnoreCase(readUuid, OmniCabinetUtil.notifyCharacteristicDevice)) {
            return 0;
        } else if (equalsIgnoreCase(readUuid, OmniBikeLockUtil.notifyCharacteristicDevice_bikeLock)) {
            return 1;
        } else if (equalsIgnoreCase(readUuid, OmniBikeLockUtil.notifyCharacteristicDevice_spiralLock)) {
            return 1;
        }
        throw new DeviceException(ProgressErrorType.INVALID_LOCK_TYPE, "invalid read characteristic uuid: " + readUuid.toString());
    }

    /**
     * The verdict is reached on the first loop pass where both the manufacturer data and local
     * name segments have been seen, so later segments are never read; a record lacking either
     * segment ends in null.
     */
    public static OmniSpecification isOmniLock(byte[] scanRecord, String mac) {
        try {
            final ScanRecordSegment[] scanRecordSegments = BaseUtil.extractScanRecordSegments(scanRecord);
            // Records that split into two segments or fewer are rejected before any segment is
            // inspected.
            if (scanRecordSegments.length <= 2) {
                return null;
            }

            byte[] manufacturerSpecificData = null;
            byte[] shortLocalName = null;

            for (ScanRecordSegment scanRecordSegment : scanRecordSegments) {
                if (scanRecordSegment.getType() == -1) { // manufacturer specific data (0xFF)
                    manufacturerSpecificData = scanRecordSegment.getValue();
                } else if (scanRecordSegment.getType() == 9) { // local name (0x09)
                    shortLocalName = scanRecordSegment.getValue();
                }

                if (manufacturerSpecificData != null && shortLocalName != null) {
                    if (manufacturerSpecificData.length < 2) {
                        return null;
                    }

                    // Check Manufacturer ID Bytes -> both must be FF
                    if (manufacturerSpecificData[0] != -1 || manufacturerSpecificData[1] != -1) {
                        return null;
                    }

                    final byte[] macBytes = BaseUtil.macStringToByteArray(mac);
                    // Requires room for the two 0xFF bytes, the MAC and the name; for example a
                    // 6-byte MAC and a 4-byte name need at least 12 bytes.
                    if (manufacturerSpecificData.length < macBytes.length + shortLocalName.length + 2) {
                        return null;
                    }

                    // verify mac address
                    for (int i = 0; i < macBytes.length; i++) {
                        final int manufacturerSpecificDataIndex = i + 2; // add offset 2 for manufacturer id
                        if (manufacturerSpecificDataIndex >= manufacturerSpecificData.length) {
                            return null;
                        }
                        // The MAC must appear byte for byte directly after the two 0xFF bytes, at
                        // indexes 2 to 7 for a 6-byte MAC.
                        if (macBytes[i] != manufacturerSpecificData[manufacturerSpecificDataIndex]) {
                            return null;
                        }
                    }

                    // sequence of mac address and short local name -> type
                    int valueIndex = 2 + macBytes.length + 2;
                    // valueIndex skips the two 0xFF bytes, the MAC and two more bytes, so it is 10
                    // for a 6-byte MAC; the loop below searches from there for the local name as a
                    // contiguous run, resetting the partial match on a mismatching byte.
                    int shortLocalNameIndex = 0;
                    boolean shortLocalNameFound = false;
                    int startShortLocalNameIndex = 0;
                    for (int i = valueIndex; i < manufacturerSpecificData.length; i++) {
                        if (manufacturerSpecificData[i] == shortLocalName[shortLocalNameIndex]) {
                            if (shortLocalNameIndex == 0) {
                                startShortLocalNameIndex = i;
                            }
                            shortLocalNameIndex++;
                            if (shortLocalNameIndex >= shortLocalName.length) {
                                shortLocalNameFound = true;
                                break;
                            }
                        } else {
                            shortLocalNameIndex = 0;
                            startShortLocalNameIndex = 0;
                        }
                    }

                    if (!shortLocalNameFound) {
                        return null;
                    }

                    // Where the name starts decides the type: exactly at valueIndex gives 0, one
                    // byte later gives 1, anywhere else null. The id comes from getUInt on the two
                    // bytes just before the name, e.g. indexes 9 and 8 for type 0 with a 6-byte
                    // MAC, or 10 and 9 for type 1.
                    if (startShortLocalNameIndex == valueIndex) {
                        final int id = BaseUtil.getUInt(
                                manufacturerSpecificData[startShortLocalNameIndex - 1],
                                manufacturerSpecificData[startShortLocalNameIndex - 2]
                        );
                        return new OmniSpecification((byte) 0, id);

                    } else if (startShortLocalNameIndex == valueIndex + 1) {
                        final int id = BaseUtil.getUInt(
                                manufacturerSpecificData[startShortLocalNameIndex - 1],
                                manufacturerSpecificData[startShortLocalNameIndex - 2]
                        );
                        return new OmniSpecification((byte) 1, id);
                    }
                    return null;
                }
            }
        } catch (Exception ex) {
            // Any exception from parsing or indexing is logged as a warning and turns into a null
            // result instead of propagating.
            LogUtil.w(TAG, ex, "failed to check if omni lock");
        }
        return null;
    }
}
