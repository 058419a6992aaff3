/*
 * Answers the chayns SumUp payment calls for one web view by handing them to the shared
 * PaymentManager singleton; when that manager reports it is not available, the caller's callback
 * gets null at once, so a request is never left unanswered.
 */
package com.Renrivo.android.slitte.web.call;

import com.Renrivo.android.chayns.calls.action.payment.SumupPaymentCall;
import com.Renrivo.android.chayns.calls.data.Callback;
import com.Renrivo.android.chayns.calls.factories.SumupPaymentFactory;
import com.Renrivo.android.slitte.manager.PaymentManager;
import com.Renrivo.android.slitte.web.IChaynsWebView;

public class ChaynsSumupPaymentFactory implements SumupPaymentFactory {

    private IChaynsWebView webview;

    public ChaynsSumupPaymentFactory(IChaynsWebView webview) {
        this.webview = webview;
    }

    @Override
    public void requestPayment(SumupPaymentCall.SumupPaymentRequest data, Callback<SumupPaymentCall.SumupPaymentResult> callback) {
        if (PaymentManager.getINSTANCE().isAvailable()) {
            PaymentManager.getINSTANCE().requestPayment(webview, callback, data);
        } else {
            // A null result is the only sign the caller gets that no payment was attempted.
            callback.callback(null);
        }
    }

    @Override
    public void clearTerminalSettings() {
        PaymentManager.getINSTANCE().clearTerminalSettings();
    }
}
