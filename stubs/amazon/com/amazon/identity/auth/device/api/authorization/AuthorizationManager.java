// Stand-in for Login with Amazon (com.amazon.identity.auth.device), which no registry serves: only the members
// the app calls. There is no Amazon service here: no token is stored, an authorization ends as cancelled and
// signing out succeeds.
package com.amazon.identity.auth.device.api.authorization;

import android.content.Context;

import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.api.Listener;

public class AuthorizationManager {
    /** no token is stored: answers a result without access token */
    public static void getToken(Context context, Scope[] scopes, Listener<AuthorizeResult, AuthError> listener) {
        listener.onSuccess(new AuthorizeResult(null, null, null));
    }

    /** no Amazon service: the authorization is cancelled */
    public static void authorize(AuthorizeRequest request) {
        if (request.requestContext != null && request.requestContext.getListener() != null) {
            request.requestContext.getListener().onCancel(new AuthCancellation("no Amazon service"));
        }
    }

    public static void signOut(Context context, Listener<Void, AuthError> listener) {
        listener.onSuccess(null);
    }
}
