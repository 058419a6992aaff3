/*
 * Ride mode byte values, 0 to 4, in the form IWeechData stores the raw ride mode byte.
 */
package com.renrivo.labs.iweechlibrary.IWeechCmd.Enum;

public class IWeechRideMode
{
    public static final byte SLEEP = 0;
    public static final byte IRIDE_OPTI_BLUE = 1;
    public static final byte IRIDE_ECO_BLUE = 2;
    public static final byte FREE_RIDE_OPTI_GREEN = 3;
    public static final byte FREE_RIDE_ECO_GREEN = 4;
}
