/*
 * Lock mode codes; only LOCKED and UNLOCKED are checked when confirming a LOCK write.
 */
package com.renrivo.labs.iweechlibrary.IWeechCmd.Enum;

public class IWeechLockMode
{
    public static final byte UNSPECIFIED   = 0;
    public static final byte LOCKED        = 1;
    public static final byte UNLOCKED      = 2;
    public static final byte STOLEN        = 3;
}
