/*
 * Turns NFC RFID scanning on or off for the page, but only when NFC is available. If enabled is
 * set and a callback name exists, it enables NFC and starts scanNFCRfid for the given cardTypes,
 * wrapping each scanned id in a response object for the page. Otherwise it disables NFC.
 */
package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.data.Callback;

public class SetRFIDNFCCallbackCall extends BaseChaynsCall {

    private int[] cardTypes;
    private String callback;

    private boolean enabled = true;

    private class SetRFIDNFCCallbackCallResponse {

        private String nfcRFID;

        public SetRFIDNFCCallbackCallResponse(String nfcRFID) {
            this.nfcRFID = nfcRFID;
        }
    }

    @Override
    public void call(final BaseCallsInterface bci) {

        if (bci.getCallInterface().isNFCAvailable()) {
            // If no callback is existing don't track the TagScans
            if (enabled && callback != null) {

                bci.getCallInterface().enableNFC();

                // scan for tag
                bci.getCallInterface().scanNFCRfid(new Callback<String>() {
                    @Override
                    public void callback(String retValue) {

                        injectJavascript(bci, callback, new SetRFIDNFCCallbackCallResponse(retValue));
                    }
                }, cardTypes);
            } else {
                bci.getCallInterface().disableNFC();
            }
        }
    }
}
