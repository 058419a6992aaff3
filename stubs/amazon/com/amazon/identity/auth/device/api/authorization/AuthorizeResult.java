// Stand-in for Login with Amazon (com.amazon.identity.auth.device), which no registry serves: only the members
// the app calls. There is no Amazon service here: no token is stored, an authorization ends as cancelled and
// signing out succeeds.
package com.amazon.identity.auth.device.api.authorization;

public class AuthorizeResult {
    private final String accessToken;
    private final String authorizationCode;
    private final String redirectURI;

    public AuthorizeResult(String accessToken, String authorizationCode, String redirectURI) {
        this.accessToken = accessToken;
        this.authorizationCode = authorizationCode;
        this.redirectURI = redirectURI;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getAuthorizationCode() {
        return authorizationCode;
    }

    public String getRedirectURI() {
        return redirectURI;
    }
}
