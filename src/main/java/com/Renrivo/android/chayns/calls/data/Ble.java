/*
 * Groups three enums of fixed integer codes: device status, result kinds and command kinds. Each
 * code is read through getValue.
 */
package com.Renrivo.android.chayns.calls.data;

public class Ble {
    public enum BleStatus {
        /**
         * Codes run from 0 to 4; the extra leading zero in DISCONNECTED still equals 2.
         * BleServerResponse keeps its status as a plain int whose default 0 matches SCANNING.
         */
        SCANNING(0x0000), CONNECTED(0x0001), DISCONNECTED(0x00002), STOPPED(0x0003), NO_LOCATION_PERMISSION(0x0004);

        private int value;

        BleStatus(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum BleResults {
        /**
         * Result and command codes both start at 1 and overlap numerically, so an int alone does
         * not tell which enum it came from.
         */
        SCAN_WIFI_STATUS(0x0001), SCAN_WIFI_RESULT(0x0002), CONNECT_WIFI_STATUS(0x0003), BLE_DEVICE_INFO(0x0004), CONNECT_LAN_STATUS(0x0005);
        private int value;

        BleResults(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum BleCommands {
        SCAN_WIFI(0x0001), CONNECT_WIFI(0x0002), DISCONNECT_BLE(0x0003), SET_CONNECTED(0x0004), KEEP_ALIVE(0x0005), SET_LAN_CONFIG(0x0006);
        private int value;

        BleCommands(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
