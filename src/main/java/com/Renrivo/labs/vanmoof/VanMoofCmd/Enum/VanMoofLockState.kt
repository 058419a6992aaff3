/*
 * Named integer lock states, where 0 is unlocked and 1 is locked.
 */
package com.renrivo.labs.vanmoof.VanMoofCmd.Enum

object VanMoofLockState {
    const val UNLOCKED = 0
    const val LOCKED = 1
}
