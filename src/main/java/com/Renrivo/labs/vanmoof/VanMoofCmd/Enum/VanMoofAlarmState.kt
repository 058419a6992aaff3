/*
 * Named integer alarm states, from OFF at 0 to ALARM_THREE at 4.
 */
package com.renrivo.labs.vanmoof.VanMoofCmd.Enum

object VanMoofAlarmState {
    const val OFF = 0
    const val ON = 1
    const val ALARM_ONE = 2
    const val ALARM_TWO = 3
    const val ALARM_THREE = 4
}
