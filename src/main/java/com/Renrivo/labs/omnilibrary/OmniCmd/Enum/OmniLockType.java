/*
 * Byte codes telling cabinet locks from bike locks.
 */
package com.renrivo.labs.omnilibrary.OmniCmd.Enum;

public class OmniLockType {
    public static final byte Cabinet = (byte) 0x00;
    public static final byte BikeLock = (byte) 0x01;
}
