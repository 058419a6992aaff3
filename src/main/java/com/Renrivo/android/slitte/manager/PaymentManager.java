/*
 * Implements the payment manager interface with operations that do nothing: initialization,
 * terminal reset and payment requests have empty bodies. isAvailable reports the paymentAvailable
 * flag, which nothing in this class ever sets to true.
 */
package com.Renrivo.android.slitte.manager;

import android.content.Context;

import com.Renrivo.android.chayns.calls.action.payment.SumupPaymentCall;
import com.Renrivo.android.chayns.calls.data.Callback;
import com.Renrivo.android.interfaces.IPaymentManager;
import com.Renrivo.android.slitte.web.IChaynsWebView;

public class PaymentManager implements IPaymentManager {

    private static PaymentManager INSTANCE;
    private boolean paymentAvailable = false;

    public static final int SUMUP_PAYMENT_REQUEST_CODE = 32000;

    public static PaymentManager getINSTANCE() {
        if (INSTANCE == null) {
            INSTANCE = new PaymentManager();
        }

        return INSTANCE;
    }

    @Override
    public boolean isAvailable() {
        return paymentAvailable;
    }

    @Override
    public void clearTerminalSettings() {

    }

    @Override
    public void initialize(Context context) {

    }

    /**
     * The callback is never invoked, so a caller waiting on it receives no result.
     */
    @Override
    public void requestPayment(IChaynsWebView chaynsWebView, Callback<SumupPaymentCall.SumupPaymentResult> callback, SumupPaymentCall.SumupPaymentRequest sumupPaymentRequest) {

    }


}
