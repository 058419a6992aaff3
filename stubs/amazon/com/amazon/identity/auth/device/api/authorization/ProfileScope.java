// Stand-in for Login with Amazon (com.amazon.identity.auth.device), which no registry serves: only the members
// the app calls. There is no Amazon service here: no token is stored, an authorization ends as cancelled and
// signing out succeeds.
package com.amazon.identity.auth.device.api.authorization;

public class ProfileScope implements Scope {
    private final String name;

    private ProfileScope(String name) {
        this.name = name;
    }

    public static Scope profile() {
        return new ProfileScope("profile");
    }

    public static Scope postalCode() {
        return new ProfileScope("postal_code");
    }

    @Override
    public String getName() {
        return name;
    }
}
