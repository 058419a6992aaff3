/*
 * Numbers the payment actions from 0 to 5, with UNKNOWN as 0; getValue returns each action's
 * number.
 */
package com.Renrivo.android.chayns.calls.commands;

public enum Payment {
    UNKNOWN(0),
    PAYLEVEN_PAYMENT(1),
    SUMUP_PAYMENT(2),
    CLEAR_SUMUP_TERMINAL_SETTINGS(3),
    GOOGLEPAY_AVAILABLE(4),
    GOOGLEPAY_PAYMENT(5);

    private int value;

    Payment(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
