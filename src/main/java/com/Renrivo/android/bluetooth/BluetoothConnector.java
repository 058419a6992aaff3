/*
 * Wraps the default Bluetooth adapter for discovery, bonding and A2DP audio connections, and
 * reports results through the shared event bus and caller-supplied callbacks. One broadcast
 * receiver, registered through registerListener, handles found devices, the end of discovery, bond
 * changes, pairing requests and A2DP state changes. It updates the device maps and connectedDevice
 * that the public methods read. The A2DP proxy arrives asynchronously in serviceListener, so
 * pairDevice parks a device in pendingConnectDevice until the proxy is bound. Discovery is
 * cancelled around connects and A2DP changes, and wasDiscovering decides whether a
 * discovery-finished broadcast is reported as the end of a scan.
 */
package com.Renrivo.android.bluetooth;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Handler;
import android.util.Log;

import com.Renrivo.android.bluetooth.events.ConnectedDeviceCallback;
import com.Renrivo.android.bluetooth.events.OnBluetoothDeviceFoundEvent;
import com.Renrivo.android.bluetooth.events.OnBluetoothErrorEvent;
import com.Renrivo.android.bluetooth.events.OnBluetoothPairingRequest;
import com.Renrivo.android.bluetooth.events.OnBluetoothScanFinishedEvent;
import com.Renrivo.android.bluetooth.events.PairCallback;
import com.Renrivo.android.bluetooth.models.Device;
import com.Renrivo.android.slitte.utils.events.EventBus;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class BluetoothConnector {

    /**
     * Null on hardware without Bluetooth; startScan turns that case into a BLUETOOTH_NOT_AVAILABLE
     * error event.
     */
    private BluetoothAdapter m_BluetoothAdapter;
    private BluetoothConnectThread m_connectThread;
    private BluetoothPairThread m_pairThread;
    private static BluetoothSocket mSocket;
    /**
     * Set by startScan and wherever a running discovery is cancelled; the discovery-finished
     * branch posts a scan-finished event only while it is true, then clears it.
     */
    private boolean wasDiscovering;
    /**
     * Devices seen in the current scan, keyed by MAC address. startScan replaces the map, so
     * connectToDevice and getDeviceFromMac only find devices from the latest scan, plus a bonded
     * connected device added when the scan ends.
     */
    private HashMap<String,BluetoothDevice> m_devices;
    /**
     * Bonded devices keyed by MAC address. updatePairedDevices only adds or overwrites entries, so
     * an entry disappears only through the explicit remove calls on unbond or unpair.
     */
    private HashMap<String,BluetoothDevice> m_pairedDevices;
    private Context context;
    /**
     * Guards against registering mReceiver twice; reset whenever the receiver is unregistered so
     * the next registerListener call registers it again.
     */
    private  boolean isListenerRegistered;
    /**
     * Fired with false on every BOND_NONE broadcast, whichever device lost its bond.
     */
    private PairCallback<Boolean> unPairDeviceCallback;
    /**
     * One-shot: fired and cleared by the first A2DP disconnect that leaves connectedDevice null.
     */
    private PairCallback<Boolean> disConnectDeviceCallback;
    /**
     * Set by both connectToDevice and pairDevice; fired with true and cleared on the next A2DP
     * connected broadcast.
     */
    private PairCallback<Boolean> connectDeviceCallback;
    /**
     * Fired with true on each BOND_BONDED broadcast and not cleared afterwards.
     */
    private PairCallback<Boolean> pairDeviceCallback;
    /**
     * Receives a Device for every A2DP connect and disconnect; each registerListener(true, ...)
     * call replaces it.
     */
    private ConnectedDeviceCallback<Object> currentDeviceCallback;
    /**
     * The A2DP device last reported connected, or null. The proxy listener and the A2DP broadcasts
     * both set it, and the proxy unbinding clears it.
     */
    private Device connectedDevice;
    /**
     * Music-stream volume read one second after an A2DP connect, just before the stream is raised
     * to its maximum.
     */
    private int currentVolume;
    /**
     * A2DP profile proxy; null until serviceListener is bound and again after the service
     * disconnects.
     */
    BluetoothA2dp mBluetoothHeadset;
    /**
     * Bonded device waiting for the A2DP proxy; serviceListener consumes it once the proxy is
     * bound.
     */
    private BluetoothDevice pendingConnectDevice;

    /**
     * Fills the paired map at once, so pairDevice and unpairDevice can find bonded devices before
     * any scan. The receiver is not registered here.
     */
    public BluetoothConnector(Context context) {
        m_devices = new HashMap<String,BluetoothDevice>();
        m_pairedDevices = new HashMap<String,BluetoothDevice>();
        this.context = context;
        isListenerRegistered = false;
        m_BluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        updatePairedDevices();
    }

    /**
     * Blocks the calling thread for up to about four seconds. It waits two seconds after
     * cancelling a running discovery and two more after first registering the receiver, so that
     * the A2DP proxy listener can set connectedDevice before the callback runs.
     */
    public void getCurrentDevice(ConnectedDeviceCallback<Object> currentDeviceCallback){
        if(m_BluetoothAdapter != null && m_BluetoothAdapter.isDiscovering()) {
            m_BluetoothAdapter.cancelDiscovery();
            wasDiscovering = true;
            try {
                Thread.sleep(2*1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }else{
            wasDiscovering = false;
        }
        if(!isListenerRegistered){
            registerListener(true, context, currentDeviceCallback);
            try {
                Thread.sleep(2*1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // With no known connection the callback still gets a Device, built from null name, address
        // and UUIDs, a zero class and two false flags, instead of null.
        if(connectedDevice == null){
            connectedDevice = new Device(null, null, null, 0, false, false);
        }
        if(currentDeviceCallback != null)
            currentDeviceCallback.callback(connectedDevice);
    }

    /**
     * Merges the adapter's bonded set into m_pairedDevices by address. A null or empty bonded set
     * leaves the map unchanged.
     */
    private void updatePairedDevices() {
        if(m_BluetoothAdapter != null && m_pairedDevices != null) {
            Set<BluetoothDevice> pairedDevices = m_BluetoothAdapter.getBondedDevices();

            if (pairedDevices != null && pairedDevices.size() > 0) {
                // There are paired devices. Store each one by its address.
                for (BluetoothDevice device : pairedDevices) {
                    ArrayList<String> deviceUUIDs = null;

                    if (device.getUuids() != null && device.getUuids().length > 0) {
                        deviceUUIDs = new ArrayList<>();
                        for (int i = 0; i < device.getUuids().length-1; i++) {
                            deviceUUIDs.add(device.getUuids()[i].getUuid().toString());
                        }
                    }

                    m_pairedDevices.put(device.getAddress(), device);
                }

            }
        }
    }

    /**
     * Starts a fresh scan. It forgets earlier results and refreshes bonds first, then reports a
     * missing or disabled adapter as an error event instead of scanning.
     */
    public void startScan(Context context) {
        m_devices = new HashMap<String,BluetoothDevice>();
        updatePairedDevices();

        if(m_BluetoothAdapter == null)
        {
            EventBus.getInstance().post(new OnBluetoothErrorEvent(BluetoothError.BLUETOOTH_NOT_AVAILABLE));
        }
        else if(!m_BluetoothAdapter.isEnabled())
        {
            EventBus.getInstance().post(new OnBluetoothErrorEvent(BluetoothError.BLUETOOTH_NOT_ENABLED));
        }
        else
        {
            if(m_BluetoothAdapter != null && m_BluetoothAdapter.isDiscovering()) {
                m_BluetoothAdapter.cancelDiscovery();
            }

            // Set before startDiscovery so the finish broadcast of this scan gets reported.
            wasDiscovering = true;
            // Passing the stored currentDeviceCallback keeps it in place, because registerListener
            // always overwrites that field.
            registerListener(true, context, currentDeviceCallback);
            m_BluetoothAdapter.startDiscovery();
        }
    }

    /**
     * Looks only in the current scan results; returns null for a null MAC, for an empty map, or
     * for an unknown address.
     */
    public BluetoothDevice getDeviceFromMac(String macAddress)
    {
        if(macAddress != null && m_devices != null && m_devices.size() > 0){
            return m_devices.get(macAddress);
        }
        return null;
    }

    /**
     * With doRegister true, it registers mReceiver on the stored context and requests the A2DP
     * proxy once, then always replaces currentDeviceCallback. With false, it unregisters from the
     * given context, which throws IllegalArgumentException if the receiver is not registered
     * there.
     */
    public void registerListener(boolean doRegister, Context context, ConnectedDeviceCallback<Object> currentDeviceCallback) {
        if(doRegister) {
            if(!isListenerRegistered){
                // The filter lists exactly the actions that onReceive switches on.
                IntentFilter filter = new IntentFilter();
                filter.addAction(BluetoothDevice.ACTION_FOUND);
                filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
                filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
                filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED );
                filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
                filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
                filter.addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
                this.context.registerReceiver(mReceiver, filter);
                m_BluetoothAdapter.getProfileProxy(context, serviceListener, BluetoothProfile.A2DP);

                isListenerRegistered = true;
            }

            this.currentDeviceCallback = currentDeviceCallback;
        }else{
            context.unregisterReceiver(mReceiver);
            isListenerRegistered = false;
        }
    }

    /**
     * Same effect as registerListener(false, context); clearing the flag lets a later registration
     * happen again.
     */
    public void unregisterListener(Context context) {
        context.unregisterReceiver(mReceiver);
        isListenerRegistered = false;
    }

    /**
     * The receiver is unregistered only when a discovery was actually running; when idle, both
     * discovery and the receiver are left as they are.
     */
    public void stopScan(Context context) {
        if(m_BluetoothAdapter != null && m_BluetoothAdapter.isDiscovering()) {
            m_BluetoothAdapter.cancelDiscovery();
            try {
                // Might error out if the receiver is not registered
                context.unregisterReceiver(mReceiver);
                isListenerRegistered = false;
            }
            catch(IllegalArgumentException iae)
            {
                iae.printStackTrace();
            }
        }
    }

    /**
     * Broadcasts arrive on the main thread. Every call stores the delivered context, which the
     * delayed volume task later reads.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            BluetoothConnector.this.context = context;
            String action = intent.getAction();
            switch (action){
                // An address already in m_devices is ignored, so each device is posted at most
                // once per scan.
                case BluetoothDevice.ACTION_FOUND:
                    // Get the BluetoothDevice object from the Intent
                    BluetoothDevice foundDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    // Check if device has already been found
                    BluetoothDevice map =  m_devices.get(foundDevice.getAddress());
                    if(map != null)
                        return;


                    // If not, parse it to the devices
                    m_devices.put(foundDevice.getAddress(), foundDevice);

                    // UUIDs come from the device's cached service records and stay null when none
                    // are known.
                    ArrayList<String> deviceUUIDs = null;

                    if (foundDevice.getUuids() != null && foundDevice.getUuids().length > 0) {
                        deviceUUIDs = new ArrayList<>();
                        for (int i = 0; i < foundDevice.getUuids().length; i++) {
                            deviceUUIDs.add(foundDevice.getUuids()[i].getUuid().toString());
                        }
                    }
                    // If bonded and connected, edit the Boolean accordingly.
                    Set<BluetoothDevice> pairedDevices = m_BluetoothAdapter.getBondedDevices();
                    // A found device whose address matches a bond is posted with the bonded flag
                    // true. Its connected flag is true only if the address equals
                    // connectedDevice's. The return skips the unbonded post below.
                    if(pairedDevices != null && pairedDevices.size() > 0)
                    {
                        for(BluetoothDevice pairedDevice : pairedDevices)
                        {
                            BluetoothDevice btDevice = m_BluetoothAdapter.getRemoteDevice(pairedDevice.getAddress());
                            if(pairedDevice.getAddress().equals(foundDevice.getAddress())){
                                boolean isConnected = false;
                                if(BluetoothConnector.this.connectedDevice != null
                                        && BluetoothConnector.this.connectedDevice.getMacAddress() != null) {
                                    isConnected = BluetoothConnector.this.connectedDevice.getMacAddress().equals(foundDevice.getAddress());
                                }
                                System.out.println("Device Name: " + foundDevice.getName() + ", type: " + foundDevice.getBluetoothClass().getDeviceClass() + ", connected: " + isConnected);
                                EventBus.getInstance().post(new OnBluetoothDeviceFoundEvent(new Device(foundDevice.getName(), foundDevice.getAddress(), deviceUUIDs, foundDevice.getBluetoothClass().getDeviceClass(), true, isConnected)));
                                return;
                            }
                        }
                        // No bonded address matched, so the device is posted as unbonded and not
                        // connected.
                        System.out.println("Device Name: " + foundDevice.getName() + ", type: " + foundDevice.getBluetoothClass().getDeviceClass());
                        EventBus.getInstance().post(new OnBluetoothDeviceFoundEvent(new Device(foundDevice.getName(), foundDevice.getAddress(),deviceUUIDs, foundDevice.getBluetoothClass().getDeviceClass(), false, false)));
                    }else {
                        System.out.println("Device Name: " + foundDevice.getName() + ", type: " + foundDevice.getBluetoothClass().getDeviceClass());
                        EventBus.getInstance().post(new OnBluetoothDeviceFoundEvent(new Device(foundDevice.getName(), foundDevice.getAddress(), deviceUUIDs, foundDevice.getBluetoothClass().getDeviceClass(), false, false)));
                    }
                    break;
                // When the scan is reported, a connected device that discovery did not list but
                // that is bonded is added to m_devices and posted as bonded and connected. The
                // connected audio device therefore still shows up in the results.
                case BluetoothAdapter.ACTION_DISCOVERY_FINISHED:
                    if(wasDiscovering) {
                        if(connectedDevice != null){
                            BluetoothDevice mDevice = m_devices.get(connectedDevice.getMacAddress());
                            if(mDevice == null && m_pairedDevices != null){
                                mDevice = m_pairedDevices.get(connectedDevice.getMacAddress());
                                if(mDevice != null) {
                                    ArrayList<String> newDeviceUUIDs = null;

                                    if (mDevice.getUuids() != null && mDevice.getUuids().length > 0) {
                                        newDeviceUUIDs = new ArrayList<>();
                                        for (int i = 0; i < mDevice.getUuids().length; i++) {
                                            newDeviceUUIDs.add(mDevice.getUuids()[i].getUuid().toString());
                                        }
                                    }
                                    m_devices.put(mDevice.getAddress(), mDevice);
                                    EventBus.getInstance().post(new OnBluetoothDeviceFoundEvent(new Device(mDevice.getName(), mDevice.getAddress(), newDeviceUUIDs, mDevice.getBluetoothClass().getDeviceClass(), true, true)));
                                }
                            }
                        }
                        // The true flag is posted for every reported finish, whether or not the
                        // connected device was added.
                        EventBus.getInstance().post(new OnBluetoothScanFinishedEvent(true));
                    }

                    // Cleared on every finish, so a later finish broadcast is ignored unless
                    // something sets the flag again.
                    wasDiscovering = false;
                    break;
                case BluetoothDevice.ACTION_BOND_STATE_CHANGED:
                    BluetoothDevice bondStateDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);;
                    // Reads the current bond state from the device rather than from the intent's
                    // state extras.
                    switch (bondStateDevice.getBondState()){
                        case BluetoothDevice.BOND_BONDING:
                            Log.d("BlueToothTestActivity", "it is pairing");
                            break;
                        case BluetoothDevice.BOND_BONDED:
                            Log.d("BlueToothTestActivity", "finish");
                            if (pairDeviceCallback != null)
                                pairDeviceCallback.callback(true);
                            break;
                        case BluetoothDevice.BOND_NONE:
                            Log.d("BlueToothTestActivity", "cancel");
                            if (unPairDeviceCallback != null)
                                unPairDeviceCallback.callback(false);
                            // Refreshing first and then removing the address matters:
                            // updatePairedDevices never deletes entries, so only the remove drops
                            // the unbonded device.
                            updatePairedDevices();
                            m_pairedDevices.remove(bondStateDevice.getAddress());
                            // Cancelling a running discovery and setting the flag makes the
                            // resulting finish broadcast count as the end of the scan.
                            if(m_BluetoothAdapter != null && m_BluetoothAdapter.isDiscovering()) {
                                m_BluetoothAdapter.cancelDiscovery();
                                wasDiscovering = true;
                            }else
                                wasDiscovering = false;
                            break;
                        default:
                            break;
                    }
                    break;
                case BluetoothDevice.ACTION_PAIRING_REQUEST:
                    BluetoothDevice requestPairDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    // The pairing request is only forwarded to event-bus subscribers; no PIN or
                    // confirmation is handled here.
                    EventBus.getInstance().post(new OnBluetoothPairingRequest(requestPairDevice));
                    break;
                case BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED:
                    // A missing state extra counts as disconnected.
                    final int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE,
                            BluetoothProfile.STATE_DISCONNECTED);
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                    if (state == BluetoothProfile.STATE_CONNECTED) {
                        if (device != null && m_BluetoothAdapter != null) {

                            // connectedDevice and the callback each get their own Device, built
                            // with both flags true and no UUIDs.
                            connectedDevice = new Device(device.getName(), device.getAddress(), null, device.getBluetoothClass().getDeviceClass(), true, true);
                            if(currentDeviceCallback != null)
                                currentDeviceCallback.callback(new Device(device.getName(), device.getAddress(), null, device.getBluetoothClass().getDeviceClass(), true, true));

                            if(connectDeviceCallback != null && connectedDevice != null && connectedDevice.getMacAddress().equals(device.getAddress())) {
                                connectDeviceCallback.callback(true);
                                connectDeviceCallback = null;
                            }
                            updatePairedDevices();
                            // A Handler created here posts to the main looper. One second later it
                            // saves the music volume and raises the stream to its maximum; flag 0
                            // shows no volume UI.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    AudioManager audioManager = (AudioManager) BluetoothConnector.this.context.getSystemService(Context.AUDIO_SERVICE);
                                    if (audioManager != null) {
                                        currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                                        audioManager.setStreamVolume(
                                                AudioManager.STREAM_MUSIC,
                                                audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
                                    }
                                }
                            }, 1000);
                        }
                    }else if(state == BluetoothProfile.STATE_DISCONNECTED){
                        // connectedDevice is cleared only if the device that dropped is the one
                        // stored. The callback is told about any disconnect, with the connected
                        // flag false.
                        if(connectedDevice != null && connectedDevice.getMacAddress() != null && connectedDevice.getMacAddress().equals(device.getAddress()))
                            connectedDevice = null;
                        if(currentDeviceCallback != null)
                            currentDeviceCallback.callback(new Device(device.getName(), device.getAddress(), null, device.getBluetoothClass().getDeviceClass(), true, false));

                        // Fires only once no connection is recorded, so a drop of some other
                        // device while a different one stays connected does not trigger it.
                        if(disConnectDeviceCallback!= null && connectedDevice == null) {
                            disConnectDeviceCallback.callback(true);
                            disConnectDeviceCallback = null;
                        }
                    }
                    // Any A2DP state change during discovery, including intermediate states,
                    // cancels discovery two seconds later and marks it for reporting. Otherwise
                    // the flag is cleared.
                    if(m_BluetoothAdapter != null && m_BluetoothAdapter.isDiscovering()) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                m_BluetoothAdapter.cancelDiscovery();
                                wasDiscovering = true;
                            }
                        }, 2 * 1000);
                    }else
                        wasDiscovering = false;
                    break;
            }
        }
    };

    /**
     * Receives the A2DP proxy requested by registerListener, pairDevice or disconnectFromDevice.
     */
    private BluetoothProfile.ServiceListener serviceListener = new BluetoothProfile.ServiceListener() {
        @Override
        public void onServiceDisconnected(int profile) {
            // When the proxy goes away, the recorded connection is dropped with it.
            mBluetoothHeadset = null;
            connectedDevice = null;
        }

        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            mBluetoothHeadset = (BluetoothA2dp) proxy;
            // If several devices report STATE_CONNECTED, the last one in the list wins. If none
            // do, connectedDevice keeps its previous value.
            List<BluetoothDevice> connectedDevices = mBluetoothHeadset.getConnectedDevices();
            for (BluetoothDevice device : connectedDevices) {
                if (proxy.getConnectionState(device) == BluetoothA2dp.STATE_CONNECTED)
                    connectedDevice = new Device(device.getName(), device.getAddress(), null, device.getBluetoothClass().getDeviceClass(), true, true);
                Log.i("onServiceConnected", "|" + device.getName() + " | " + device.getAddress() + " | " + mBluetoothHeadset.getConnectionState(device) + "(connected = " + (mBluetoothHeadset.getConnectionState(device) == BluetoothA2dp.STATE_CONNECTED) + ")");
            }
            // The pending device is cleared before the attempt, so it is tried at most once per
            // proxy binding.
            if (pendingConnectDevice != null) {
                BluetoothDevice pending = pendingConnectDevice;
                pendingConnectDevice = null;
                try {
                    // connect is looked up by reflection. Any failure, including an exception from
                    // the call itself, is only logged, and connectDeviceCallback then stays set.
                    Method connect = BluetoothA2dp.class.getMethod("connect", BluetoothDevice.class);
                    connect.setAccessible(true);
                    connect.invoke(mBluetoothHeadset, pending);
                } catch (Exception e) {
                    Log.e("pairDevice", "NoSuchMethodException! " + e.toString());
                }
            }
        }
    };

    /**
     * Looks the device up only among current scan results. Each failed check posts one error event
     * and starts no thread. The callback is stored before any check, so an A2DP connect broadcast
     * can also fire it.
     */
    public void connectToDevice(String macAddress, String chosenUUID, String readWriteIncomingCommand, PairCallback<Boolean> callback)
    {

        connectDeviceCallback = callback;
        BluetoothDevice device = m_devices.get(macAddress);
        if(device == null) {
            EventBus.getInstance().post(new OnBluetoothErrorEvent(BluetoothError.DEVICE_NOT_FOUND));
        }else{
            if (chosenUUID == null) {
                EventBus.getInstance().post(new OnBluetoothErrorEvent(BluetoothError.UUID_NULL));
            }else {
                if (m_connectThread != null && m_connectThread.isAlive()) {
                    EventBus.getInstance().post(new OnBluetoothErrorEvent(BluetoothError.CONNECTION_ALREADY_ESTABLISHED));
                } else {
                    // Discovery is cancelled before the connection attempt; the flag records
                    // whether a scan was interrupted.
                    if(m_BluetoothAdapter != null && m_BluetoothAdapter.isDiscovering()) {
                        m_BluetoothAdapter.cancelDiscovery();
                        wasDiscovering = true;
                    }else
                        wasDiscovering = false;
                    // chosenUUID must be in standard UUID text form; UUID.fromString throws
                    // IllegalArgumentException otherwise.
                    m_connectThread = new BluetoothConnectThread(device, UUID.fromString(chosenUUID), readWriteIncomingCommand, callback);
                    m_connectThread.start();
                }
            }
        }
    }

    /**
     * For an address that is already bonded it requests an A2DP connection. Otherwise it bonds a
     * device from the scan results through the pair thread.
     */
    public void pairDevice(String macAddress, PairCallback<Boolean> callback)
    {
        updatePairedDevices();
        if(m_pairedDevices != null && m_pairedDevices.size() > 0) {
            BluetoothDevice device = m_pairedDevices.get(macAddress);
            if(device != null){
                connectDeviceCallback = callback;

                try {
                    // Without a proxy the device is parked and the proxy requested;
                    // serviceListener finishes the connect once bound.
                    if (mBluetoothHeadset == null) {
                        pendingConnectDevice = device;
                        m_BluetoothAdapter.getProfileProxy(context, serviceListener, BluetoothProfile.A2DP);
                        return;
                    }
                    Method connect = BluetoothA2dp.class.getMethod("connect", BluetoothDevice.class);
                    connect.setAccessible(true);
                    connect.invoke(mBluetoothHeadset, device);
                    // Returning skips the bonding path below; if reflection fails instead, control
                    // falls through to it.
                    return;
                } catch (Exception e) {
                    Log.e("pairDevice", "NoSuchMethodException! " + e.toString());
                }
            }
        }
        // The bonding path needs scan results; with an empty map the call ends without an event or
        // a callback.
        if(m_devices != null && m_devices.size() > 0) {
            BluetoothDevice device = m_devices.get(macAddress);
            // pairDeviceCallback is fired by the BOND_BONDED broadcast.
            pairDeviceCallback = callback;
            if (device == null) {
                EventBus.getInstance().post(new OnBluetoothErrorEvent(BluetoothError.DEVICE_NOT_FOUND));
            } else {
                if (m_pairThread != null && m_pairThread.isAlive()) {
                    EventBus.getInstance().post(new OnBluetoothErrorEvent(BluetoothError.CONNECTION_ALREADY_ESTABLISHED));
                    m_pairThread.pair(device);
                } else {
                    m_pairThread = new BluetoothPairThread(device, callback);
                    m_pairThread.start();
                }
            }
        }
    }

    /**
     * The device is removed from the map before unbonding starts. An unknown or unbonded address
     * does nothing, and the callback then never fires.
     */
    public void unpairDevice(String macAddress, PairCallback<Boolean> callback)
    {
        unPairDeviceCallback = callback;
        updatePairedDevices();
        if(m_pairedDevices != null && m_pairedDevices.size() > 0) {
            BluetoothDevice device = m_pairedDevices.get(macAddress);
            if(device != null){
                m_pairedDevices.remove(device.getAddress());
                // A pair thread that was never started is not alive, so unpair is called directly
                // on a fresh object and runs on the calling thread.
                if (m_pairThread != null && m_pairThread.isAlive()) {
                    m_pairThread.unpair(device);
                } else {
                    m_pairThread = new BluetoothPairThread(device, unPairDeviceCallback);
                    m_pairThread.unpair(device);
                }
                return;
            }
        }

    }

    /**
     * Unbonds every bonded device. unPairDeviceCallback can run once for each BOND_NONE broadcast
     * that follows.
     */
    public void unpairAllDevices(PairCallback<Boolean> callback)
    {
        unPairDeviceCallback = callback;
        updatePairedDevices();
        if(m_pairedDevices != null && m_pairedDevices.size() > 0) {
            // Using Iterator to prevent Concurrency issues
            for (Iterator<Map.Entry<String, BluetoothDevice>> iter = m_pairedDevices.entrySet().iterator(); iter.hasNext(); ) {
                Map.Entry<String, BluetoothDevice> entry = iter.next();
                BluetoothDevice device = m_pairedDevices.get(entry.getKey().toString());
                if (device != null) {
                    if (m_pairThread != null && m_pairThread.isAlive()) {
                        m_pairThread.unpair(device);
                    } else {
                        // Each new pair thread is never started, so unpair runs on the calling
                        // thread and every device gets its own object.
                        m_pairThread = new BluetoothPairThread(device, unPairDeviceCallback);
                        m_pairThread.unpair(device);
                    }
                }
                System.out.println(entry.getKey() + " = " + entry.getValue());
                // Removing through the iterator is what allows deleting entries while looping; a
                // map remove inside a for-each would throw ConcurrentModificationException.
                iter.remove();
            }
        }
    }

    /**
     * Does nothing unless connectToDevice has started a thread that is still referenced.
     */
    public void writeToDevice(String writeValue)
    {
        if(m_connectThread != null) {
            m_connectThread.write(writeValue);
        }
    }

    /**
     * Cancels and drops the connect thread so connectToDevice can start a new one. It then asks
     * the A2DP proxy, by reflection, to disconnect the connected device if that device is bonded.
     */
    public void disconnectFromDevice(PairCallback<Boolean> callback)
    {
        // The callback fires from the A2DP disconnected broadcast once connectedDevice becomes
        // null.
        disConnectDeviceCallback = callback;
        if(m_connectThread != null) {
            m_connectThread.cancel();
            m_connectThread = null;
        }
        updatePairedDevices();
        BluetoothDevice device = null;
        if(connectedDevice != null && m_pairedDevices != null && m_pairedDevices.size() > 0)
            device = m_pairedDevices.get(connectedDevice.getMacAddress());
        if(device != null){
            try{
                if (mBluetoothHeadset == null) {
                    m_BluetoothAdapter.getProfileProxy(context, serviceListener, BluetoothProfile.A2DP);
                }
                Method disconnect = BluetoothA2dp.class.getMethod("disconnect",BluetoothDevice.class);
                disconnect.setAccessible(true);
                disconnect.invoke(mBluetoothHeadset,device);
            }catch (Exception e){
                Log.e("pairDevice", "NoSuchMethodException! " + e.toString());
            }
        }
    }

    private void enableBluetooth(Context context,final Runnable onBtEnabledAction) {

        BroadcastReceiver stateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onBtEnabledAction.run();
                context.unregisterReceiver(this);
            }
        };
        context.registerReceiver(stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));

        boolean enableNow = BluetoothAdapter.getDefaultAdapter().enable();
        if (!enableNow) {
            onBtEnabledAction.run();
            context.unregisterReceiver(stateReceiver);
        }
    }
}
