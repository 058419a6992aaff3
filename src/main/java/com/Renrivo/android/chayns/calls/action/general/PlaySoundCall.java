/*
 * Plays a sound from a URL through the host call interface and signals completion to a JavaScript
 * callback with a null payload.
 */
package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired;
import com.Renrivo.android.chayns.calls.data.Callback;

public class PlaySoundCall extends BaseChaynsCall {
    @Override
    public void call(final BaseCallsInterface _requestHandler) {
        // A null or empty url makes the call do nothing, so the callback is never injected in that
        // case.
        if (url != null && url.length() > 0) {
            _requestHandler.getCallInterface().playSound(url, playOnMute, new Callback<Void>() {
                @Override
                public void callback(Void _null) {
                    injectJavascript(_requestHandler, callback, null);
                }
            });
        }
    }

    @JSONRequired
    private String url;

    @JSONRequired
    private String callback;

    /**
     * A primitive boolean, so it is false unless set.
     */
    private boolean playOnMute;

    public PlaySoundCall() {}
}
