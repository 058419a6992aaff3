/*
 * Starts QR code detection through the host call interface and passes each
 * QRScanCall.QRScanCallResponse it yields to a JavaScript callback; nothing happens when callback
 * is null.
 */
package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired;
import com.Renrivo.android.chayns.calls.data.Callback;

public class QRDetectedCall extends BaseChaynsCall {

    @JSONRequired
    private String callback;

    /**
     * Package-private and optional, it is passed to detectQRCode as it is, so it may be null.
     */
    String searchFieldHint; // Hint für Suchfeld


    public QRDetectedCall() {}

    @Override
    public void call(final BaseCallsInterface _requestHandler) {
        if (this.callback != null) {
            // Replies reuse QRScanCall's response type, so their status and result type codes
            // follow the same ordinals as a scan.
            _requestHandler.getCallInterface().detectQRCode(
                    new Callback<QRScanCall.QRScanCallResponse>() {
                        @Override
                        public void callback(QRScanCall.QRScanCallResponse _response) {
                            injectJavascript(_requestHandler, QRDetectedCall.this.callback, _response);
                        }
                    },
                    searchFieldHint);
        }
    }




    public static class QRDetectCallResponse{
        private String qrCode;

        public QRDetectCallResponse(String qrCode){
            this.qrCode = qrCode;
        }
    }

}
