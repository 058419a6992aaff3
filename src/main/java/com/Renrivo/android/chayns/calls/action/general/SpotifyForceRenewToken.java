package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired;
import com.Renrivo.android.chayns.calls.data.Callback;

public class SpotifyForceRenewToken extends BaseChaynsCall {

    @JSONRequired
    private String callback;

    @Override
    public void call(final BaseCallsInterface bci) {
        bci.getCallInterface().forceRenewSpotifyToken(new Callback<TokenInfo>() {
            @Override
            public void callback(TokenInfo tokenInfo) {
                injectJavascript(bci, SpotifyForceRenewToken.this.callback, tokenInfo);
            }
        });
    }

    public static class TokenInfo {
        private String accessToken;
        private long expiresIn;

        public TokenInfo(String accessToken, long expiresIn) {
            this.accessToken = accessToken;
            this.expiresIn = expiresIn;
        }
    }
}
