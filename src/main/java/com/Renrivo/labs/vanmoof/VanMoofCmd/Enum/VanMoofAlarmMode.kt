/*
 * Named integer codes for the alarm mode: off, manual and auto.
 */
package com.renrivo.labs.vanmoof.VanMoofCmd.Enum

object VanMoofAlarmMode {
    const val OFF = 0
    const val MANUAL = 1
    const val AUTO = 2
}
