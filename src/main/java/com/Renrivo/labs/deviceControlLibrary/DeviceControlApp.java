/*
 * Keeps one process-wide registry of DeviceControlModule instances, at most one per ModuleType. It
 * sends each command to the module whose type matches the command, merges the modules' permissions
 * into one request, and forwards connection and data progress to the DeviceConnectionReceiver.
 * getInstance creates the object on its first call; later calls return that instance and ignore
 * their arguments. In the permission flow, a caller calls requestAllModulePermissions, then in
 * onRequestPermissionsResult uses isPermissionResult and allModulePermissionGranted before going
 * on.
 */
package com.renrivo.labs.deviceControlLibrary;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import androidx.core.app.ActivityCompat;

import com.renrivo.labs.deviceControlLibrary.DeviceBle.DeviceCommandCallback;
import com.renrivo.labs.deviceControlLibrary.DeviceBle.DeviceConnectionReceiver;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.CommandFinishedCallback;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceCommand;
import com.renrivo.labs.deviceControlLibrary.Util.BaseUtil;
import com.renrivo.labs.deviceControlLibrary.Util.LogUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Singleton instance
 */
public class DeviceControlApp {
    private static final String TAG = BaseUtil.createTag(DeviceControlApp.class);
    /**
     * Class-level lock used only to create the singleton.
     */
    private static final Object syncInstance = new Object();

    private static DeviceControlApp deviceControlApp = null;
    private final Object syncModules;
    /**
     * Stored so that isPermissionResult can match the result callback. It is 0 until a request is
     * made, so before that only code 0 matches.
     */
    private int requestPermissionCode;
    private final List<DeviceControlModule> deviceControlModules;

    /**
     * Only stored and returned here, for other code to read.
     */
    protected CommandFinishedCallback globalCommandFinishedCallback;
    protected DeviceConnectionReceiver connectionReceiver;
    protected final Context appContext;

    private DeviceControlApp(final Context context, final DeviceConnectionReceiver connectionReceiver) {
        requestPermissionCode = 0;
        this.syncModules = new Object();

        this.appContext = context;
        this.connectionReceiver = connectionReceiver;
        deviceControlModules = new ArrayList<>();
        LogUtil.d(TAG, "deviceControlApp initialized");
    }

    public static DeviceControlApp getInstance(final Context context, final DeviceConnectionReceiver receiver) {
        synchronized (DeviceControlApp.syncInstance) {
            if (DeviceControlApp.deviceControlApp == null) {
                // Context and receiver come from the first call only; use
                // setDeviceConnectionReceiver to swap the receiver later.
                DeviceControlApp.deviceControlApp = new DeviceControlApp(context, receiver);
            }
        }
        return DeviceControlApp.deviceControlApp;
    }

    public void setGlobalCommandFinishedCallback(CommandFinishedCallback globalCommandFinishedCallback) {
        this.globalCommandFinishedCallback = globalCommandFinishedCallback;
    }

    public CommandFinishedCallback getGlobalCommandFinishedCallback() {
        return this.globalCommandFinishedCallback;
    }

    public void setDeviceConnectionReceiver(DeviceConnectionReceiver receiver) {
        this.connectionReceiver = receiver;
    }

    /**
     * Calls destroy on each module and then empties the list, so getModule returns null
     * afterwards. The singleton stays alive, and addModule can register modules again.
     */
    public void destroy() {
        DeviceControlModule deviceControlModule;
        for (int index=0; index<this.deviceControlModules.size(); index++) {
            deviceControlModule = this.deviceControlModules.get(index);
            deviceControlModule.destroy();
        }
        this.deviceControlModules.clear();
    }

    /**
     * Linear search that returns the first module of the given type, or null when none is
     * registered.
     */
    public DeviceControlModule getModule(ModuleType moduleType) {
        synchronized (this.syncModules) {
            for (DeviceControlModule deviceModule : this.deviceControlModules) {
                if (deviceModule.getModuleType() == moduleType) {
                    return deviceModule;
                }
            }
        }
        return null;
    }

    /**
     * Only add a Module if a Module with the same type is not added yet
     * @param deviceControlModule
     */
    public void addModule(final DeviceControlModule deviceControlModule) {
        if (deviceControlModule == null) {
            return;
        }

        synchronized (this.syncModules) {
            // Null entries are skipped. If a module of the same type is already present, the new
            // one is silently ignored and the earlier one stays.
            for (DeviceControlModule addedModule : deviceControlModules) {
                if (addedModule == null) {
                    continue;
                }
                if (addedModule.getModuleType() == deviceControlModule.getModuleType()) {
                    return;
                }
            }

            this.deviceControlModules.add(deviceControlModule);
        }
    }

    public Context getContext() {
        return this.appContext;
    }

    /**
     * Merges every module's permissions in first-seen order without duplicates; for example, [X,
     * Y] and [Y, Z] give [X, Y, Z].
     */
    public String[] getAllRequiredPermissions() {
        List<String> reqPermList = new ArrayList<>();
        int permNum, permInd;

        synchronized (this.syncModules) {
            DeviceControlModule module;
            for (permInd=0; permInd<deviceControlModules.size(); permInd++) {
                module = this.deviceControlModules.get(permInd);
                String[] reqPerm = module.getRequiredPermissions();
                for (permNum = 0; permNum<reqPerm.length; permNum++) {
                    String perm = reqPerm[permNum];
                    if (!reqPermList.contains(perm)) {
                        reqPermList.add(perm);
                    }
                }
            }
        }

        // With no modules registered, the result is an empty array.
        return reqPermList.toArray(new String[0]);
    }

    /**
     * In your activity override onRequestPermissionsResult(...).
     * Call allModulePermissionGranted method and proceed to normal app start.
     */
    public boolean requestAllModulePermissions(final Activity activity, final int requestPermissionCode) {
        try {
            // The code is saved before the request, so that the result callback can be recognized
            // by isPermissionResult.
            this.requestPermissionCode = requestPermissionCode;
            // True means only that the request was issued, not that it was granted; any exception
            // is logged with the SDK level, and the method returns false.
            ActivityCompat.requestPermissions(activity, this.getAllRequiredPermissions(), requestPermissionCode);
            return true;
        }
        catch (Exception e) {
            LogUtil.e(TAG, e, "requestPermissions - Exception", LogUtil.createLogData("sdk version: " + Build.VERSION.SDK_INT));
            return false;
        }
    }

    /**
     * With no modules registered, this returns true.
     */
    public boolean allModulePermissionGranted() {
        synchronized (this.syncModules) {
            for (DeviceControlModule module : this.deviceControlModules) {
                if (!module.allPermissionGranted()) {
                    return false;
                }
            }
        }
        return true;
    }

    public boolean isPermissionResult(final int requestCode) {
        return requestCode == this.requestPermissionCode;
    }

    public void executeCommand(final DeviceCommand command, final DeviceCommandCallback callback) {
        // Both the callback and the command are required; if either is missing, a warning is
        // logged and the callback is never invoked.
        if (callback == null) {
            LogUtil.w(TAG, "executeCommand, no callback provided");
            return;
        }
        if (command == null) {
            LogUtil.w(TAG, "executeCommand, no cmd provided");
            return;
        }

        // The first module with the command's type receives it. If none matches, only a warning is
        // logged and the callback is never called.
        for (DeviceControlModule deviceControlModule : this.deviceControlModules) {
            if (deviceControlModule.getModuleType() == command.getModuleType()) {
                deviceControlModule.executeCommand(command, callback);
                return;
            }
        }

        LogUtil.w(TAG, "executeCommand, module with type "+command.getModuleType()+" not found");
    }

    /**
     * Needs a receiver from getInstance or setDeviceConnectionReceiver, since the call is made on
     * it directly.
     */
    void onConnectionStateChanged(final DeviceProgress deviceProgress) {
        this.connectionReceiver.onConnectionStateChanged(deviceProgress);
    }

    void onDataChanged(final DeviceProgress deviceProgress) {
        this.connectionReceiver.onDataChanged(deviceProgress);
    }

    /**
     * The version code and getVersionName are separate literals, so they must be changed together.
     */
    public static int getVersionCode() {
        return 96;
    }

    public static String getVersionName() {
        return "0.9.6";
    }
}
