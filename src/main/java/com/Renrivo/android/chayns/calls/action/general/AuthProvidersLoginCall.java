/*
 * Starts a login through an external provider chosen by index and reports the outcome to the
 * page's callback. The index selects an AuthProvider by position, and the scope list and forceWeb
 * flag pass through unchanged. The app's answer is cast to AuthLoginResponse and flattened into a
 * response with token, provider code, authorization code, redirect URI, error and login state.
 */
package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired;
import com.Renrivo.android.chayns.calls.data.AuthLoginResponse;
import com.Renrivo.android.chayns.calls.data.Callback;

public class AuthProvidersLoginCall extends BaseChaynsCall {
    @JSONRequired
    private int provider;
    private String[] scope;
    private boolean forceWeb;
    @JSONRequired
    private String callback;

    @Override
    public void call(final BaseCallsInterface _requestHandler) {
        // An index at or beyond the enum size, 8 or more, is dropped without any reply. Selection
        // is by ordinal, which equals each provider's value, so 6 picks PayPal.
        if (provider < AuthProvider.values().length) {
            _requestHandler.getCallInterface().authProviderLogin(AuthProvider.values()[provider], new Callback<Object>() {
                @Override
                public void callback(Object _data) {
                    injectJavascript(_requestHandler, callback, new AuthProvidersLoginCallResponse((AuthLoginResponse) _data));
                }
            }, scope, forceWeb);
        }
    }

    private class AuthProvidersLoginCallResponse {
        private String token;
        private int provider;
        private String authorizationCode;
        private String redirectURI;
        private String error;
        private Integer loginState;

        public AuthProvidersLoginCallResponse(AuthLoginResponse _resp) {
            token = _resp.getToken();
            // Converts the provider enum back to its numeric value for the page.
            provider = _resp.getProvider().getValue();
            authorizationCode = _resp.getAuthorizationCode();
            redirectURI = _resp.getRedirectURI();
            error = _resp.getError();
            loginState = _resp.getLoginState();
        }
    }

    /**
     * Codes for the loginState field, running from 0 for Successful to 2 for Error.
     */
    public enum LoginStates {
        Successful(0), Canceled(1), Error(2);

        private int value;

        LoginStates(int v) {
            value = v;
        }

        public int getValue() {
            return value;
        }
    }

    public enum AuthProvider {
        Facebook(0),
        Google(1),
        Azure(2),
        Amazon(3),
        Instagram(4),
        Twitter(5),
        PayPal(6),
        Apple(7);

        private int value;

        AuthProvider(int v) {
            value = v;
        }

        public int getValue() {
            return value;
        }
    }
}
