package com.Renrivo.android.beacon;

import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.Renrivo.android.beacon.models.SlitteBeacon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

/**
 * Scans for the iBeacons it is given and tells its listeners when one comes into range
 * and when it has not been seen for a while.
 */
public class NewBeaconManager
{
  private static final int APPLE_MANUFACTURER_ID = 0x004C;
  /**
   * Both the timeout and the check interval. A beacon can stay in range up to about 60 s after its
   * last sighting.
   */
  private static final long OUT_OF_RANGE_TIMEOUT = 30 * 1000;

  private Context m_context;
  /**
   * The range check runs on the main thread.
   */
  private Handler m_handler = new Handler(Looper.getMainLooper());
  private final ArrayList<IBeaconListener> m_listeners = new ArrayList<>();
  private ArrayList<SlitteBeacon> m_beacons = new ArrayList<>();
  private final HashMap<String, SlitteBeacon> m_inRange = new HashMap<>();
  private BluetoothLeScanner m_scanner;

  public NewBeaconManager(Context context)
  {
    m_context = context;
  }

  public void registerListener(IBeaconListener listener)
  {
    // Registering the same listener twice has no effect.
    if (!m_listeners.contains(listener))
      m_listeners.add(listener);
  }

  public synchronized void start(ArrayList<SlitteBeacon> beacons)
  {
    // Replaced even while scanning, so a new list applies without a restart.
    m_beacons = beacons;
    if (m_scanner != null)
      return;

    BluetoothManager bluetoothManager = (BluetoothManager) m_context.getSystemService(Context.BLUETOOTH_SERVICE);
    // Returns without scanning or reporting when Bluetooth is missing or off.
    if (bluetoothManager == null || bluetoothManager.getAdapter() == null || !bluetoothManager.getAdapter().isEnabled())
      return;

    try
    {
      m_scanner = bluetoothManager.getAdapter().getBluetoothLeScanner();
      if (m_scanner != null)
      {
        m_scanner.startScan(m_scanCallback);
        m_handler.postDelayed(m_rangeCheck, OUT_OF_RANGE_TIMEOUT);
      }
    }
    catch (SecurityException e)
    {
      // Cleared so a later start tries again, e.g. after the scan permission is granted.
      m_scanner = null;
    }
  }

  public synchronized void stop()
  {
    if (m_scanner != null)
    {
      try
      {
        m_scanner.stopScan(m_scanCallback);
      }
      catch (SecurityException | IllegalStateException e)
      {
        e.printStackTrace();
      }
      m_scanner = null;
    }
    m_handler.removeCallbacks(m_rangeCheck);

    // Remaining beacons are reported out of range before the map is cleared.
    for (SlitteBeacon beacon : new ArrayList<>(m_inRange.values()))
      notifyOutRange(beacon);
    m_inRange.clear();
  }

  private synchronized void onBeaconFound(SlitteBeacon found)
  {
    for (SlitteBeacon beacon : m_beacons)
    {
      // Matched by UUID ignoring case, plus major and minor. A configured beacon with a null UUID
      // never matches.
      if (beacon.getUUID() != null && beacon.getUUID().equalsIgnoreCase(found.getUUID()) && beacon.getMajor() == found.getMajor() && beacon.getMinor() == found.getMinor())
      {
        String key = getKey(found);
        boolean isNew = !m_inRange.containsKey(key);
        // The parsed beacon replaces the stored one, which refreshes lastFound. Listeners get the
        // parsed object, whose name is null.
        m_inRange.put(key, found);
        if (isNew)
        {
          // Listeners are iterated over a copy, so one may register another during the callback.
          for (IBeaconListener listener : new ArrayList<>(m_listeners))
            listener.inRange(found);
        }
        return;
      }
    }
  }

  private final Runnable m_rangeCheck = new Runnable()
  {
    @Override
    public void run()
    {
      synchronized (NewBeaconManager.this)
      {
        for (Iterator<Map.Entry<String, SlitteBeacon>> it = m_inRange.entrySet().iterator(); it.hasNext(); )
        {
          SlitteBeacon beacon = it.next().getValue();
          if (System.currentTimeMillis() - beacon.getLastFound() > OUT_OF_RANGE_TIMEOUT)
          {
            it.remove();
            notifyOutRange(beacon);
          }
        }
        // Reschedules only while scanning, so the loop ends after stop.
        if (m_scanner != null)
          m_handler.postDelayed(this, OUT_OF_RANGE_TIMEOUT);
      }
    }
  };

  private void notifyOutRange(SlitteBeacon beacon)
  {
    for (IBeaconListener listener : new ArrayList<>(m_listeners))
      listener.outRange(beacon);
  }

  private final ScanCallback m_scanCallback = new ScanCallback()
  {
    @Override
    public void onScanResult(int callbackType, ScanResult result)
    {
      SlitteBeacon beacon = parseIBeacon(result.getScanRecord());
      if (beacon != null)
        onBeaconFound(beacon);
    }
  };

  /**
   * iBeacon advertisement: apple manufacturer data 0x02 0x15, 16 byte uuid, 2 byte major, 2 byte minor, tx power.
   */
  static SlitteBeacon parseIBeacon(ScanRecord record)
  {
    if (record == null)
      return null;
    byte[] data = record.getManufacturerSpecificData(APPLE_MANUFACTURER_ID);
    // 23 bytes: prefix 2, UUID 16, major 2, minor 2, tx power 1. The tx power byte is not read.
    if (data == null || data.length < 23 || data[0] != 0x02 || data[1] != 0x15)
      return null;

    StringBuilder hex = new StringBuilder();
    for (int i = 2; i < 18; i++)
      hex.append(String.format(Locale.US, "%02x", data[i]));
    // 32 lower-case hex digits grouped 8-4-4-4-12.
    String uuid = hex.substring(0, 8) + "-" + hex.substring(8, 12) + "-" + hex.substring(12, 16) + "-" + hex.substring(16, 20) + "-" + hex.substring(20);
    // Big-endian unsigned, 0 to 65535: 0x01 0x02 gives 258.
    int major = ((data[18] & 0xff) << 8) | (data[19] & 0xff);
    int minor = ((data[20] & 0xff) << 8) | (data[21] & 0xff);
    return new SlitteBeacon(null, uuid, major, minor);
  }

  private static String getKey(SlitteBeacon beacon)
  {
    // Lower-cased so UUIDs differing only in case share one entry.
    return beacon.getUUID().toLowerCase(Locale.US) + ":" + beacon.getMajor() + ":" + beacon.getMinor();
  }
}
