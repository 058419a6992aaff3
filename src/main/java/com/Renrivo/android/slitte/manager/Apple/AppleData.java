/*
 * Holds the string constants for Apple sign-in: client id, callback and authorization URLs,
 * requested scopes and a state value.
 */
package com.Renrivo.android.slitte.manager.Apple;

public class AppleData {

    public final static String CLIENT_ID = "YOUR_APPLE_CLIENT_ID";
    public final static String CALLBACK_URL = "https://auth.vendor.example/v2/redirect/apple";
    public final static String AUTH_URL = "https://appleid.apple.com/auth/authorize";
    public final static String SCOPES = "email%20name";
    public final static String STATE = " https://login.platform.example/redirect/v3/index.html";
}
