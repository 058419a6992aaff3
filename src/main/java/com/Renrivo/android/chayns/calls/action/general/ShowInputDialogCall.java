package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired;
import com.Renrivo.android.chayns.calls.data.Callback;

public class ShowInputDialogCall extends BaseChaynsCall {

    @JSONRequired
    private String callback;
    @JSONRequired
    private ShowDialogCall.Dialog dialog;

    @Override
    public void call(final BaseCallsInterface bci) {
        bci.getCallInterface().showInputDialog(dialog, new Callback<DialogInputResponse>() {
            @Override
            public void callback(DialogInputResponse response) {
                // A null response becomes CANCEL (-1) with null text, so the page always receives
                // an object.
                injectJavascript(bci, ShowInputDialogCall.this.callback, response != null ? response : new DialogInputResponse(ShowDialogCall.ButtonTypes.CANCEL.getValue(), null));
            }
        });
    }

    /**
     * buttonType carries a ShowDialogCall.ButtonTypes value, such as the -1 substituted above.
     */
    public static class DialogInputResponse {
        private int buttonType;
        private String text;

        public DialogInputResponse(int buttonType, String text) {
            this.buttonType = buttonType;
            this.text = text;
        }
    }
}
