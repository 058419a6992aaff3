package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired;
import com.Renrivo.android.chayns.calls.data.Callback;

import com.Renrivo.android.chayns.calls.data.SelectDialogListItem;

import java.util.ArrayList;

public class ShowFBFriendsSelectDialogCall extends BaseChaynsCall {

    @JSONRequired
    private String callback;
    @JSONRequired
    private ShowDialogCall.Dialog dialog;
    /**
     * This field is optional and is passed on as is, possibly null.
     */
    private ArrayList<String> presetFriends;

    @Override
    public void call(final BaseCallsInterface bci) {
        // Reuses ShowDialogCall.Dialog for the title, buttons and flags.
        bci.getCallInterface().showFBFriendsDialog(dialog, presetFriends, new Callback<ShowFBFriendsSelectDialogCallResponse>() {
            @Override
            public void callback(ShowFBFriendsSelectDialogCallResponse response) {
                // A null response is passed on unchanged, unlike ShowInputDialogCall, which
                // substitutes CANCEL.
                injectJavascript(bci, ShowFBFriendsSelectDialogCall.this.callback, response);
            }
        });
    }

    /**
     * Sent to the page as the pressed button type together with the selected items.
     */
    public static class ShowFBFriendsSelectDialogCallResponse {
        private int buttonType;
        private ArrayList<SelectDialogListItem> selection;

        public ShowFBFriendsSelectDialogCallResponse(int buttonType, ArrayList<SelectDialogListItem> selection) {
            this.buttonType = buttonType;
            this.selection = selection;
        }
    }
}
