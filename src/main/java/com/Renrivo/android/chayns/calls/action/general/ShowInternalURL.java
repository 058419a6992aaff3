package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired;
import com.Renrivo.android.chayns.calls.data.Callback;

public class ShowInternalURL extends BaseChaynsCall {

    private String callback;
    @JSONRequired
    private String url;
    private String title;
    private boolean exclusive;
    private int type;
    private int animation;
    private boolean configInsets;
    private boolean chaynsInternal;
    private boolean sendAuthorization;

    @Override
    public void call(final BaseCallsInterface bci) {
        if (url != null) {
            bci.getCallInterface().openInternalURL(url, title, exclusive,
                    type >= 0 && type < TYPE.values().length ? TYPE.values()[type] : TYPE.WEB,
                    animation >= 0 && animation < ANIMATION.values().length ? ANIMATION.values()[animation] : ANIMATION.NONE,
                    new Callback<String>() {
                        @Override
                        public void callback(String closeArgument) {
                            injectJavascript(bci, ShowInternalURL.this.callback, closeArgument);
                        }
                    }, configInsets, chaynsInternal, sendAuthorization);
        }
    }

    public enum TYPE {
        WEB,
        CHAYNS
    }

    public enum ANIMATION {
        NONE,
        BOTTOM
    }
}
