// Stand-in for Google Play services Nearby (not served by any registry): subscriptions to nearby iBeacons, found by Android's BluetoothLeScanner.
package com.google.android.gms.nearby.messages;

import android.Manifest;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class MessagesClient {
    /** An iBeacon not seen for this long is lost. */
    static final long LOST_TIMEOUT_MS = 10_000L;
    private static final String EXTRA_FOUND = "com.google.android.gms.nearby.messages.FOUND";
    private static final String EXTRA_LOST = "com.google.android.gms.nearby.messages.LOST";
    private static final int APPLE_COMPANY_ID = 0x004C;

    /**
     * Subscriptions live only in this process and end with it. Play services keeps a background
     * subscription's intent deliveries going without the app running.
     */
    private static final List<Subscription> subscriptions = new CopyOnWriteArrayList<>();
    private static BluetoothLeScanner scanner;

    private static final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            onSighting(result);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            for (ScanResult result : results) {
                onSighting(result);
            }
        }
    };

    private final Context context;

    public MessagesClient(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public Task<Void> subscribe(MessageListener listener, SubscribeOptions options) {
        return subscribe(new Subscription(context, listener, null, options));
    }

    /** Background subscription: found and lost iBeacons are sent to the intent, read them with {@link #handleIntent}. */
    public Task<Void> subscribe(PendingIntent pendingIntent, SubscribeOptions options) {
        return subscribe(new Subscription(context, null, pendingIntent, options));
    }

    public Task<Void> unsubscribe(MessageListener listener) {
        return unsubscribe(listener, null);
    }

    public Task<Void> unsubscribe(PendingIntent pendingIntent) {
        return unsubscribe(null, pendingIntent);
    }

    /** Hands the iBeacon found or lost that a background subscription's intent carries to the listener. */
    public void handleIntent(Intent intent, MessageListener listener) {
        byte[] found = intent.getByteArrayExtra(EXTRA_FOUND);
        if (found != null) {
            listener.onFound(new Message(found, Message.RESERVED_NAMESPACE, Message.TYPE_I_BEACON_ID));
        }
        byte[] lost = intent.getByteArrayExtra(EXTRA_LOST);
        if (lost != null) {
            listener.onLost(new Message(lost, Message.RESERVED_NAMESPACE, Message.TYPE_I_BEACON_ID));
        }
    }

    private Task<Void> subscribe(Subscription subscription) {
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return Tasks.forException(new SecurityException("Nearby needs the permission " + Manifest.permission.ACCESS_FINE_LOCATION));
        }
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        if (adapter == null || !adapter.isEnabled() || adapter.getBluetoothLeScanner() == null) {
            return Tasks.forException(new IllegalStateException("Bluetooth is not available"));
        }
        unsubscribe(subscription.listener, subscription.pendingIntent);
        subscriptions.add(subscription);
        synchronized (MessagesClient.class) {
            if (scanner == null) {
                scanner = adapter.getBluetoothLeScanner();
                scanner.startScan(null, new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), scanCallback);
            }
        }
        return Tasks.forResult(null);
    }

    private static Task<Void> unsubscribe(MessageListener listener, PendingIntent pendingIntent) {
        for (Subscription subscription : subscriptions) {
            if ((listener != null && subscription.listener == listener)
                    || (pendingIntent != null && pendingIntent.equals(subscription.pendingIntent))) {
                subscriptions.remove(subscription);
            }
        }
        synchronized (MessagesClient.class) {
            if (subscriptions.isEmpty() && scanner != null) {
                scanner.stopScan(scanCallback);
                scanner = null;
            }
        }
        return Tasks.forResult(null);
    }

    private static void onSighting(ScanResult result) {
        ScanRecord record = result.getScanRecord();
        byte[] data = record == null ? null : record.getManufacturerSpecificData(APPLE_COMPANY_ID);
        if (data == null || data.length < 23 || data[0] != 0x02 || data[1] != 0x15) {
            return;
        }
        ByteBuffer buffer = ByteBuffer.wrap(data, 2, 21);
        IBeaconId id = new IBeaconId(new UUID(buffer.getLong(), buffer.getLong()), buffer.getShort() & 0xFFFF, buffer.getShort() & 0xFFFF);
        int txPower = buffer.get();
        for (Subscription subscription : subscriptions) {
            if (subscription.options.filter != null && subscription.options.filter.matches(id)) {
                subscription.onSighting(id, result.getRssi(), txPower);
            }
        }
    }

    private static final class Subscription {
        private final Context context;
        private final MessageListener listener;
        private final PendingIntent pendingIntent;
        private final SubscribeOptions options;
        /** iBeacon -> {last seen (elapsed ms), last rssi} */
        private final Handler handler = new Handler(Looper.getMainLooper());
        private final Map<String, long[]> seen = new HashMap<>();
        private final Map<String, IBeaconId> ids = new HashMap<>();
        private final Runnable lostCheck = new Runnable() {
            @Override
            public void run() {
                checkLost();
            }
        };

        Subscription(Context context, MessageListener listener, PendingIntent pendingIntent, SubscribeOptions options) {
            this.context = context;
            this.listener = listener;
            this.pendingIntent = pendingIntent;
            this.options = options;
        }

        synchronized void onSighting(IBeaconId id, int rssi, int txPower) {
            String key = id.toString();
            long[] last = seen.get(key);
            Message message = id.toMessage();
            if (last == null) {
                seen.put(key, new long[]{SystemClock.elapsedRealtime(), rssi});
                ids.put(key, id);
                if (seen.size() == 1) {
                    handler.postDelayed(lostCheck, LOST_TIMEOUT_MS);
                }
                deliver(EXTRA_FOUND, message);
            } else {
                last[0] = SystemClock.elapsedRealtime();
                if (last[1] == rssi) {
                    return;
                }
                last[1] = rssi;
            }
            if (listener != null) {
                listener.onBleSignalChanged(message, new BleSignal(rssi, txPower));
                listener.onDistanceChanged(message, new Distance(Math.pow(10d, (txPower - rssi) / 20d)));
            }
        }

        private synchronized void checkLost() {
            if (!subscriptions.contains(this)) {
                return;
            }
            long now = SystemClock.elapsedRealtime();
            long next = LOST_TIMEOUT_MS;
            for (Iterator<Map.Entry<String, long[]>> it = seen.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<String, long[]> entry = it.next();
                long age = now - entry.getValue()[0];
                if (age >= LOST_TIMEOUT_MS) {
                    it.remove();
                    deliver(EXTRA_LOST, ids.remove(entry.getKey()).toMessage());
                } else {
                    next = Math.min(next, LOST_TIMEOUT_MS - age);
                }
            }
            if (!seen.isEmpty()) {
                handler.postDelayed(lostCheck, next);
            }
        }

        private void deliver(String event, Message message) {
            if (listener != null) {
                if (EXTRA_FOUND.equals(event)) {
                    listener.onFound(message);
                } else {
                    listener.onLost(message);
                }
                return;
            }
            try {
                pendingIntent.send(context, 0, new Intent().putExtra(event, message.getContent()));
            } catch (PendingIntent.CanceledException e) {
                subscriptions.remove(this);
            }
        }
    }
}
