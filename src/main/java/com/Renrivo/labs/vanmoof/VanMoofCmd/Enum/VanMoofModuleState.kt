/*
 * Named integer module states numbered 0 to 9, plus UNKNOWN at 0xff apart from the rest. Note that
 * STATE_ON is 0 and STATE_OFF is 1.
 */
package com.renrivo.labs.vanmoof.VanMoofCmd.Enum

object VanMoofModuleState {
    const val STATE_ON = 0
    const val STATE_OFF = 1
    const val STATE_SHIPPING = 2
    const val STATE_STANDBY = 3
    const val STATE_ALARM_ONE = 4
    const val STATE_ALARM_TWO = 5
    const val STATE_ALARM_THREE = 6
    const val STATE_SLEEPING = 7
    const val STATE_TRACKING_ON = 8
    const val STATE_TRACKING_OFF = 9
    const val UNKNOWN = 0xff
}
