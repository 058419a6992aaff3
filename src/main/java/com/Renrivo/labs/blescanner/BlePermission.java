/*
 * Requests and checks the runtime permissions the scanner needs. It uses one fixed request code so
 * that the activity's result callback can be recognised through isBleClientPermissionResult.
 */
package com.Renrivo.labs.blescanner;

import android.app.Activity;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.PermissionChecker;

import com.Renrivo.labs.blescanner.log.LogService;

class BlePermission {
    private static final String TAG = "BlePermission";
    /**
     * Passed with every request, and isBleClientPermissionResult compares an incoming request code
     * against it.
     */
    private static final int requestPermissionCode = 12942;
    private static final String[] REQUIRED_PERMISSIONS = new String[]{
            "android.permission.BLUETOOTH",
            "android.permission.BLUETOOTH_ADMIN",
            "android.permission.ACCESS_COARSE_LOCATION",
            "android.permission.ACCESS_FINE_LOCATION"};

    /**
     * Returns true once the request is handed to the system, not when the permissions are granted.
     * Any exception is logged with the SDK level and yields false.
     */
    static boolean requestPermissions(Activity activity) {
        try {
            ActivityCompat.requestPermissions(activity, BlePermission.getRequiredPermissions(), requestPermissionCode);
            return true;
        } catch (Exception e) {
            LogService.addErrorToLogs(TAG, "requestPermissions - Exception, sdk version: " + Build.VERSION.SDK_INT, e.getMessage());
            return false;
        }
    }

    static String[] getRequiredPermissions() {
        return REQUIRED_PERMISSIONS;
    }

    static boolean allPermissionGranted() {
        try {
            // API 22 and below grant permissions at install time, so no runtime check is made.
            if (Build.VERSION.SDK_INT <= 22) {
                LogService.addInfoToLogs(TAG, "check allPermissionGranted, no check because sdk version " + Build.VERSION.SDK_INT + " <= 22");
                return true;
            }
            // Stops at the first permission that is not granted. If the loop itself throws, the
            // error is logged and the method still falls through to true.
            for (String permission : BleClient.getRequiredPermissions()) {
                if (PermissionChecker.checkSelfPermission(BleClient.getContext(), permission) != PermissionChecker.PERMISSION_GRANTED) {
                    LogService.addWarningToLogs(TAG, "check allPermissionGranted, permission denied, permission = " + permission);
                    return false;
                }
            }
        } catch (Exception e) {
            LogService.addErrorToLogs(TAG, "check allPermissionGranted error: ", e.getMessage());
        }
        return true;
    }

    static boolean isBleClientPermissionResult(int requestCode) {
        return requestPermissionCode == requestCode;
    }
}
