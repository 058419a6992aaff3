/*
 * Keeps the token string passed at construction in a private field.
 */
package com.Renrivo.android.slitte.data.model

class AccessToken(
        token: String
) {
    /**
     * Private with no accessor, so only code inside this class can read it.
     */
    private var tobitAccessToken: String = token
}
