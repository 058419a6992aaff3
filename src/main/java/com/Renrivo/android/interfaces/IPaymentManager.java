package com.Renrivo.android.interfaces;

import android.content.Context;

import com.Renrivo.android.chayns.calls.action.payment.SumupPaymentCall;
import com.Renrivo.android.chayns.calls.data.Callback;
import com.Renrivo.android.slitte.web.IChaynsWebView;

/**
 * Card payment through a terminal (SumUp)
 */
public interface IPaymentManager {

    boolean isAvailable();

    void clearTerminalSettings();

    void initialize(Context context);

    /**
     * The payment result comes back only through the callback.
     */
    void requestPayment(IChaynsWebView chaynsWebView, Callback<SumupPaymentCall.SumupPaymentResult> callback, SumupPaymentCall.SumupPaymentRequest sumupPaymentRequest);
}
