/*
 * Event holder wrapping a single BluetoothError, stored at construction and returned as it is by
 * getError.
 */
package com.Renrivo.android.bluetooth.events;

import com.Renrivo.android.bluetooth.BluetoothError;

public class OnBluetoothErrorEvent
{
    private BluetoothError m_error;

    public OnBluetoothErrorEvent(BluetoothError m_error)
    {
        this.m_error = m_error;
    }

    public BluetoothError getError()
    {
        return m_error;
    }
}
