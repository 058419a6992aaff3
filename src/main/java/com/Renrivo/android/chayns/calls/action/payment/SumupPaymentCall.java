/*
 * Starts a SumUp card payment from a request object and returns the result under a named callback.
 * The call runs only when both the callback name and the request are present. The request, its
 * extra info entries and the result are plain holders passed to and from the call interface's
 * requestPayment. The request and info types expose getters only, while the result has setters so
 * that the side handling the payment can fill it in.
 */
package com.Renrivo.android.chayns.calls.action.payment;

import android.text.TextUtils;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired;
import com.Renrivo.android.chayns.calls.data.Callback;
import com.sumup.merchant.Models.TransactionInfo;

import java.util.ArrayList;
import java.util.UUID;

public class SumupPaymentCall extends BaseChaynsCall {

    @JSONRequired
    private String callback;

    @JSONRequired
    private SumupPaymentRequest paymentRequest;


    @Override
    public void call(final BaseCallsInterface _requestHandler) {
        // If either is missing, nothing happens and no reply is sent, so the caller gets no
        // answer.
        if (callback != null && paymentRequest != null) {
            _requestHandler.getCallInterface().requestPayment(paymentRequest, new Callback<SumupPaymentResult>() {
                @Override
                public void callback(SumupPaymentResult _obj) {
                    injectJavascript(_requestHandler, callback, _obj);
                }
            });
        }

    }

    public class SumupPaymentRequest {

        private String affiliateKey;
        private String accessToken;
        private String productTitle;
        private String receiptEmail;
        private String receiptSMS;
        private String transactionId;
        /**
         * Kept as a double with no range check here, unlike the Payleven call, which rejects
         * amounts of zero or less.
         */
        private double productAmount;
        private String currency;
        /**
         * May be null if none were given, and the getter returns this same list rather than a
         * copy.
         */
        private ArrayList<SumupPaymentRequestAdditionalInfo> additionalInfos;

        public String getAffiliateKey() {
            return affiliateKey;
        }

        public String getAccessToken() {
            return accessToken;
        }

        public String getProductTitle() {
            return productTitle;
        }

        public String getReceiptEmail() {
            return receiptEmail;
        }

        public String getReceiptSMS() {
            return receiptSMS;
        }

        public String getTransactionId() {
            // TextUtils.isEmpty is true for both null and "". In that case every call makes a new
            // random UUID, so two reads can give different IDs, and a caller that needs one stable
            // ID must read it once.
            return TextUtils.isEmpty(transactionId) ? UUID.randomUUID().toString() : transactionId;
        }

        public double getProductAmount() {
            return productAmount;
        }

        public String getCurrency() {
            return currency;
        }

        public ArrayList<SumupPaymentRequestAdditionalInfo> getAdditionalInfos() {
            return additionalInfos;
        }
    }

    public class SumupPaymentRequestAdditionalInfo {
        private String additionalInfoTitle;
        private String additionalInfoValue;

        public String getAdditionalInfoTitle() {
            return additionalInfoTitle;
        }

        public String getAdditionalInfoValue() {
            return additionalInfoValue;
        }
    }

    /**
     * Filled through its setters by the handler of requestPayment, then passed as is to
     * injectJavascript.
     */
    public class SumupPaymentResult {
        private int resultCode;
        private String resultMessage;
        private TransactionInfo transactionInfo;
        private boolean receiptSent;

        public int getResultCode() {
            return resultCode;
        }

        public void setResultCode(int resultCode) {
            this.resultCode = resultCode;
        }

        public String getResultMessage() {
            return resultMessage;
        }

        public void setResultMessage(String resultMessage) {
            this.resultMessage = resultMessage;
        }

        public TransactionInfo getTransactionInfo() {
            return transactionInfo;
        }

        public void setTransactionInfo(TransactionInfo transactionInfo) {
            this.transactionInfo = transactionInfo;
        }

        public boolean isReceiptSent() {
            return receiptSent;
        }

        public void setReceiptSent(boolean receiptSent) {
            this.receiptSent = receiptSent;
        }
    }

}
