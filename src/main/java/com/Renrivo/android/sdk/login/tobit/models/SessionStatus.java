package com.Renrivo.android.sdk.login.tobit.models;

/**
 * State of the session; stored by ordinal under SESSION_STATUS (0 = NOT_LOGGED_IN).
 */
public enum SessionStatus {
    /**
     * Stored by ordinal, so append new states and never reorder them.
     */
    NOT_LOGGED_IN,
    LOGGED_IN,
    DEVICE_LOGGED_IN,
    FORCE_LOGOUT
}
