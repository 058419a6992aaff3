package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired;
import com.Renrivo.android.chayns.calls.data.Callback;

public class HiddenQRScanCall extends BaseChaynsCall {

    @JSONRequired
    private String callback;
    @JSONRequired
    private boolean enabled;
    private int cameraType;

    @Override
    public void call(final BaseCallsInterface bci) {
        // cameraType is an ordinal of QRScanCall.CameraType. A negative or too-large index falls
        // back to AUTO, so reordering that enum changes what pages select.
        bci.getCallInterface().hiddenQRScan(enabled, cameraType >= 0 && cameraType < QRScanCall.CameraType.values().length ? QRScanCall.CameraType.values()[cameraType] : QRScanCall.CameraType.AUTO, new Callback<String>() {
            @Override
            public void callback(String qrCode) {
                injectJavascript(bci, HiddenQRScanCall.this.callback, qrCode);
            }
        });
    }
}
