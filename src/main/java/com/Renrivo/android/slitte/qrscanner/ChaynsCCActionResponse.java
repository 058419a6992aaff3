package com.Renrivo.android.slitte.qrscanner;

/**
 * Answer of the code server to a posted request code.
 */
public class ChaynsCCActionResponse {
    /**
     * Stays null unless the read answer sets it.
     */
    public ChaynsCCAction chaynsccAction;
}
