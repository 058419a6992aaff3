package com.Renrivo.android.slitte.manager.Google

/**
 * Google OAuth2 addresses of the web view login (GoogleAuthRunnable) used when Google Play services are missing.
 */
object GoogleData {
    const val CLIENT_ID = "YOUR_GOOGLE_CLIENT_ID"
    const val CALLBACK_URL = "https://login.app.example/redirect/v3/index.html"
    /**
     * The login page returns a code to CALLBACK_URL, and getTokenUrl must send the same
     * redirect_uri to exchange that code.
     */
    const val AUTH_CODE_URL = "https://accounts.google.com/o/oauth2/v2/auth?client_id=$CLIENT_ID&redirect_uri=$CALLBACK_URL&response_type=code&scope=openid%20email%20profile"

    @JvmStatic
    fun getTokenUrl(code: String): String =
            "https://oauth2.googleapis.com/token?code=$code&client_id=$CLIENT_ID&redirect_uri=$CALLBACK_URL&grant_type=authorization_code"
}
