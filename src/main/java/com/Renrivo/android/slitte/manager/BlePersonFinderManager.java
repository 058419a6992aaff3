/*
 * Lazily created singleton that keeps the Context from its first get call; later calls return the
 * same instance and do not use the context passed to them.
 */
package com.Renrivo.android.slitte.manager;

import android.content.Context;

public class BlePersonFinderManager {

    private String TAG = "BlePersonFinderManager";
    private static BlePersonFinderManager _instance;
    private Context context = null;

    private BlePersonFinderManager(Context context) {
        this.context = context;
    }
    public static BlePersonFinderManager get(Context context) {
        if (_instance == null) {
            _instance = new BlePersonFinderManager(context);
        }
        return _instance;
    }

    public void startBle(){
    }

    public void stopBle(){
    }

    public boolean isAdvertising(){
        return false;
    }
}
