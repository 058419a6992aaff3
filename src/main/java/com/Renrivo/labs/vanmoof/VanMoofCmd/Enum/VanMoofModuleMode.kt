/*
 * Named integer module modes 0 to 6, plus UNSUPPORTED at 0xff outside that run.
 */
package com.renrivo.labs.vanmoof.VanMoofCmd.Enum

object VanMoofModuleMode {
    const val IGNORE = 0
    const val RIDING = 1
    const val TRACKING = 2
    const val OAD = 3
    const val SHIPPING = 4
    const val POWER_SAVING = 5
    const val IDLE = 6
    const val UNSUPPORTED = 0xff
}
