/*
 * Static helpers shared across the library: reading and caching the wlan0 hardware address and the
 * app's version name, checking, starting and stopping services by class, a bounded sleep, and
 * building test strings. Most helpers read the context stored in BleClient, so that context must
 * be set before they are used. Failures are mostly logged through LogService instead of being
 * thrown.
 */
package com.Renrivo.labs.blescanner;

import android.app.ActivityManager;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.Renrivo.labs.blescanner.log.LogService;
import com.google.gson.Gson;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

/**
 * collection of basic functions..
 */
public class Util {
    private final static String TAG = Util.class.getSimpleName();



    /**
     * Filled only by a successful getMacAddr lookup; the empty result and the fallback result are
     * not cached.
     */
    private static String wifiMac = null;
    /**
     * Cached version name; it stays null when the lookup fails, so the next call tries again.
     */
    private static String versionAppName = null;



    /**
     * Get MAC-Address of the wifi interface of physical device.
     *
     * @return String -> MAC-Address as "FFFFFFFFFFFF"
     */
    public static String getMacAddr() {
        if(wifiMac != null)
            return wifiMac;

        try {
            List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : all) {
                // Only the interface named wlan0, in any letter case, is used, and the loop
                // returns on the first match.
                if (!nif.getName().equalsIgnoreCase("wlan0")) continue;

                byte[] macBytes = nif.getHardwareAddress();
                // An interface without a hardware address gives an empty string, which is not
                // cached.
                if (macBytes == null) {
                    return "";
                }

                StringBuilder res1 = new StringBuilder();
                for (byte b : macBytes) {
                    // b & 0xFF turns the signed byte into 0–255 so that %02x prints two lowercase
                    // hex digits; for example, bytes 0x0A and 0xFF build "0a:ff:".
                    res1.append(String.format("%02x", b & 0xFF) + ":");
                }

                if (res1.length() > 0) {
                    // Drops the trailing colon, and the remaining colons are then removed, so the
                    // example ends as "0aff".
                    res1.deleteCharAt(res1.length() - 1);
                }
                wifiMac = res1.toString();
                if(wifiMac != null)
                    wifiMac = wifiMac.replace(":", "");

                return wifiMac;
            }
        } catch (Exception ex) {
            LogService.addErrorToLogs(TAG, "getMacAddr failed", ex.getMessage());
        }
        // Reached when no wlan0 interface exists or the lookup throws; this value keeps its colons
        // and is not cached.
        return "02:00:00:00:00:00";
    }

    /**
     * Returns version name of the app package...
     *
     * @return version
     */
    public static String getPackageVersionName(){
        if(versionAppName != null)
            return versionAppName;

        try {
            PackageInfo pInfo = BleClient.getContext().getPackageManager().getPackageInfo(BleClient.getContext().getPackageName(), 0);
            Util.versionAppName = pInfo.versionName;
        } catch (Exception e) {
            LogService.addErrorToLogs(TAG,  "onCreate -- can't get version", e.getMessage());
        }

        // Returns an empty string when the lookup failed or versionName was null.
        return versionAppName == null ? "" : versionAppName;
    }




    /**
     * Fetched lazily on first use and reused after that.
     */
    private static ActivityManager activityManager;

    /**
     * Returns if a certain service is running..
     * @param serviceClass
     * @return boolean
     */
    public static boolean isMyServiceRunning(Class<?> serviceClass) {
        try {
            if(activityManager == null)
                activityManager = (ActivityManager) BleClient.getContext().getSystemService(BleClient.getContext().ACTIVITY_SERVICE);
            // Matches by fully qualified class name against each running service that
            // ActivityManager reports; any exception yields false.
            for (ActivityManager.RunningServiceInfo service : activityManager.getRunningServices(Integer.MAX_VALUE)) {
                if (serviceClass.getName().equals(service.service.getClassName())) {
                    return true;
                }
            }
        }catch (Exception ex) {
            LogService.addErrorToLogs(TAG,  "isMyServiceRunning -- exception", ex.getMessage());
        }
        return false;
    }


    /**
     * Starts serviceClass only when it is not reported as running; a null intent is replaced by an
     * explicit intent for serviceClass, and exceptions from the check or the start are logged.
     */
    public static void startAndCheckService(Class<?> serviceClass, Intent intent){
        try {
            if (!Util.isMyServiceRunning(serviceClass)) {
                if (intent == null) {
                    intent = new Intent(BleClient.getContext(), serviceClass);
                    BleClient.getContext().startService(intent);
                } else
                    BleClient.getContext().startService(intent);
            }
        }catch (Exception ex){
            LogService.addErrorToLogs(TAG,  "startAndCheckService -- exception", ex.getMessage());
        }
    }

    public static void startAndCheckService(Intent intent, Class<?> serviceClass){
        try {
            if (!Util.isMyServiceRunning(serviceClass)) {
                intent = new Intent(BleClient.getContext(), serviceClass);
                BleClient.getContext().startService(intent);
            }
        }catch (Exception ex){
            LogService.addErrorToLogs(TAG,  "startAndCheckService -- exception", ex.getMessage());
        }
    }

    /**
     * Stops the service only when it is reported as running; errors from the stop are logged.
     */
    public static void stopCertainService(Class<?> serviceClass){
        if (Util.isMyServiceRunning(serviceClass)) {
            Intent serviceIntent;
            try{
                serviceIntent = new Intent(BleClient.getContext(), serviceClass);
                BleClient.getContext().stopService(serviceIntent);
            }catch(Exception ex){
                LogService.addErrorToLogs(TAG,  "stopCertainService -- exception", ex.getMessage());
            }
        }
    }

    public static void stopAllServices(){
        stopCertainService(LogService.class);
    }


    /**
     * Single Gson instance shared within the package.
     */
    final static Gson gson = new Gson();



    /**
     * Zero or negative values return at once; an interrupt ends the wait early, and the exception
     * is printed, not rethrown.
     */
    static void sleep(int millis){
        if(millis <= 0)
            return;
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }



    /**
     * Returns a fixed prefix followed by len letters alternating A and B, starting with A; for
     * example, len 3 appends "ABA", and len 0 or less returns the prefix alone.
     */
    public static String getTestString(int len) {
        String testString = "fjSDAF8hnsfaA(/Sgdsabve3bd";

        for(int i = 0; i < len; i++) {
            testString += ((i % 2) == 0) ? "A" : "B";
        }

        return testString;
    }
}
