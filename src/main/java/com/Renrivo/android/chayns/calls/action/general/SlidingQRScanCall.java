package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired;
import com.Renrivo.android.chayns.calls.data.Callback;

public class SlidingQRScanCall extends BaseChaynsCall {

    @JSONRequired
    private String callback;
    private int cameraType;
    private boolean showGallerySelection;
    private boolean showInputSelection;

    @Override
    public void call(final BaseCallsInterface bci) {
        bci.getCallInterface().slidingScanQRCode(cameraType >= 0 && cameraType < CameraType.values().length ? CameraType.values()[cameraType] : CameraType.AUTO, new Callback<QRScanCall.QRScanCallResponse>() {
            @Override
            public void callback(QRScanCall.QRScanCallResponse response) {
                injectJavascript(bci, SlidingQRScanCall.this.callback, response);
            }
        }, showGallerySelection, showInputSelection);
    }

    public enum CameraType {
        AUTO,
        BACK,
        FRONT
    }
}
