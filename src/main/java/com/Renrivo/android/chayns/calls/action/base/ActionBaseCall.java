/*
 * Reads a request's numeric action and turns it into an enum constant by index, as a General
 * constant or as a Payment constant.
 */
package com.Renrivo.android.chayns.calls.action.base;

import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired;
import com.Renrivo.android.chayns.calls.commands.General;
import com.Renrivo.android.chayns.calls.commands.Payment;

public class ActionBaseCall {

    @JSONRequired
    private int action;

    public General getAction() {
        if(action < General.values().length){
            return General.values()[action];
        }
        return null;
    }

    /**
     * An index at or past the end of Payment gives UNKNOWN rather than null, unlike getAction. For
     * example, with five Payment constants, an index of 5 gives UNKNOWN.
     */
    public Payment getPaymentAction() {
        if(action < Payment.values().length){
            return Payment.values()[action];
        }
        return Payment.UNKNOWN;
    }
}
