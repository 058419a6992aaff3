package com.renrivo.android.utilities.ble.ride

/**
 * Enumeration of DriveStates
 */
enum class DriveState {
    Neutral, Forward, Reverse;

    companion object {

        /**
         * Detects the DriveState based on two bits. The two bits represents:
         * - not forward and not backwards → neutral gear
         * - forward but not backwards → forward gear
         * - not forward but backwards → reverse gear
         * - forward and backwards → neutral gear
         *
         * @param low The low bit
         * @param high The high bit
         * @return Returns the detected DriveState
         */
        @JvmStatic
        fun fromBits(low: Boolean, high: Boolean): DriveState {
            // Branch order does not matter because the two gear tests exclude each other; anything
            // else, including both bits set, yields Neutral, while fromBits(false, true) gives
            // Reverse.
            return when {
                low && !high -> Forward
                !low && high -> Reverse
                else -> Neutral
            }
        }
    }

}
