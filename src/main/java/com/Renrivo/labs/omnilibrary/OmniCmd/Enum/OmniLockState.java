/*
 * Byte values for the two lock states.
 */
package com.renrivo.labs.omnilibrary.OmniCmd.Enum;

public class OmniLockState {
    public static final byte LOCKED = (byte) 0x01;
    public static final byte UNLOCKED = (byte) 0x00;
}
