/*
 * Keeps one lazily created BluetoothConnector wrapper that forwards scan, pairing, connection and
 * write requests, passing each PairCallback result on to the caller's Callback unchanged. Starting
 * a scan stops the BeaconHandler first and starts the connector scan 500 ms later; stopping clears
 * the active flag and stops both. Enabling Bluetooth stores an optional result callback under a
 * lock, then asks the system to enable the adapter, and executeNativeBluetoothEnableCallback later
 * reports the state once and clears the callback. checkBluetoothStatus reports adapter state
 * either once or by Rx polling, cancelling any earlier polling first.
 */
package com.Renrivo.android.slitte.manager;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;

import androidx.core.content.ContextCompat;

import com.Renrivo.android.bluetooth.BluetoothConnector;
import com.Renrivo.android.bluetooth.events.ConnectedDeviceCallback;
import com.Renrivo.android.bluetooth.events.OnBluetoothErrorEvent;
import com.Renrivo.android.bluetooth.events.PairCallback;
import com.Renrivo.android.chayns.calls.data.BluetoothEnabledCallResponse;
import com.Renrivo.android.chayns.calls.data.Callback;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.utils.callbacks.IValueCallback;
import com.squareup.otto.Subscribe;
import com.renrivo.utilities.logger.Log;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscription;

public class BluetoothManager {
    private static final String TAG = BluetoothManager.class.getName();
    private static BluetoothManager INSTANCE = null;
    private BluetoothConnector m_blConnector;
    private boolean m_isActive = false;

    /**
     * Creates the instance on the first call and returns that same instance afterwards.
     */
    public static BluetoothManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new BluetoothManager();
        }
        return INSTANCE;
    }

    /**
     * Static, so a new checkBluetoothStatus call can cancel the polling started by an earlier
     * call.
     */
    private static Subscription checkBluetoothSubscription;

    /**
     * Lock for nativeBluetoothEnableCallback, which enableBluetooth sets,
     * executeNativeBluetoothEnableCallback fires and resetBluetoothEnableCallback clears.
     */
    private final Object syncNativeBluetoothEnableCallback = new Object();
    public IValueCallback<Boolean> nativeBluetoothEnableCallback = null;

    private BluetoothManager() {
        m_blConnector = new BluetoothConnector(SlitteApp.Companion.getAppContext());
    }

    /**
     * isActive() reports true at once, although the connector scan only starts 500 ms later.
     */
    public void startScan() {
        m_isActive = true;
        BeaconHandler.getInstance().stop();

        // Timer to delay scan
        new Handler().postDelayed(new Runnable() {
            public void run() {
                m_blConnector.startScan(SlitteApp.Companion.getAppContext());
            }
        }, 500);
    }

    public void disconnectFromDevice(final Callback<Boolean> callback) {
        m_blConnector.disconnectFromDevice(new PairCallback<Boolean>() {
            @Override
            public void callback(Boolean pResult) {
                callback.callback(pResult);
            }
        });
    }

    public void stopScan() {
        Log.v(TAG, "stopScan");
        m_isActive = false;
        m_blConnector.stopScan(SlitteApp.Companion.getAppContext());
        BeaconHandler.getInstance().stop();
    }

    public void connect(String address, String serviceUuid, String key, final Callback<Boolean> callback) {
        m_blConnector.connectToDevice(address, serviceUuid, key, new PairCallback<Boolean>() {
            @Override
            public void callback(Boolean pResult) {
                callback.callback(pResult);
            }
        });
    }

    public void pair(String address, final Callback<Boolean> callback) {
        m_blConnector.pairDevice(address, new PairCallback<Boolean>() {
            @Override
            public void callback(Boolean pResult) {
                callback.callback(pResult);
            }
        });
    }

    public void unpair(String address, final Callback<Boolean> callback) {
        m_blConnector.unpairDevice(address, new PairCallback<Boolean>() {
            @Override
            public void callback(Boolean pResult) {
                callback.callback(pResult);
            }
        });
    }

    public void unpairAll(final Callback<Boolean> callback) {
        m_blConnector.unpairAllDevices(new PairCallback<Boolean>() {
            @Override
            public void callback(Boolean pResult) {
                callback.callback(pResult);
            }
        });
    }

    public void write(String message) {
        m_blConnector.writeToDevice(message);
    }

    public void getCurrentDevice(ConnectedDeviceCallback<Object> callback) {
        m_blConnector.getCurrentDevice(callback);
    }

    public void registerListener(boolean doRegister, ConnectedDeviceCallback<Object> callback) {
        m_blConnector.registerListener(doRegister, SlitteApp.Companion.getAppContext(), callback);
    }

    public boolean isActive() {
        return m_isActive;
    }

    public boolean isBluetoothEnabled() {
        // Returns false below API 18 or when the device has no adapter, even if Bluetooth exists.
        if (Build.VERSION.SDK_INT >= 18) {
            BluetoothAdapter blAdapter = BluetoothAdapter.getDefaultAdapter();
            if (blAdapter != null) {
                return blAdapter.isEnabled();
            }
        }
        return false;
    }

    public void enableBluetooth(final Activity activity) {
        enableBluetooth(activity, null);
    }

    /**
     * The callback is stored even when no request is launched (below API 18 or no adapter), and it
     * then stays until executed or reset.
     */
    public void enableBluetooth(final Activity activity, IValueCallback<Boolean> pOnBluetoothEnabledCallback) {
        synchronized (syncNativeBluetoothEnableCallback) {
            nativeBluetoothEnableCallback = pOnBluetoothEnabledCallback;
        }

        if (Build.VERSION.SDK_INT >= 18) {
            BluetoothAdapter blAdapter = BluetoothAdapter.getDefaultAdapter();

            if (blAdapter != null) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                // The user's answer comes back to the activity's onActivityResult with request
                // code 16.
                activity.startActivityForResult(enableBtIntent, 16);
            }
        }
    }

    public void resetBluetoothEnableCallback() {
        synchronized (syncNativeBluetoothEnableCallback) {
            nativeBluetoothEnableCallback = null;
        }
    }

    /**
     * Fires the stored callback at most once, because the finally block clears it even if the
     * callback throws. The nested reset works because Java locks are reentrant. The enabled state
     * is read through BluetoothManagerOld, which has no API-level check.
     */
    public void executeNativeBluetoothEnableCallback() {
        synchronized (syncNativeBluetoothEnableCallback) {
            if (nativeBluetoothEnableCallback != null) {
                try {
                    final boolean blEnabled = BluetoothManagerOld.getInstance().isBluetoothEnabled();
                    nativeBluetoothEnableCallback.callback(blEnabled);
                } catch (Exception e) {
                    Log.w(TAG, e, "executeNativeBluetoothEnableCallback exception");
                } finally {
                    resetBluetoothEnableCallback();
                }
            }
        }
    }

    /**
     * Otto only delivers this event after the instance is registered on a bus.
     */
    @Subscribe
    public void onBluetootErrorEvent(OnBluetoothErrorEvent pEvent) {
        stopScan();
    }

    /**
     * Last adapter state seen by change-only polling, compared against on each tick.
     */
    private boolean isBluetoothActive;

    /**
     * The permission is checked once per call, so every polled response repeats that value.
     * Without pContinuously, one immediate response is sent. With pContinuously and pInterval <=
     * 0, earlier polling is still cancelled but nothing is reported. Example: pInterval 1000 with
     * pOnlyOnChange true captures the current state, checks every second, and reports only when
     * the state flips, storing the new state each time.
     */
    public void checkBluetoothStatus(int pInterval, final boolean pContinuously, final boolean pOnlyOnChange, final Callback<BluetoothEnabledCallResponse> pCallback) {
        boolean hasPermission = ContextCompat.checkSelfPermission(SlitteApp.Companion.getAppContext(), Manifest.permission.BLUETOOTH) == PackageManager.PERMISSION_GRANTED;

        if (checkBluetoothSubscription != null) {
            checkBluetoothSubscription.unsubscribe();
            checkBluetoothSubscription = null;
        }

        if (!pContinuously) {
            if (pCallback != null) {
                pCallback.callback(new BluetoothEnabledCallResponse(isBluetoothEnabled(), hasPermission));
            }
        } else if (pInterval > 0) {
            isBluetoothActive = isBluetoothEnabled();

            // interval waits pInterval ms before its first tick, so continuous mode sends no
            // immediate response.
            checkBluetoothSubscription = Observable.interval(pInterval, TimeUnit.MILLISECONDS).doOnNext(l -> {
                if (pOnlyOnChange) {
                    if (isBluetoothEnabled() != isBluetoothActive) {
                        isBluetoothActive = isBluetoothEnabled();
                        if (pCallback != null) {
                            pCallback.callback(new BluetoothEnabledCallResponse(isBluetoothEnabled(), hasPermission));
                        }
                    }
                } else {
                    if (pCallback != null) {
                        pCallback.callback(new BluetoothEnabledCallResponse(isBluetoothEnabled(), hasPermission));
                    }
                }

            }).subscribe();
        }
    }
}
