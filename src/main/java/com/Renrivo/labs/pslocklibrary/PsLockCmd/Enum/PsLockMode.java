/*
 * Integer codes naming the lock's operating modes, from normal operation to bolt mode.
 */
package com.renrivo.labs.pslocklibrary.PsLockCmd.Enum;

public class PsLockMode {
    public static final int  NORMAL = 0;
    public static final int  GYM_MODE = 1;
    public static final int  CARD_CLEANER = 2;
    public static final int  LEARNING_MODE = 3;
    public static final int  BOLT_MODE = 4;
}
