package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired;
import com.Renrivo.android.chayns.calls.data.Callback;

import com.Renrivo.android.chayns.calls.data.SelectDialogListItem;

import java.util.ArrayList;

public class ShowSelectDialogCall extends BaseChaynsCall {

    @JSONRequired
    private String callback;
    @JSONRequired
    private ShowDialogCall.Dialog dialog;
    private ArrayList<SelectDialogListItem> list;

    @Override
    public void call(final BaseCallsInterface bci) {
        bci.getCallInterface().showSelectDialog(dialog, list, new Callback<ShowSelectDialogCallResponse>() {
            @Override
            public void callback(ShowSelectDialogCallResponse response) {
                injectJavascript(bci, ShowSelectDialogCall.this.callback, response);
            }
        });
    }

    public static class ShowSelectDialogCallResponse {
        private int buttonType;
        private ArrayList<SelectDialogListItem> selection;

        public ShowSelectDialogCallResponse(int buttonType, ArrayList<SelectDialogListItem> selection) {
            this.buttonType = buttonType;
            this.selection = selection;
        }
    }
}
