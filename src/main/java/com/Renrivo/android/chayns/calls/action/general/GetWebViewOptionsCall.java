package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired;
import com.Renrivo.android.chayns.calls.data.Callback;

public class GetWebViewOptionsCall extends BaseChaynsCall {

    @JSONRequired
    private String callback;

    @Override
    public void call(BaseCallsInterface bci) {
        injectJavascript(bci, callback, new WebViewOptions(bci.getCallInterface().getWebViewScrollMode(), bci.getCallInterface().getWebViewBackgroundColor()));
    }

    private static class WebViewOptions {
        private boolean bounces;
        private String backgroundColor;

        WebViewOptions(int overScrollMode, int backgroundColor) {
            // Mode 2 is View.OVER_SCROLL_NEVER, so every other over-scroll mode is reported as
            // bouncing.
            this.bounces = overScrollMode != 2;
            // Prints the ARGB int as eight hex digits, including alpha; for example 0xFF336699
            // gives "#FF336699", and -1 gives "#FFFFFFFF".
            this.backgroundColor = String.format("#%08X", backgroundColor);
        }
    }
}
