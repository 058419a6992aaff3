package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired;
import com.Renrivo.android.chayns.calls.data.Callback;

public class UpdateFloatingActionButtonCall extends BaseChaynsCall {

    private String callback;
    @JSONRequired
    private boolean enabled;
    private String text;
    private int size;
    private String icon;
    private String tappId;
    private String color;
    private int progressType;
    private int position;
    private int progressLength;
    private String badge;

    @Override
    public void call(final BaseCallsInterface bci) {
        // A false enabled hides the button, and no other field is read.
        if (enabled) {
            // Indices outside an enum fall back to NONE and RIGHT instead of throwing. For
            // example, position 2 gives RIGHT.
            bci.getCallInterface().showFABButton(text, size, icon, tappId, color,
                    progressType >= 0 && progressType < Progress.values().length ? Progress.values()[progressType] : Progress.NONE,
                    position >= 0 && position < FAB_POSITION.values().length ? FAB_POSITION.values()[position] : FAB_POSITION.RIGHT,
                    progressLength, new Callback<Void>() {
                        @Override
                        public void callback(Void value) {
                            injectJavascript(bci, UpdateFloatingActionButtonCall.this.callback, null);
                        }
                    }, badge);
        } else {
            bci.getCallInterface().hideFABButton();
        }
    }

    /**
     * Declaration order is the index the page sends: 0, 1 and 2 are NONE, BLINDLY and PROGRESS, so
     * reordering changes meaning.
     */
    public enum Progress {
        NONE,
        BLINDLY,
        PROGRESS
    }

    /**
     * 0 is RIGHT and 1 is LEFT. Any other value also means RIGHT.
     */
    public enum FAB_POSITION {
        RIGHT,
        LEFT
    }
}
