/*
 * Holds the pairing-mode flag parsed from a lock's advertising data.
 */
package com.renrivo.labs.vianslock.ViansLockState;

public class ViansLockAdvertisingData {

    private boolean inPairingMode;

    public ViansLockAdvertisingData(boolean inPairingMode) {
        this.inPairingMode = inPairingMode;
    }

    public boolean isInPairingMode() {
        return inPairingMode;
    }
}
