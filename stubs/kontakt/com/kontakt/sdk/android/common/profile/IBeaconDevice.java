// Stand-in for the Kontakt.io Android SDK (not served by any registry): an iBeacon read from a BLE scan record.
package com.kontakt.sdk.android.common.profile;

import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.ParcelUuid;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class IBeaconDevice implements RemoteBluetoothDevice {
    private static final int APPLE_COMPANY_ID = 0x004C;
    /** Kontakt beacons send their unique id (4 ASCII bytes), firmware (3 bytes) and battery level as this service's data. */
    private static final ParcelUuid KONTAKT_SERVICE = ParcelUuid.fromString("0000d00d-0000-1000-8000-00805f9b34fb");

    private final String address;
    private final UUID proximityUUID;
    private final int major;
    private final int minor;
    private final int txPower;
    private final int rssi;
    private final String uniqueId;
    private final int batteryPower;

    private IBeaconDevice(String address, UUID proximityUUID, int major, int minor, int txPower, int rssi, String uniqueId, int batteryPower) {
        this.address = address;
        this.proximityUUID = proximityUUID;
        this.major = major;
        this.minor = minor;
        this.txPower = txPower;
        this.rssi = rssi;
        this.uniqueId = uniqueId;
        this.batteryPower = batteryPower;
    }

    /** Reads the iBeacon frame (0x02 0x15, proximity UUID, major, minor, tx power) of a scan result; null if it has none. */
    public static IBeaconDevice from(ScanResult result) {
        ScanRecord record = result.getScanRecord();
        if (record == null) {
            return null;
        }
        byte[] data = record.getManufacturerSpecificData(APPLE_COMPANY_ID);
        if (data == null || data.length < 23 || data[0] != 0x02 || data[1] != 0x15) {
            return null;
        }
        ByteBuffer buffer = ByteBuffer.wrap(data, 2, 21);
        UUID proximity = new UUID(buffer.getLong(), buffer.getLong());
        int major = buffer.getShort() & 0xFFFF;
        int minor = buffer.getShort() & 0xFFFF;
        int txPower = buffer.get();

        String uniqueId = null;
        int battery = -1;
        byte[] kontakt = record.getServiceData(KONTAKT_SERVICE);
        if (kontakt != null && kontakt.length >= 4) {
            uniqueId = new String(kontakt, 0, 4, StandardCharsets.US_ASCII);
            if (kontakt.length >= 8) {
                battery = kontakt[7] & 0xFF;
            }
        }
        return new IBeaconDevice(result.getDevice().getAddress(), proximity, major, minor, txPower, result.getRssi(), uniqueId, battery);
    }

    @Override
    public String getAddress() {
        return address;
    }

    @Override
    public String getUniqueId() {
        return uniqueId;
    }

    public UUID getProximityUUID() {
        return proximityUUID;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    /** Measured power at 1 m (dBm). */
    public int getTxPower() {
        return txPower;
    }

    public int getRssi() {
        return rssi;
    }

    /** Battery level in percent, -1 when the beacon doesn't send it. */
    public int getBatteryPower() {
        return batteryPower;
    }

    @Override
    public String toString() {
        return "IBeaconDevice(" + address + ", " + proximityUUID + ", " + major + ":" + minor + ", rssi " + rssi + ", uid " + uniqueId + ")";
    }
}
