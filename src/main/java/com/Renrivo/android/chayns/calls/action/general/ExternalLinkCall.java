package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired;
import com.Renrivo.android.chayns.calls.data.Callback;

public class ExternalLinkCall extends BaseChaynsCall {

    @JSONRequired
    private String url;
    private boolean modal;
    private boolean longtimePressedHeadline;

    @Override
    public void call(BaseCallsInterface bci) {
        // A null url opens nothing and sends no error back to the page, even though the field is
        // marked required.
        if (this.url != null) {
            bci.getCallInterface().openExternalUrl(url, modal, longtimePressedHeadline);
        }
    }
}
