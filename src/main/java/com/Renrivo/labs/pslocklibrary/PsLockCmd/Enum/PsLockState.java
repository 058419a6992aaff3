/*
 * Lock state codes stored by StateNotifyData and PsLockData; a bolted lock maps to
 * UNLOCKED_CONTINUOUSLY.
 */
package com.renrivo.labs.pslocklibrary.PsLockCmd.Enum;

public class PsLockState {
    public static final byte UNLOCKED = 0x00;
    public static final byte LOCKED = 0x01;
    public static final byte UNLOCKED_CONTINUOUSLY = 0x02;
}
