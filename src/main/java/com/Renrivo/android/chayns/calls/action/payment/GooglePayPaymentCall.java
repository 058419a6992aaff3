package com.Renrivo.android.chayns.calls.action.payment;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired;
import com.Renrivo.android.chayns.calls.data.Callback;

public class GooglePayPaymentCall extends BaseChaynsCall {

    @JSONRequired
    private String callback;

    @JSONRequired
    private GooglePayPaymentRequest request;

    /**
     * This value is used when the page sends no environment.
     */
    private int environment = 1;

    @Override
    public void call(final BaseCallsInterface _requestHandler) {
        // Without a callback name the payment is not requested at all, since its result could not
        // be reported.
        if (callback != null) {
            _requestHandler.getCallInterface().requestGooglePayPayment(environment, request, new Callback<GooglePayPaymentResponse>() {
                @Override
                public void callback(GooglePayPaymentResponse _obj) {
                    // callback is read from the field when the answer arrives.
                    injectJavascript(_requestHandler, callback, _obj);
                }
            });
        }
    }

    /**
     * totalPrice is a string, so no floating point rounding happens here.
     */
    public static class GooglePayPaymentRequest {
        private String totalPrice;
        private String currencyCode;
        private String merchantName;
    }

    public static class GooglePayPaymentResponse {
        private boolean success;
        private String token;

        public GooglePayPaymentResponse(boolean _success, String _token) {
            success = _success;
            token = _token;
        }
    }
}
