package com.renrivo.android.utilities.ble

/** Transmit power of the "Airdentify" advertising, weakest first. */
enum class AdvertiseTxPower {
    /**
     * Keep this order so that ordinals rise with transmit power.
     */
    UltraLow,
    Low,
    Medium,
    High
}
