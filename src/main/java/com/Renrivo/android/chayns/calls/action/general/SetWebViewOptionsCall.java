package com.Renrivo.android.chayns.calls.action.general;

import android.graphics.Color;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;

public class SetWebViewOptionsCall extends BaseChaynsCall {

    private boolean bounces = true; // Value of true/false to enable/disable WebView bounce/overflow scroll on iOS & Android
    private String backgroundColor; // Background color in hexadecimal of WebView ('#00000000' for transparent vs. '#FF000000' for black etc.)

    @Override
    public void call(final BaseCallsInterface bci) {

        // bounces true maps to over-scroll mode 1 and false maps to 2.
        bci.getCallInterface().setWebViewOverScrollMode(bounces ? 1 : 2);

        if (backgroundColor != null) {

            int color = 0;
            try {
                // parseColor throws on unknown color text; the call then ends after logging, and
                // the over-scroll mode stays applied.
                color = Color.parseColor(backgroundColor);
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }

            bci.getCallInterface().setWebViewBackgroundColor(color);
        }
    }
}
