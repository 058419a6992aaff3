package com.Renrivo.android.sdk.login;

/**
 * How the session was opened; stored by ordinal under LOGIN_TYPE (0 = None).
 */
public enum LoginTypes {
    /**
     * Stored by ordinal, so add constants at the end and never reorder them.
     */
    None,
    Tobit,
    Facebook,
    Google
}
