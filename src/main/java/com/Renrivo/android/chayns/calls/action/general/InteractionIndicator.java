package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired;
import com.Renrivo.android.chayns.calls.data.Callback;

public class InteractionIndicator extends BaseChaynsCall {

    /**
     * This field is not required. When it is absent, injectJavascript still runs, with a null
     * callback name.
     */
    private String callback;
    @JSONRequired
    private boolean enabled;
    private int top;
    private int speed;
    private boolean fullscreen;
    private String background;
    private String visual;

    @Override
    public void call(final BaseCallsInterface bci) {
        // When enabled is false, the indicator is hidden, every other field is ignored and no
        // callback fires.
        if (enabled) {
            bci.getCallInterface().showInteractionIndicator(top, speed, fullscreen, background, visual, new Callback<Void>() {
                @Override
                public void callback(Void value) {
                    // Passes no value back; the page learns only that the callback was invoked.
                    injectJavascript(bci, InteractionIndicator.this.callback, null);
                }
            });
        } else {
            bci.getCallInterface().hideInteractionIndicator();
        }
    }
}
