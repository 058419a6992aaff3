/*
 * Pairs an extra parameter with a return value as a two-field object for Gson to serialize.
 */
package com.Renrivo.android.chayns.calls.action.base;

public class ChaynsCallReturn {
    private Object addJSONParam;
    private Object retVal;

    public ChaynsCallReturn(Object addJSONParam, Object retVal) {
        this.addJSONParam = addJSONParam;
        this.retVal  = retVal;
    }
}
