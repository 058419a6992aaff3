/*
 * Enumerates the outcomes of a send attempt with codes 0 to 12, where only OK (0) means success.
 * Gson serializes each as its number in text form via SerializedName.
 */
package com.Renrivo.labs.blescanner.enums;

import com.google.gson.annotations.SerializedName;

public enum BleSendResultType {
    @SerializedName("0")
    OK(0),
    @SerializedName("1")
    TIMEOUT(1),
    @SerializedName("2")
    BIND_SERVICE_ERROR(2),
    @SerializedName("3")
    NO_BLE_DEVICE(3),
    @SerializedName("4")
    NO_BLE_GATT(4),
    @SerializedName("5")
    GATT_SERVICE_NOT_FOUND(5),
    @SerializedName("6")
    CHARACTERISTIC_NOT_FOUND(6),
    @SerializedName("7")
    NO_DATA(7),
    @SerializedName("8")
    DATA_TOO_BIG(8),
    @SerializedName("9")
    EXCEPTION(9),
    @SerializedName("10")
    COMMAND_QUEUE_TOO_BIG(10),
    @SerializedName("11")
    EXECUTION_NEEDS_TOO_LONG(11),
    @SerializedName("12")
    SEND_ERROR(12);
    /**
     * Must stay equal to the SerializedName text for each constant.
     */
    private int numVal;

    BleSendResultType(int numVal) {
        this.numVal = numVal;
    }

    public int getNumVal(){
        return numVal;
    }
}
