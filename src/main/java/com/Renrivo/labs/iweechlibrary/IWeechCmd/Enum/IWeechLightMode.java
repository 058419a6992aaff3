/*
 * Light mode values compared with a LIGHTS action's value when confirming a write.
 */
package com.renrivo.labs.iweechlibrary.IWeechCmd.Enum;

public class IWeechLightMode
{
    public static final byte OFF   = 0;
    public static final byte ON    = 1;
    public static final byte AUTO  = 2;
}
