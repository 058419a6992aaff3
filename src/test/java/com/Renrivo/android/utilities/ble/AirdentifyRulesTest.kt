package com.renrivo.android.utilities.ble

import com.renrivo.android.utilities.ble.models.RssiHistory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules that turn the RSSI of a sighting into signal, distance and average. */
class AirdentifyRulesTest {

    @Test
    fun distanceFollowsTheRssiToTxPowerRatioAndGivesUpBeyond250m() {
        // A ratio of 1 gives 1.011 m, not exactly 1.
        assertEquals(1.011, BleManager.calculateDistance(-59, -59), 0.001)
        // A ratio below 1, here 50/59 ≈ 0.847, gives ratio^10.
        assertEquals(Math.pow(50.0 / 59, 10.0), BleManager.calculateDistance(-50, -59), 1e-9)
        assertTrue(BleManager.calculateDistance(-120, -59) in 200.0..250.0)
        // -130 lies beyond 250 m, so -1 means no distance. A zero RSSI or a zero tx power also
        // gives -1.
        assertEquals(-1.0, BleManager.calculateDistance(-130, -59), 0.0)
        assertEquals(-1.0, BleManager.calculateDistance(0, -59), 0.0)
        assertEquals(-1.0, BleManager.calculateDistance(-60, 0), 0.0)
    }

    @Test
    fun signalPercentageIsFullFromMinus50AndEmptyFromMinus100() {
        assertEquals(100, BleManager.calculateRssiPercentage(-40))
        // -75 is halfway between -50 and -100.
        assertEquals(50, BleManager.calculateRssiPercentage(-75))
        assertEquals(0, BleManager.calculateRssiPercentage(-100))
        assertEquals(0, BleManager.calculateRssiPercentage(-120))
    }

    @Test
    fun rssiAverageForgetsValuesOlderThanTheHistoryTimeout() {
        val history = RssiHistory(100)
        history.addValue(-60)
        assertTrue(history.addValue(-70))
        assertEquals(-65, history.avgRssi)
        // 150 ms is past the 100 ms timeout, so both earlier values drop out and only -80 is
        // averaged.
        Thread.sleep(150)
        history.addValue(-80)
        assertEquals(-80, history.avgRssi)
    }
}
