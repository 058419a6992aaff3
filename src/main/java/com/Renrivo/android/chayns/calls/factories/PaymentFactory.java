package com.Renrivo.android.chayns.calls.factories;

import com.Renrivo.android.chayns.calls.action.payment.GooglePayAvailableCall;
import com.Renrivo.android.chayns.calls.action.payment.GooglePayPaymentCall;
import com.Renrivo.android.chayns.calls.data.Callback;

/**
 * This interface represents every call that works with payment providers
 */
public interface PaymentFactory {

	/**
	 * This call checks whether the user can use Google Pay on their device
	 *
	 * @param environment the Google Pay environment to use (default 1)
	 * @param callback   the callback with the status str and a string array of available payment methods
	 */

	void isGooglePayAvailable(int environment, Callback<GooglePayAvailableCall.GooglePayAvailableResponse> callback);

	/**
	 * This call opens the google pay payment window
	 *
	 * @param environment          the Google Pay environment to use (default 1)
	 * @param request              the payment request with total price, currency code and merchant name
	 * @param googlePayCallback    the callback for webview plugins with the google pay token and token id
	 */ 
	void requestGooglePayPayment(int environment, GooglePayPaymentCall.GooglePayPaymentRequest request, Callback<GooglePayPaymentCall.GooglePayPaymentResponse> googlePayCallback);
}
