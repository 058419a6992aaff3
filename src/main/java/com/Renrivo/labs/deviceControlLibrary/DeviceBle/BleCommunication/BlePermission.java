package com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication;

import android.app.Activity;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.PermissionChecker;

import com.renrivo.labs.deviceControlLibrary.Util.BaseUtil;
import com.renrivo.labs.deviceControlLibrary.Util.LogUtil;

public class BlePermission {
    private static final String TAG = BaseUtil.createTag(BlePermission.class);
    /**
     * Used up to API 30.
     */
    private static final String[] REQUIRED_PERMISSIONS = new String[]{
            "android.permission.BLUETOOTH",
            "android.permission.BLUETOOTH_ADMIN",
            "android.permission.ACCESS_COARSE_LOCATION",
            "android.permission.ACCESS_FINE_LOCATION"};
    // Android 12+: runtime permissions for scanning and connecting
    private static final String[] REQUIRED_PERMISSIONS_API31 = new String[]{
            "android.permission.BLUETOOTH_SCAN",
            "android.permission.BLUETOOTH_CONNECT",
            "android.permission.ACCESS_FINE_LOCATION"};

    private final BleClient bleClient;
    private int requestPermissionCode = -1;

    BlePermission(BleClient bleClient) {
        this.bleClient = bleClient;
    }

    public boolean requestPermissions(Activity activity, int requestCode) {
        try {
            // Stored before the request, so isBleClientPermissionResult() can recognise the result
            // that later arrives in the activity.
            requestPermissionCode = requestCode;
            ActivityCompat.requestPermissions(activity, getRequiredPermissions(), requestCode);
            return true;
        } catch (Exception e) {
            LogUtil.e(TAG, e, "requestPermissions - Exception", LogUtil.createLogData("sdk version: " + Build.VERSION.SDK_INT));
            return false;
        }
    }

    public String[] getRequiredPermissions() {
        // API 31 is Android 12.
        return Build.VERSION.SDK_INT >= 31 ? REQUIRED_PERMISSIONS_API31 : REQUIRED_PERMISSIONS;
    }

    public boolean allPermissionGranted() {
        try {
            // Up to API 22, permissions are granted at install, so no runtime check is needed.
            if (Build.VERSION.SDK_INT <= 22) {
                return true;
            }
            for (String permission : getRequiredPermissions()) {
                if (PermissionChecker.checkSelfPermission(bleClient.getContext(), permission) != PermissionChecker.PERMISSION_GRANTED) {
                    LogUtil.w(TAG, "check allPermissionGranted, permission denied, permission = " + permission);
                    // Stops at the first missing permission, so only that one is logged.
                    return false;
                }
            }
        } catch (Exception e) {
            LogUtil.e(TAG, e, "check allPermissionGranted error");
        }
        return true;
    }

    public boolean isBleClientPermissionResult(int requestCode) {
        // Only the last request code is remembered; it is -1 before any request.
        return requestPermissionCode == requestCode;
    }
}
