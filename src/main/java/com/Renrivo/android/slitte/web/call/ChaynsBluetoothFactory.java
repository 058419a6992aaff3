/*
 * Connects the web layer's Bluetooth calls to the app's own Bluetooth layer. Each request goes one
 * of three ways: straight to the BluetoothManager singleton, to the web view, or to whichever
 * activity type hosts the web view. Results return through Callback objects. For connect, pair,
 * unpair, write and enable, a listener is first registered on the web view under a
 * ChaynsWebViewCallback key, and only then is the manager told to act. Scanning and the BLE server
 * first pass a location permission check. Device values from the Bluetooth layer are converted
 * into the BluetoothDevice data type before any callback sees them.
 */
package com.Renrivo.android.slitte.web.call;

import com.Renrivo.android.bluetooth.models.Device;
import com.Renrivo.android.chayns.calls.action.general.BleServerCall;
import com.Renrivo.android.chayns.calls.action.general.BleWifiConnectCall;
import com.Renrivo.android.chayns.calls.action.general.FindBleAirdentifyCall;
import com.Renrivo.android.chayns.calls.action.general.GetBleDevicesCall;
import com.Renrivo.android.chayns.calls.action.general.SetLanConfigOnBlePeripheralCall;
import com.Renrivo.android.chayns.calls.data.Ble;
import com.Renrivo.android.chayns.calls.data.BleServerResponse;
import com.Renrivo.android.chayns.calls.data.BluetoothDevice;
import com.Renrivo.android.chayns.calls.data.BluetoothEnabledCallResponse;
import com.Renrivo.android.chayns.calls.data.Callback;
import com.Renrivo.android.chayns.calls.factories.BluetoothFactory;
import com.Renrivo.android.slitte.SlitteActivity;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.WebActivity;
import com.Renrivo.android.slitte.manager.BluetoothManager;
import com.Renrivo.android.slitte.manager.PermissionManager;
import com.Renrivo.android.slitte.utils.Preferences;
import com.Renrivo.android.slitte.utils.callbacks.IValueCallback;
import com.Renrivo.android.slitte.web.ChaynsWebViewCallback;
import com.Renrivo.android.slitte.web.IChaynsWebView;

public class ChaynsBluetoothFactory implements BluetoothFactory {

    public static int BLE_QR_SCAN = 44817;

    private String TAG = ChaynsBluetoothFactory.class.getSimpleName();
    private IChaynsWebView webView;
    /**
     * Holds the callback of the latest pair or unpair request and is handed to the manager, so
     * each new pair or unpair request replaces it.
     */
    private Callback<Boolean> pairCallback;

    public ChaynsBluetoothFactory(IChaynsWebView webView) {
        super();
        this.webView = webView;
    }

    @Override
    public boolean isBluetoothEnabled() {
        return BluetoothManager.getInstance().isBluetoothEnabled();
    }

    @Override
    public void connectBluetoothDevice(
            String macAddress,
            String uuid,
            String pin,
            final Callback<Boolean> callback) {
        // The listener is registered before the manager is called so no result can arrive unheard.
        // String values, which carry the device's data, are skipped. Every other value becomes a
        // boolean that is true only for Boolean.TRUE, so an error object or null is reported as
        // false.
        webView.setCallback(ChaynsWebViewCallback.BLUETOOTH_CONNECT, new IValueCallback<Object>() {
            @Override
            public void callback(Object value) {
                // after the connect the device's data (a String) and errors (BluetoothError) come here
                if (!(value instanceof String)) callback.callback(Boolean.TRUE.equals(value));
            }
        });
        // The same callback also goes straight to the manager, so it can be answered both from
        // here and from the web-view listener above.
        BluetoothManager.getInstance().connect(macAddress, uuid, pin, callback);
    }

    @Override
    public void disconnectBluetoothDevice(Callback<Boolean> callback) {
        BluetoothManager.getInstance().disconnectFromDevice(callback);
    }

    @Override
    public void scanForBluetoothDevices(final Callback<Object> callback) {
        // If location permission is refused, no listener is set, no scan starts and the callback
        // is never called.
        PermissionManager.checkPermission(webView.getActivity(), PermissionManager.PERMISSIONS.LOCATION, new IValueCallback<Boolean>() {
            @Override
            public void callback(Boolean aBoolean) {
                if (aBoolean) {
                    // Device values are turned into BluetoothDevice objects. Any other value, such
                    // as a status or an error, is passed on unchanged. This is the same conversion
                    // toBluetoothDevice performs.
                    webView.setCallback(ChaynsWebViewCallback.BLUETOOTH, new IValueCallback<Object>() {
                        @Override
                        public void callback(Object value) {
                            if (value instanceof Device) {
                                Device device = (Device) value;
                                BluetoothDevice bluetoothDevice = new BluetoothDevice(
                                        device.getName(),
                                        device.getMacAddress(),
                                        device.getUUIDS(),
                                        device.getType(),
                                        device.isPaired(),
                                        device.isConnected()
                                );
                                callback.callback(bluetoothDevice);
                            } else {
                                callback.callback(value);
                            }
                        }
                    });
                    // The scan starts only after the listener is in place, so the first devices
                    // found reach the callback.
                    webView.enableBluetoothScan(true);
                }
            }
        });
    }

    @Override
    public void pairBluetoothDevice(String macAddress, final Callback<Boolean> callback) {
        pairCallback = callback;
        webView.setCallback(ChaynsWebViewCallback.BLUETOOTH_CONNECT, new IValueCallback<Object>() {
            @Override
            public void callback(Object value) {
                // as on connect: a device's data (a String) is left alone, an error (BluetoothError) is a failed operation
                if (!(value instanceof String)) callback.callback(Boolean.TRUE.equals(value));
            }
        });
        // pairCallback was just assigned, so here it is the same object as callback.
        BluetoothManager.getInstance().pair(macAddress, pairCallback);
    }

    @Override
    public void unpairAllBluetoothDevices(final Callback<Boolean> callback) {
        pairCallback = callback;
        webView.setCallback(ChaynsWebViewCallback.BLUETOOTH_CONNECT, new IValueCallback<Object>() {
            @Override
            public void callback(Object value) {
                if (!(value instanceof String)) callback.callback(Boolean.TRUE.equals(value));
            }
        });
        // As with pairing, the listener maps non-String results to a boolean, and the manager gets
        // the stored callback as well.
        BluetoothManager.getInstance().unpairAll(pairCallback);
    }

    @Override
    public void unpairBluetoothDevice(String macAddress, final Callback<Boolean> callback) {
        pairCallback = callback;
        webView.setCallback(ChaynsWebViewCallback.BLUETOOTH_CONNECT, new IValueCallback<Object>() {
            @Override
            public void callback(Object value) {
                if (!(value instanceof String)) callback.callback(Boolean.TRUE.equals(value));
            }
        });
        BluetoothManager.getInstance().unpair(macAddress, pairCallback);
    }

    @Override
    public void stopBluetoothScan() {
        // Turns off the scan that scanForBluetoothDevices switched on through the same web-view
        // method.
        webView.enableBluetoothScan(false);
    }

    @Override
    public void getConnectedBluetoothDevice(Callback<Object> callback) {
        // The manager answers asynchronously. A Device is converted and any other value, including
        // null, is passed through.
        BluetoothManager.getInstance().getCurrentDevice(value -> callback.callback(toBluetoothDevice(value)));
    }

    @Override
    public void startBluetoothConnectionListener(boolean enabled, Callback<Object> callback) {
        // registerListener may throw IllegalArgumentException. The exception is caught and
        // dropped, so the caller gets no error and its callback never fires.
        try {
            BluetoothManager.getInstance().registerListener(enabled, value -> callback.callback(toBluetoothDevice(value)));
        } catch (IllegalArgumentException e) {
            // the listener wasn't registered
        }
    }

    /**
     * A null value is returned as null, because instanceof is false for null. A non-Device object
     * is also returned unchanged, so callers may receive objects that are not BluetoothDevice.
     */
    private static Object toBluetoothDevice(Object value) {
        if (!(value instanceof Device)) {
            return value;
        }
        Device device = (Device) value;
        return new BluetoothDevice(device.getName(), device.getMacAddress(), device.getUUIDS(), device.getType(), device.isPaired(), device.isConnected());
    }

    @Override
    public void writeToBluetoothDevice(String writeBT, final Callback<Object> callback) {
        // Every value on the BLUETOOTH_WRITE key is forwarded untouched. The listener is set
        // before write() so an immediate answer is not lost.
        webView.setCallback(ChaynsWebViewCallback.BLUETOOTH_WRITE, new IValueCallback<Object>() {
            @Override
            public void callback(Object value) {
                callback.callback(value);
            }
        });
        BluetoothManager.getInstance().write(writeBT);
    }

    @Override
    public void enabledBluetooth(final Callback<Boolean> callback) {
        // The result of the enable request comes back through the BLUETOOTH_ENABLED key, not as a
        // return value of enableBluetooth.
        webView.setCallback(ChaynsWebViewCallback.BLUETOOTH_ENABLED, new IValueCallback<Boolean>() {
            @Override
            public void callback(Boolean value) {
                callback.callback(value);
            }
        });
        BluetoothManager.getInstance().enableBluetooth(webView.getActivity());
    }

    @Override
    public void bleScanDevices(final boolean enabled, final String setupKey, final Callback<Integer> callback) {
        // When Bluetooth is off, an enable request is sent but not awaited. The permission check
        // below starts at once, whether or not the user turns Bluetooth on.
        if (!BluetoothManager.getInstance().isBluetoothEnabled()) {
            BluetoothManager.getInstance().enableBluetooth(webView.getActivity());
        }

        PermissionManager.checkPermission(webView.getActivity(), PermissionManager.PERMISSIONS.LOCATION, new IValueCallback<Boolean>() {
            @Override
            public void callback(Boolean aBoolean) {
                if(aBoolean) {
                    // The BLE server is started on the SlitteActivity singleton, whichever
                    // activity hosts this web view.
                    SlitteActivity.getInstance().startBleServer(enabled, setupKey, callback);
                } else {
                    // A denied permission becomes a status value on the Integer callback, not an
                    // error.
                    callback.callback(Ble.BleStatus.NO_LOCATION_PERMISSION.getValue());
                }

            }
        });
    }

    @Override
    public void bleWifiScan(String filter, Callback<Object> callback) {
        // Dispatch follows the runtime type of the host activity. If it is neither WebActivity nor
        // SlitteActivity, nothing happens and the callback is never called.
        if (webView.getActivity() instanceof WebActivity) {
            ((WebActivity) webView.getActivity()).bleWifiScan(filter, callback);
        } else if (webView.getActivity() instanceof SlitteActivity) {
            ((SlitteActivity) webView.getActivity()).bleWifiScan(filter, callback);
        }
    }

    @Override
    public void stopBleWifiScan() {

    }

    @Override
    public void bleConnectWifi(String setupKey,
                               String ssid,
                               int security,
                               String key,
                               String username,
                               String password,
                               Callback<BleWifiConnectCall.BleConnectWifiCallResponse> callback) {

        // Same dispatch as bleWifiScan: every Wi-Fi setting is passed through unchanged, and an
        // activity of another type leaves the callback unanswered.
        if (webView.getActivity() instanceof WebActivity) {
            ((WebActivity) webView.getActivity()).bleConnectWifi(setupKey, ssid, security, key, username, password, callback);
        } else if (webView.getActivity() instanceof SlitteActivity) {
            ((SlitteActivity) webView.getActivity()).bleConnectWifi(setupKey, ssid, security, key, username, password, callback);
        }
    }

    @Override
    public void bleServer(final boolean enabled, final Callback<Object> callback) {
        if (!BluetoothManager.getInstance().isBluetoothEnabled()) {
            BluetoothManager.getInstance().enableBluetooth(webView.getActivity());
        }

        PermissionManager.checkPermission(webView.getActivity(), PermissionManager.PERMISSIONS.LOCATION, new IValueCallback<Boolean>() {
            @Override
            public void callback(Boolean aBoolean) {
                if(aBoolean) {
                    // Unlike bleScanDevices, this path uses the host activity's own bleServer
                    // method rather than the SlitteActivity singleton.
                    if (webView.getActivity() instanceof WebActivity) {
                        ((WebActivity) webView.getActivity()).bleServer(enabled, callback);
                    } else if (webView.getActivity() instanceof SlitteActivity) {
                        ((SlitteActivity) webView.getActivity()).bleServer(enabled, callback);
                    }
                } else {
                    // A refused permission is reported as a response with status STOPPED, so the
                    // caller sees a server that is not running rather than an error.
                    BleServerResponse response = new BleServerResponse();
                    response.setBleStatus(BleServerCall.BleServerStatus.STOPPED.getValue());
                    callback.callback(response);
                }

            }
        });



    }

    @Override
    public void startBlePersonSearch(boolean on, Integer filterByType, Callback<FindBleAirdentifyCall.FindBleDevicesRetValue> callback, final String locationPermNote) {
        // The search runs later on the UI thread, so this method returns before the search has
        // started.
        webView.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.startBlePersonSearch(on, callback, filterByType, locationPermNote);
            }
        });
    }

    @Override
    public void getBleDevices(Integer filterByType, Callback<GetBleDevicesCall.GetBleDevicesRetValue> callback) {
        webView.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Also posted to the UI thread. The result arrives only through the callback.
                webView.getBleDevices(callback, filterByType);
            }
        });
    }

    @Override
    public boolean bleIdentifierAdvertised(Boolean advertised) {

        // Returns the stored PREF_ENABLE_BLUETOOTH value, which defaults to true when it has never
        // been set. The advertised argument is not read.
        return Preferences.getPreference(SlitteApp.Companion.getAppContext(), "PREF_ENABLE_BLUETOOTH", true);
    }

    @Override
    public void isBluetoothEnabled(int interval, boolean ongoing, boolean getStatusChange, Callback<BluetoothEnabledCallResponse> callback) {
        // All polling options (interval, ongoing, status changes) are left to the manager, which
        // answers through the callback.
        BluetoothManager.getInstance().checkBluetoothStatus(interval, ongoing, getStatusChange, callback);
    }

    @Override
    public void setLanConfigOnBlePeripheral(String setupKey, boolean activeDhcp, String ipAddress, String defaultGateway, String dnsServer, String subnetMask, Callback<SetLanConfigOnBlePeripheralCall.SetLanConfigOnBlePeripheralResponse> callback) {
        // Same activity-type dispatch as the Wi-Fi calls. An activity of another type leaves the
        // callback unanswered.
        if (webView.getActivity() instanceof WebActivity) {
            ((WebActivity) webView.getActivity()).bleSetLanConfig(setupKey, activeDhcp, ipAddress, defaultGateway, dnsServer, subnetMask, callback);
        } else if (webView.getActivity() instanceof SlitteActivity) {
            ((SlitteActivity) webView.getActivity()).bleSetLanConfig(setupKey, activeDhcp, ipAddress, defaultGateway, dnsServer, subnetMask, callback);
        }
    }
}
