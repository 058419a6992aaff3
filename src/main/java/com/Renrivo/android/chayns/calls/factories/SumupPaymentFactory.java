/*
 * Declares a payment request whose SumupPaymentResult arrives later through a Callback, plus a
 * call that clears terminal settings.
 */
package com.Renrivo.android.chayns.calls.factories;

import com.Renrivo.android.chayns.calls.action.payment.SumupPaymentCall;
import com.Renrivo.android.chayns.calls.data.Callback;

public interface SumupPaymentFactory {

    void requestPayment(SumupPaymentCall.SumupPaymentRequest payload, Callback<SumupPaymentCall.SumupPaymentResult> callback);

    @SuppressWarnings("unused")
    void clearTerminalSettings();
}
