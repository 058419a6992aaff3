package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired;
import com.Renrivo.android.chayns.calls.data.Callback;

import android.graphics.Color;

public class ShowSnackbarCall extends BaseChaynsCall {

    private String callback;
    @JSONRequired
    private String message;
    private String messageColor;
    private String icon;
    private String iconColor;
    private String action;
    private String actionColor;
    private String backgroundColor;
    private boolean permanent;
    private int duration;

    @Override
    public void call(final BaseCallsInterface bci) {
        bci.getCallInterface().showSnackbar(message, parse(messageColor), icon, parse(iconColor), action, parse(actionColor), parse(backgroundColor), permanent, duration, new Callback<Response>() {
            @Override
            public void callback(Response response) {
                injectJavascript(bci, ShowSnackbarCall.this.callback, response);
            }
        });
    }

    private static int parse(String color) {
        try {
            return color != null ? Color.parseColor(color) : Integer.MIN_VALUE;
        } catch (IllegalArgumentException e) {
            return Integer.MIN_VALUE;
        }
    }

    public static class Response {
        private boolean dismissed;
        private boolean actionClicked;

        public Response(boolean dismissed, boolean actionClicked) {
            this.dismissed = dismissed;
            this.actionClicked = actionClicked;
        }
    }
}
