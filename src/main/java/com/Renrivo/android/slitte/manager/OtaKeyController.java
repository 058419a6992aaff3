/*
 * Answers vehicle key calls without carrying them out: permission checks always return false and
 * requesting permissions does nothing. Executing a command immediately calls the callback with
 * null and logs a note that the SDK is not included.
 */
package com.Renrivo.android.slitte.manager;

import android.app.Activity;

import com.Renrivo.android.chayns.calls.action.general.OtaSendCommandCall;
import com.Renrivo.android.chayns.calls.data.Callback;
import com.renrivo.utilities.logger.Log;

@SuppressWarnings("unused")
public class OtaKeyController {

    private static final String TAG = "OtaKeyController";
    private static OtaKeyController INSTANCE;

    public OtaKeyController() {
        // This public constructor also overwrites the shared instance, so getINSTANCE returns the
        // most recently constructed object.
        INSTANCE = this;
    }

    public static OtaKeyController getINSTANCE() {
        if (INSTANCE == null) {
            INSTANCE = new OtaKeyController();
        }
        return INSTANCE;
    }

    public boolean allPermissionGranted() {
        return false;
    }

    public void requestPermissions(Activity activity) {
    }

    public void executeOtaCommand(Integer commandType, OtaSendCommandCall.OtaVehicleBooking vehicleBooking, OtaSendCommandCall.OtaSettings userSettings, Callback<OtaSendCommandCall.OtaCommandResult> callback) {
        if (callback != null) {
            // The callback receives null as its result, so callers must handle a null command
            // result.
            callback.callback(null);
        }
        Log.v(TAG, "executeOtaCommand --> onSdkServiceInitialized, commandType = SDK nicht inkludiert");
    }
}
