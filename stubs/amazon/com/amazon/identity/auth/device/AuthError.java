// Stand-in for Login with Amazon (com.amazon.identity.auth.device), which no registry serves: only the members
// the app calls. There is no Amazon service here: no token is stored, an authorization ends as cancelled and
// signing out succeeds.
package com.amazon.identity.auth.device;

public class AuthError extends Exception {
    public AuthError(String message) {
        super(message);
    }
}
