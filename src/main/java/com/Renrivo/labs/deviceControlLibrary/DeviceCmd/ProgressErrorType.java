/*
 * Lists the result codes a command can report, split into bands by number: 0–99 are warnings,
 * 100–199 are errors, and 200 means success. Each constant's @SerializedName matches its numVal,
 * so Gson writes the number as a string. parse() converts a BLE-layer error into one of these
 * codes. The nested serializer can be used to write the name and number together instead.
 */
package com.renrivo.labs.deviceControlLibrary.DeviceCmd;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.annotations.SerializedName;
import com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.enums.BleErrorType;

import java.lang.reflect.Type;

public enum ProgressErrorType
{
    @SerializedName("0")
    BLE_NOT_SUPPORTED(0),
    @SerializedName("1")
    BLUETOOTH_OFF(1),
    @SerializedName("2")
    DEVICE_NOT_FOUND(2),
    @SerializedName("3")
    BLE_CONNECT_TIMEOUT(3),
    @SerializedName("4")
    PERMISSION_NOT_GRANTED(4),
    @SerializedName("5")
    UNAUTHORIZED(5),
    @SerializedName("6")
    COMMAND_QUEUE_TOO_BIG(6),
    @SerializedName("7")
    ACTION_NOT_SUPPORTED(7),
    @SerializedName("8")
    INVALID_UNLOCK_KEY(8),
    @SerializedName("9")
    FORBIDDEN_TO_MANY_WRONG_TRIES(9),
    @SerializedName("10")
    INVALID_ADMIN_KEY(10),
    @SerializedName("11")
    BLE_RESPONSE_NOT_EXPECTED(11),
    @SerializedName("12")
    AUTH_PW_MISSING(12),
    @SerializedName("13")
    INVALID_AUTH_PW_LENGTH(13),
    @SerializedName("14")
    INVALID_PASSWORD(14),
    @SerializedName("15")
    INVALID_BT_NAME(15),
    @SerializedName("16")
    PAIRING_BUTTON_NOT_PRESSED(16),

    /**
     * The error band starts here at 100; isError() relies on errors staying between 100 and 199.
     */
    @SerializedName("100")
    INVALID_PARAMETER(100),

    @SerializedName("101")
    BLE_SCAN_ERROR(101),
    @SerializedName("102")
    BLE_CONNECT_ERROR(102),
    @SerializedName("103")
    BLE_SEND_DATA_ERROR(103),
    @SerializedName("104")
    BLE_READ_DATA_ERROR(104),
    @SerializedName("105")
    BLE_ERROR(105),
    @SerializedName("106")
    UNHANDLED_EXCEPTION(106),
    @SerializedName("107")
    COMMAND_EXECUTION_TIMEOUT(107),
    @SerializedName("108")
    AUTHENTICATE_ERROR(108),
    @SerializedName("109")
    CREATE_KEY_ERROR(109),
    @SerializedName("110")
    DELETE_KEY_ERROR(110),
    @SerializedName("111")
    PARSE_DATA_ERROR(111),
    @SerializedName("112")
    CONNECTION_NOT_READY_YET(112),
    @SerializedName("113")
    ENCRYPT_ERROR(113),
    @SerializedName("114")
    DECRYPT_ERROR(114),
    @SerializedName("115")
    REQUIRED_ACTION_MISSING(115),
    @SerializedName("116")
    BLE_AUTH_FAILED(116),
    @SerializedName("117")
    BLE_EXECUTE_ACTION_FAILED(117),
    @SerializedName("118")
    BLE_RESPONSE_NOT_RECEIVED(118),
    @SerializedName("119")
    ANDROID_VERSION_NOT_SUPPORTED(119),
    @SerializedName("120")
    EXPECTED_RESPONSE_COULD_NOT_BE_SET(120),
    @SerializedName("121")
    INVALID_LOCK_TYPE(121),
    @SerializedName("122")
    INVALID_DATA_RECEIVED(122),

    /**
     * 200 lies outside both bands, so OK reports false from isWarning(), isError() and
     * doLogError().
     */
    @SerializedName("200")
    OK(200);

    /**
     * The number decides which band a constant falls in, so changing it moves the constant between
     * warning and error.
     */
    private int numVal;

    ProgressErrorType(int numVal)
    {
        this.numVal = numVal;
    }

    public int getNumVal()
    {
        return numVal;
    }

    /**
     * Most BLE errors map to the constant of the same name; a null argument throws
     * NullPointerException from the enum switch.
     */
    public static ProgressErrorType parse(BleErrorType bleErrorType)
    {
        switch (bleErrorType)
        {
            case BLE_NOT_SUPPORTED:
            {
                return BLE_NOT_SUPPORTED;
            }
            case BLUETOOTH_OFF:
            {
                return BLUETOOTH_OFF;
            }
            // A scan that times out is reported to callers as the device not being found.
            case BLE_SCAN_TIMEOUT:
            {
                return DEVICE_NOT_FOUND;
            }
            case BLE_CONNECT_TIMEOUT:
            {
                return BLE_CONNECT_TIMEOUT;
            }
            case PERMISSION_NOT_GRANTED:
            {
                return PERMISSION_NOT_GRANTED;
            }
            case BLE_ERROR:
            {
                return BLE_ERROR;
            }
            case UNHANDLED_EXCEPTION:
            {
                return UNHANDLED_EXCEPTION;
            }
            case BLE_SCAN_ERROR:
            {
                return BLE_SCAN_ERROR;
            }
            case BLE_CONNECT_ERROR:
            {
                return BLE_CONNECT_ERROR;
            }
            case BLE_SEND_DATA_ERROR:
            {
                return BLE_SEND_DATA_ERROR;
            }
            case BLE_READ_DATA_ERROR:
            {
                return BLE_READ_DATA_ERROR;
            }
            // Any BLE error not listed above is reported as UNHANDLED_EXCEPTION.
            default:
            {
                return UNHANDLED_EXCEPTION;
            }
        }
    }

    /**
     * True for codes 0 through 99, for example UNAUTHORIZED with code 5.
     */
    public boolean isWarning()
    {
        return numVal >= 0 && numVal <= 99;
    }

    public boolean isError()
    {
        return numVal >= 100 && numVal <= 199;
    }

    /**
     * Same as isError() except for two codes. For example, COMMAND_EXECUTION_TIMEOUT (107) is an
     * error, yet this returns false for it, as it does for BLE_RESPONSE_NOT_RECEIVED (118).
     */
    public boolean doLogError()
    {
        return isError() && numVal != BLE_RESPONSE_NOT_RECEIVED.getNumVal() && numVal != COMMAND_EXECUTION_TIMEOUT.getNumVal();
    }

    public static class ProgressErrorTypeSerializer implements JsonSerializer<ProgressErrorType>
    {
        @Override
        public JsonElement serialize(ProgressErrorType src, Type typeOfSrc, JsonSerializationContext context)
        {
            return new JsonPrimitive(src.toString() + " (" + src.numVal + ")");
        }
    }
}
