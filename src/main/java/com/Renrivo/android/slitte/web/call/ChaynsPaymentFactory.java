/*
 * Answers the web page's Google Pay queries. The availability check always reports false to any
 * non-null callback.
 */
package com.Renrivo.android.slitte.web.call;

import com.Renrivo.android.chayns.calls.action.payment.GooglePayAvailableCall;
import com.Renrivo.android.chayns.calls.action.payment.GooglePayPaymentCall;
import com.Renrivo.android.chayns.calls.data.Callback;
import com.Renrivo.android.chayns.calls.factories.PaymentFactory;
import com.Renrivo.android.slitte.web.IChaynsWebView;

public class ChaynsPaymentFactory implements PaymentFactory {

    public static final int GOOGLE_PAYMENT_REQUEST_CODE = 31245;

    public ChaynsPaymentFactory(IChaynsWebView webView) {
    }

    @Override
    public void isGooglePayAvailable(int environment, Callback<GooglePayAvailableCall.GooglePayAvailableResponse> callback) {
        // With a null callback, nothing is reported.
        if (callback != null) {
            callback.callback(new GooglePayAvailableCall.GooglePayAvailableResponse(false));
        }
    }

    @Override
    public void requestGooglePayPayment(int environment, GooglePayPaymentCall.GooglePayPaymentRequest request, Callback<GooglePayPaymentCall.GooglePayPaymentResponse> callback) {

    }
}
