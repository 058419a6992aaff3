// Stand-in for Google Pay (com.google.android.gms:play-services-wallet), which no registry serves here: only the
// members the app calls. There is no payment service: no payment data ever arrives in a result intent.
package com.google.android.gms.wallet;

import android.content.Intent;

public class PaymentData {
    private final String json;

    private PaymentData(String json) {
        this.json = json;
    }

    /** @return the payment data of a Google Pay result, null when the intent carries none */
    public static PaymentData getFromIntent(Intent data) {
        String json = data.getStringExtra("com.google.android.gms.wallet.PaymentData");
        return json == null ? null : new PaymentData(json);
    }

    public String toJson() {
        return json;
    }
}
