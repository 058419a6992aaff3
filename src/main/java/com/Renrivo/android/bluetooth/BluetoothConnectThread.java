/*
 * Holds one client RFCOMM link to a remote Bluetooth device on its own thread. The constructor
 * creates an insecure socket for the given UUID. run() connects, reports the outcome to the
 * optional callback, gets the streams and then loops reading. Each chunk is posted as text on the
 * event bus, and if a heartbeat string was given, that string is written back after each chunk.
 * Every connect, stream, read or write failure posts an error event and calls cancel().
 */
package com.Renrivo.android.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.Renrivo.android.bluetooth.events.OnBluetoothDeviceReadDataEvent;
import com.Renrivo.android.bluetooth.events.OnBluetoothErrorEvent;
import com.Renrivo.android.bluetooth.events.PairCallback;
import com.Renrivo.android.slitte.utils.events.EventBus;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.UUID;

public class BluetoothConnectThread extends Thread {

    private final BluetoothDevice mmDevice;
    private final BluetoothSocket mmSocket;
    private InputStream m_inputStream;
    private OutputStream m_outputStream;

    private String m_heartbeat;
    private PairCallback<Boolean> iConnectDevice;

    public BluetoothConnectThread(BluetoothDevice device, UUID uuid, String heartbeat, PairCallback<Boolean> iConnectDevice) {
        mmDevice = device;
        m_heartbeat = heartbeat;
        this.iConnectDevice = iConnectDevice;
        BluetoothSocket tmp = null;

        try {
            // Get a BluetoothSocket to connect with the given BluetoothDevice.
            tmp = device.createInsecureRfcommSocketToServiceRecord(uuid);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Left null when socket creation throws; connect() in run() then throws a
        // NullPointerException, which the catch of Exception reports as CONNECT_ERROR.
        mmSocket = tmp;
    }

    @Override
    public void run() {
        try {
            // Connect to the remote device through the socket. This call blocks
            // until it succeeds or throws an exception.
            mmSocket.connect();
        } catch (Exception connectException) {
            // Unable to connect; close the socket and return.
            connectException.printStackTrace();
            EventBus.getInstance().post(new OnBluetoothErrorEvent(BluetoothError.CONNECT_ERROR));
            cancel();
            if (iConnectDevice != null) {
                iConnectDevice.callback(false);
            }
            return;
        }

        // Success is reported before the streams are obtained, so a stream failure in
        // manageConnectedSocket can still follow a true callback, with no second callback.
        if (iConnectDevice != null) {
            iConnectDevice.callback(true);
        }

        manageConnectedSocket(mmSocket);
    }

    // Closes the client socket and causes the thread to finish.
    public void cancel() {

        if (mmSocket != null) {
            try {
                mmSocket.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The read loop never checks the interrupt flag; closing the socket is what ends a pending
        // read, by making it throw an IOException.
        interrupt();
    }

    private void manageConnectedSocket(BluetoothSocket socket) {
        try {
            // write() depends on m_outputStream, which is set only here, after a successful
            // connect.
            m_inputStream = socket.getInputStream();
            m_outputStream = socket.getOutputStream();
        } catch (IOException e) {
            e.printStackTrace();
            EventBus.getInstance().post(new OnBluetoothErrorEvent(BluetoothError.CONNECT_ERROR));
            cancel();
            return;
        }

        read();
    }

    private void read() {
        int messageSize = 1024;

        byte[] buffer = new byte[messageSize];

        try {
            // The byte count is ignored, so the whole 1024-byte buffer is decoded. A -1 end of
            // stream leaves the loop quietly, with no event and no cancel().
            while (m_inputStream.read(buffer) != -1) {

                // Data was read from the connected device
                String msg = new String(buffer, Charset.forName("UTF-8"));
                // Unused buffer bytes decode to NUL characters, which trim() strips along with
                // spaces the device sent at either end: 5 bytes "hello" plus 1019 zeros becomes
                // "hello".
                msg = msg.trim();

                // Post the received data on the event bus
                EventBus.getInstance().post(new OnBluetoothDeviceReadDataEvent(msg));

                // Init buffer again
                buffer = new byte[messageSize];

                // The heartbeat is sent from this reading thread, once per chunk received.
                if (m_heartbeat != null) {
                    write(m_heartbeat);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            // Also reached when cancel() closed the socket from another thread, so a requested
            // disconnect is posted as READ_ERROR.
            EventBus.getInstance().post(new OnBluetoothErrorEvent(BluetoothError.READ_ERROR));
            cancel();
        }
    }

    // Write data to connected device
    public void write(String input) {
        try {
            byte[] bytes = input.getBytes();
            m_outputStream.write(bytes);
        } catch (IOException e) {
            e.printStackTrace();
            // Closing the socket here also ends the read loop on the connection thread.
            EventBus.getInstance().post(new OnBluetoothErrorEvent(BluetoothError.WRITE_ERROR));
            cancel();
        }
    }
}
