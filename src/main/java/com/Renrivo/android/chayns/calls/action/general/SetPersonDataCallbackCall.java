/*
 * Turns NFC person-id scanning on or off for the page, but only when the device reports NFC. If
 * enabled is set and the callback name is usable, it enables NFC and registers a scan listener
 * that wraps each id in a response object for the page. Otherwise it disables NFC. On devices
 * without NFC the call does nothing.
 */
package com.Renrivo.android.chayns.calls.action.general;

import android.text.TextUtils;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.data.Callback;

public class SetPersonDataCallbackCall extends BaseChaynsCall {

    private String callback;

    private boolean enabled = true;

    private class SetPersonDataCallbackCallResponse {

        private String personDataRFID;

        public SetPersonDataCallbackCallResponse(String personDataRFID) {
            this.personDataRFID = personDataRFID;
        }
    }

    @Override
    public void call(final BaseCallsInterface bci) {

        if (bci.getCallInterface().isNFCAvailable()) {

            // If no callback is existing don't track the TagScans
            if (enabled && callback != null && !TextUtils.isEmpty(callback) && !callback.equalsIgnoreCase("null")) {

                bci.getCallInterface().enableNFC();

                // scan for tag
                bci.getCallInterface().scanNFCPersonId(new Callback<String>() {
                    @Override
                    public void callback(String retValue) {

                        injectJavascript(bci, callback, new SetPersonDataCallbackCallResponse(retValue));

                    }
                });


            } else {
                bci.getCallInterface().disableNFC();
            }

        }

    }
}
