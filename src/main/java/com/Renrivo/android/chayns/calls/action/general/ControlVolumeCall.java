/*
 * Forwards a map of named volume levels to controlVolume. Once the host reports the resulting
 * levels, that map is injected into the page. A null or empty map ends the call before the host is
 * contacted.
 */
package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.data.Callback;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

public class ControlVolumeCall extends BaseChaynsCall {

    /**
     * Keys and integer values are handed to the host unchanged.
     */
    @SerializedName("volumes")
    public HashMap<String, Integer> volumes;

    @SerializedName("callback")
    public String callback;


    @Override
    public void call(final BaseCallsInterface _requestHandler) {
        if (volumes == null) {
            return;
        } else if (volumes.size() == 0) {
            return;
        }
        _requestHandler.getCallInterface().controlVolume(volumes,
                new Callback<HashMap<String, Integer>>() {
                    @Override
                    public void callback(HashMap<String, Integer> data) {
                        // The callback name is optional here. A null or whitespace-only name skips
                        // the injection, although the volumes have still been applied.
                        if (callback != null && !callback.trim().equals("")) {
                            injectJavascript(_requestHandler, callback, data);
                        }
                    }
                });
    }

}
