package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired;
import com.Renrivo.android.chayns.calls.data.Callback;

/**
 * Builds a QR code for text and either shows it or returns it, depending on callback.
 */
public class QRGenerateCall extends BaseChaynsCall {
    @JSONRequired
    private String text; // Der String, für den der QR Code generiert wird.
    private String callback; // Wenn dieser String angegeben ist, wird der QR Code nicht angezeigt, sondern nach Javascript zurückgegeben. Ohne callback wird der QR Code angezeigt.

    public QRGenerateCall() {}

    private class QRGenerateCallResponse {
        private String qrCode;

        public QRGenerateCallResponse(String qrCode) {
            this.qrCode = qrCode;
        }
    }

    @Override
    public void call(final BaseCallsInterface _requestHandler) {
        // Without text nothing happens, neither display nor reply.
        if(this.text != null) {
            if(this.callback != null) {
                _requestHandler.getCallInterface().generateQRCode(this.text, new Callback<String>() {
                    @Override
                    public void callback(String _qrCode) {
                        // The returned string is wrapped in QRGenerateCallResponse instead of
                        // being sent on its own.
                        injectJavascript(_requestHandler, callback, new QRGenerateCallResponse(_qrCode));
                    }
                });
            } else {
                _requestHandler.getCallInterface().showQRCode(this.text);
            }
        }
    }


}
