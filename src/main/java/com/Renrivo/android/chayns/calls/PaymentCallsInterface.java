/*
 * Exposes a payment call handler to page JavaScript. Each request's action number is mapped
 * through the Payment enum to a RootChaynsCall type for one of five payment call classes, and then
 * run by executeCall in the base class. Actions that map to no type are dropped without telling
 * the error listener. Any exception is logged.
 */
package com.Renrivo.android.chayns.calls;

import android.util.Log;
import android.webkit.JavascriptInterface;

import com.Renrivo.android.chayns.calls.action.base.ActionBaseCall;
import com.Renrivo.android.chayns.calls.action.base.RootChaynsCall;
import com.Renrivo.android.chayns.calls.action.payment.ClearSumupTerminalSettingsCall;
import com.Renrivo.android.chayns.calls.action.payment.GooglePayAvailableCall;
import com.Renrivo.android.chayns.calls.action.payment.GooglePayPaymentCall;
import com.Renrivo.android.chayns.calls.action.payment.PaylevenPaymentCall;
import com.Renrivo.android.chayns.calls.action.payment.SumupPaymentCall;
import com.Renrivo.android.chayns.calls.commands.Payment;
import com.Renrivo.android.chayns.calls.data.All;
import com.Renrivo.android.chayns.calls.data.ICallsWebview;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

public class PaymentCallsInterface extends BaseCallsInterface {

    /**
     * Name under which page scripts reach this object, as chaynsPayment.call(json).
     */
    private final static String JS_INTERFACE = "chaynsPayment";

    private static final String TAG = PaymentCallsInterface.class.getName();

    public PaymentCallsInterface(All callInterface, ICallsWebview webView) {
        super(callInterface, webView);

        // Registration happens in the constructor, so the WebView passed in must not be null here,
        // even though the base injectJavascript tolerates a null WebView.
        getWebView().addJavascriptInterface(this, JS_INTERFACE);
    }

    /**
     * The JavascriptInterface annotation is what makes this method callable from page JavaScript.
     * WebView runs such calls off the UI thread.
     */
    @JavascriptInterface
    @Override
    public void call(String json) {
        try {
            // Null or empty input is ignored.
            if (json == null || json.length() <= 0) {
                return;
            }

            ActionBaseCall action = getBaseCall(json);

            if (action == null) {
                return;
            }

            // An action number beyond the Payment constants yields UNKNOWN, which getType maps to
            // null.
            Payment paymentAction = action.getPaymentAction();

            Log.i(TAG, "ChaynsCall: " + paymentAction);

            Type type = getType(paymentAction);

            // No type means the request is silently dropped: the error listener is not told,
            // unlike when the value fails to parse inside executeCall.
            if (type != null) {
                executeCall(action, json, type);
            }

        } catch (Exception exception) {
            Log.e(TAG, "Error while executing chayns call", exception);
        }
    }

    /**
     * Each anonymous TypeToken subclass keeps the full generic type, so Gson knows which concrete
     * call class to build inside RootChaynsCall.
     */
    private Type getType(Payment paymentAction) {
        if (paymentAction == null) {
            return null;
        }

        switch (paymentAction) {
            case PAYLEVEN_PAYMENT:
                return new TypeToken<RootChaynsCall<PaylevenPaymentCall>>() {
                }.getType();

            case SUMUP_PAYMENT:
                return new TypeToken<RootChaynsCall<SumupPaymentCall>>() {
                }.getType();

            case CLEAR_SUMUP_TERMINAL_SETTINGS:
                return new TypeToken<RootChaynsCall<ClearSumupTerminalSettingsCall>>() {
                }.getType();

            case GOOGLEPAY_AVAILABLE:
                return new TypeToken<RootChaynsCall<GooglePayAvailableCall>>() {
                }.getType();

            case GOOGLEPAY_PAYMENT:
                return new TypeToken<RootChaynsCall<GooglePayPaymentCall>>() {
                }.getType();

            default:
                return null;
        }
    }
}
