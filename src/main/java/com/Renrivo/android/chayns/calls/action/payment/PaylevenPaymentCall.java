/*
 * Validates a Payleven payment request, then either reports a failure status at once or starts the
 * payment through the call interface. The checks stop at the first failure, in this order:
 * availability, API key, order ID, amount, currency. Every outcome reaches the caller under the
 * callback name as a response pairing a STATUS code with its name, whether it was found here or
 * came from the payment itself.
 */
package com.Renrivo.android.chayns.calls.action.payment;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired;
import com.Renrivo.android.chayns.calls.data.Callback;

import java.util.Currency;

public class PaylevenPaymentCall extends BaseChaynsCall {

	public interface IPayleven {
		boolean isPaylevenAvailable();

		void doPaylevenPayment(String _apiKey, String _invoiceNumber, int _amount,
							   Currency _currency, String _description, String _email,
							   Callback<STATUS> _callback);
	}

	@JSONRequired
	private String callback;
	@JSONRequired
	private String apiKey;
	@JSONRequired
	private String orderId;
	@JSONRequired
	private int amount;
	@JSONRequired
	private String currency;
	private String description;
	private String eMail;

	@Override
	public void call(final BaseCallsInterface _requestHandler) {
		// Without a callback name there is nowhere to report a result, so nothing runs, not even
		// the availability check.
		if (callback != null) {
			if (_requestHandler.getCallInterface().isPaylevenAvailable()) {
				// trim() makes a key of only spaces count as empty, so "  " yields API_KEY_EMPTY
				// (-3).
				if (apiKey == null || apiKey.trim().length() == 0) {
					injectJavascript(_requestHandler, callback, new PaylevenPaymentCallResponse(
											 STATUS.API_KEY_EMPTY));
				} else if (orderId == null || orderId.trim().length() == 0) {
					injectJavascript(_requestHandler, callback, new PaylevenPaymentCallResponse(
											 STATUS.ORDER_ID_EMPTY));
				} else if (amount <= 0) {
					// The amount is a whole number, so 0 or any negative value gives
					// AMOUNT_TOO_LOW (3).
					injectJavascript(_requestHandler, callback, new PaylevenPaymentCallResponse(
											 STATUS.AMOUNT_TOO_LOW));
				} else {
					Currency currencyObject;
					try {
						// getInstance expects an ISO 4217 code such as "EUR", and an unknown code
						// is reported as INVALID_CURRENCY (4).
						currencyObject = Currency.getInstance(currency);
					} catch (IllegalArgumentException _e) {
						// Invalid currency value
						_e.printStackTrace();
						injectJavascript(_requestHandler, callback, new PaylevenPaymentCallResponse(
												 STATUS.INVALID_CURRENCY));
						// The return keeps the payment from starting without a currency.
						return;
					}

					_requestHandler.getCallInterface().doPaylevenPayment(apiKey, orderId, amount,
																		 currencyObject, description,
																		 eMail,
																		 new Callback<STATUS>() {

						@Override
						public void callback(STATUS _obj) {
							injectJavascript(_requestHandler, callback,
											 new PaylevenPaymentCallResponse(_obj));
						}
					});
				}
			} else {
				injectJavascript(_requestHandler, callback, new PaylevenPaymentCallResponse(
										 STATUS.PAYLEVEN_NOT_AVAILABLE));
			}
		}
	}

	/**
	 * The three negative codes cover checks made here before any payment starts. The rest can also
	 * arrive through the payment callback.
	 */
	public enum STATUS {
		ORDER_ID_EMPTY(-1), PAYLEVEN_NOT_AVAILABLE(-2), API_KEY_EMPTY(-3), API_KEY_NOT_FOUND(
			0), API_KEY_DISABLED(1), API_KEY_VERIFICATION_ERROR(2), AMOUNT_TOO_LOW(
			3), INVALID_CURRENCY(4), CANCELLED(5), SUCCESS(6), ERROR(7), SESSION_TIMEOUT(
			8), LOGIN_CANCELLED(9), CANCELLED_BY_FORCE_UPDATE(
			10), PAYMENT_ALREADY_EXISTS(11), API_SERVICE_ERROR(
			12), API_SERVICE_FAILED(13), CARD_AUTHORIZATION_ERROR(
			14), WRONG_COUNTRY_CODE(15), ANOTHER_API_CALL_IN_PROGRESS(16);

		private int value;

		STATUS(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}

	private class PaylevenPaymentCallResponse {
		private int status;
		private String name;

		/**
		 * Keeps both the number and the constant name, so SUCCESS gives status 6 and name
		 * "SUCCESS".
		 */
		public PaylevenPaymentCallResponse(STATUS callStatus) {
			status = callStatus.getValue();
			name = callStatus.toString();
		}
	}
}
