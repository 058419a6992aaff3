/*
 * Passes the page's over-the-air key calls to the shared OtaKeyController singleton, and uses the
 * web view only to supply the activity for permission requests. Permission calls check, request if
 * needed and then answer the page, commands go straight to the controller, and the server time is
 * accepted but not used.
 */
package com.Renrivo.android.slitte.web.call;

import com.Renrivo.android.chayns.calls.action.general.OtaRequestPermissionsCall;
import com.Renrivo.android.chayns.calls.action.general.OtaSendCommandCall;
import com.Renrivo.android.chayns.calls.data.Callback;
import com.Renrivo.android.chayns.calls.factories.OtaFactory;
import com.Renrivo.android.slitte.manager.OtaKeyController;
import com.Renrivo.android.slitte.web.IChaynsWebView;
import com.renrivo.utilities.logger.Log;
import com.renrivo.utilities.logger.LogData;

public class ChaynsOtaFactory implements OtaFactory {

    private final IChaynsWebView webView;
    private final String TAG = ChaynsOtaFactory.class.getName();

    public ChaynsOtaFactory(IChaynsWebView webView) {
        this.webView = webView;
    }

    @Override
    public void setOtaServerTime(Long serverTime) {
    }

    @Override
    public void onRequestOtaPermissions(Callback<OtaRequestPermissionsCall.RequestPermissionsResult> callback) {
        // Asks only when some permission is missing, and a failure while asking is logged so that
        // it does not stop the callback below.
        if(!OtaKeyController.getINSTANCE().allPermissionGranted()){
            try {
                OtaKeyController.getINSTANCE().requestPermissions(webView.getActivity());
            } catch (Exception ex) {
                Log.e(TAG, "Request permission", new LogData().add("ex", ex));
            }
        }
        // Reads the granted state again after the request attempt, even if the attempt threw, and
        // always answers with null as the second result argument.
        callback.callback(new OtaRequestPermissionsCall.RequestPermissionsResult(OtaKeyController.getINSTANCE().allPermissionGranted(), null));
    }

    @Override
    public void executeOtaCommand(Integer commandId, OtaSendCommandCall.OtaVehicleBooking vehicleBooking, OtaSendCommandCall.OtaSettings settings, Callback<OtaSendCommandCall.OtaCommandResult> callback) {
        // The controller gets the page's callback directly, so it decides when and how the command
        // result is reported.
        OtaKeyController.getINSTANCE().executeOtaCommand(commandId,vehicleBooking,settings,callback);
    }
}
