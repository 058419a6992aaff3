package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired;
import com.Renrivo.android.chayns.calls.data.Callback;

public class TransparencyBarcodeScanCall extends BaseChaynsCall {

    @JSONRequired
    private String callback;
    private int cameraType;
    private boolean stopScan;
    private boolean showHint;
    private int codeType;
    private int[] exceptedLength;

    @Override
    public void call(final BaseCallsInterface bci) {
        bci.getCallInterface().transparencyBarcodeScan(
                cameraType >= 0 && cameraType < QRScanCall.CameraType.values().length ? QRScanCall.CameraType.values()[cameraType] : QRScanCall.CameraType.AUTO,
                new Callback<TransparencyBarcodeScanResponse>() {
                    @Override
                    public void callback(TransparencyBarcodeScanResponse response) {
                        injectJavascript(bci, TransparencyBarcodeScanCall.this.callback, response);
                    }
                }, stopScan, showHint,
                codeType >= 0 && codeType < QRScanCall.CodeType.values().length ? QRScanCall.CodeType.values()[codeType] : QRScanCall.CodeType.QR,
                exceptedLength);
    }

    public static class TransparencyBarcodeScanResponse {
        private String qrCode;
        private RequestGeoLocationCall.GeoLocation geoLocation;
        private int resultStatus;

        public TransparencyBarcodeScanResponse(String qrCode, RequestGeoLocationCall.GeoLocation geoLocation, int resultStatus) {
            this.qrCode = qrCode;
            this.geoLocation = geoLocation;
            this.resultStatus = resultStatus;
        }
    }
}
