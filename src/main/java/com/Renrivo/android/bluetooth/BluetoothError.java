package com.Renrivo.android.bluetooth;

/**
 * Errors of the bluetooth classic connectors, handed to the pages by name.
 */
public enum BluetoothError
{
    /**
     * The pages receive these by name, so renaming a constant changes what they see.
     */
    BLUETOOTH_NOT_AVAILABLE,
    BLUETOOTH_NOT_ENABLED,
    DEVICE_NOT_FOUND,
    UUID_NULL,
    CONNECTION_ALREADY_ESTABLISHED,
    CONNECT_ERROR,
    READ_ERROR,
    WRITE_ERROR
}
