/*
 * Enumerates error kinds with integer codes 0 to 12, grouped by comment into scan, connection and
 * GATT errors. Each Gson SerializedName is the code as text, so JSON carries the number as a
 * string and not the constant's name.
 */
package com.Renrivo.labs.blescanner.enums;

import com.google.gson.annotations.SerializedName;

public enum BleErrorType {
    /*
        Ble Scan
     */
    @SerializedName("0")
    BLE_SCAN_ERROR(0),
    @SerializedName("1")
    BLE_STOP_SCAN_ERROR(1),

    /*
        Ble Connection
     */
    @SerializedName("2")
    BLE_CONNECT_ERROR(2),
    @SerializedName("3")
    BLE_DISCONNECT_ERROR(3),
    @SerializedName("4")
    BLE_SEND_DATA_ERROR(4),
    @SerializedName("5")
    BLE_PERMISSION_GRANTED_ERROR(5),
    @SerializedName("6")
    BLUETOOTH_NOT_SUPPORTED(6),
    /*
        GATT Issues
     */
    @SerializedName("7")
    GATT_DISCONNECT_ERROR(7),
    @SerializedName("8")
    GATT_CLOSE_ERROR(8),
    @SerializedName("9")
    GATT_CONNECT_ERROR(9),
    @SerializedName("10")
    DISCOVER_SERVICES_ERROR(10),

    @SerializedName("11")
    REGISTER_RECEIVER_ERROR(11),

    @SerializedName("12")
    READ_DATA_ERROR(12);
    /**
     * Holds the same number as the SerializedName, so adding or reordering constants must keep the
     * two in step.
     */
    private int numVal;

    BleErrorType(int numVal) {
        this.numVal = numVal;
    }

    public int getNumVal() {
        return numVal;
    }
}
