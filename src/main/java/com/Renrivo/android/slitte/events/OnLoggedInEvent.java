package com.Renrivo.android.slitte.events;

import com.Renrivo.android.chayns.calls.action.general.TobitLoginCall;

/**
 * This event carries the state of a login
 */
public class OnLoggedInEvent {
    /**
     * This is the only payload; the login state is stored exactly as it was given.
     */
    private TobitLoginCall.STATES loginState;

    public OnLoggedInEvent(TobitLoginCall.STATES loginState) {
        this.loginState = loginState;
    }

    public TobitLoginCall.STATES getLoginState() {
        return loginState;
    }
}
