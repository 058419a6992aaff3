package com.Renrivo.android.sdk.login.tobit.interfaces;

import com.Renrivo.android.sdk.login.tobit.models.SessionStatus;

/**
 * Informs the app about changes of the session.
 */
public interface LoginInterface {
    /**
     * Both statuses are passed so listeners can react to the transition.
     */
    void onLogin(SessionStatus newStatus, SessionStatus oldStatus, String message);

    void onDeviceTokenLogin(SessionStatus newStatus, SessionStatus oldStatus, String message);

    void onServerDate(long serverDate);
}
