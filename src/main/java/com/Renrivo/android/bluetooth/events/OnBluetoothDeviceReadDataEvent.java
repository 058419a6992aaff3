/*
 * Event holder that carries one String of data, set in the constructor and read through getData.
 */
package com.Renrivo.android.bluetooth.events;

public class OnBluetoothDeviceReadDataEvent
{
    private String m_data;

    public OnBluetoothDeviceReadDataEvent(String data)
    {
        this.m_data = data;
    }

    public String getData()
    {
        return m_data;
    }
}
