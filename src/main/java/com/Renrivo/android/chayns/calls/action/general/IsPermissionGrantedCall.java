package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired;
import com.Renrivo.android.chayns.calls.data.Callback;

public class IsPermissionGrantedCall extends BaseChaynsCall {

    @JSONRequired
    private String callback;
    @JSONRequired
    private int permission;

    @Override
    public void call(final BaseCallsInterface bci) {
        // permission is matched by ordinal, not by the value field. An out-of-range value returns
        // without a callback.
        if (permission < 0 || permission >= PERMISSIONS.values().length) {
            return;
        }
        bci.getCallInterface().isPermissionGranted(PERMISSIONS.values()[permission], new Callback<IsPermissionGrantedCallResponse>() {
            @Override
            public void callback(IsPermissionGrantedCallResponse response) {
                injectJavascript(bci, IsPermissionGrantedCall.this.callback, response);
            }
        });
    }

    /**
     * Each value equals its ordinal, so the ordinal lookup in call and getValue agree. Keep them
     * equal when adding constants.
     */
    public enum PERMISSIONS {
        LOCATION(0),
        BLUETOOTH(1);

        private int value;

        PERMISSIONS(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Separates the two states; for example, a granted permission with the feature switched off
     * gives true and false.
     */
    public static class IsPermissionGrantedCallResponse {
        private boolean permissionGranted;
        private boolean featureEnabled;

        public IsPermissionGrantedCallResponse(boolean permissionGranted, boolean featureEnabled) {
            this.permissionGranted = permissionGranted;
            this.featureEnabled = featureEnabled;
        }
    }
}
