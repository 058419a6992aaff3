/*
 * Named integer light modes, with AUTO at 0 and OFF at 2.
 */
package com.renrivo.labs.vanmoof.VanMoofCmd.Enum

object VanMoofLightMode {
    const val AUTO = 0
    const val ALWAYS_ON = 1
    const val OFF = 2
}
