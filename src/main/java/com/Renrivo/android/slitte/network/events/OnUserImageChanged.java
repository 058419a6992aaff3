/*
 * Event signalling a user image change, with an extra pseudo-QR flag. Both flags default to false,
 * so the no-argument constructor yields an event with both flags false.
 */
package com.Renrivo.android.slitte.network.events;

public class OnUserImageChanged {

    private boolean userImageChange = false;
    private boolean isPseudoQR = false;

    public OnUserImageChanged() {}

    public OnUserImageChanged(boolean userImageChange) {
        this.userImageChange = userImageChange;
    }

    public OnUserImageChanged(boolean userImageChange, boolean isPseudoQR) {
        this.userImageChange = userImageChange;
        this.isPseudoQR = isPseudoQR;
    }

    public boolean isUserImageChange() {
        return userImageChange;
    }

    public boolean isPseudoQR() {
        return isPseudoQR;
    }
}
