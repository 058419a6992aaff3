package com.renrivo.labs

import com.renrivo.labs.extremelineheater.ElHeaterCmd.ElHeaterBleCommand
import com.renrivo.labs.extremelineheater.ElHeaterCmd.ElHeaterBleReadCommand
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The heater's temperatures (anti-freeze, max room temperature) travel as half degrees in one byte, the sign in its top bit. */
@RunWith(RobolectricTestRunner::class)
class HeaterProtocolRulesTest {

    @Test
    fun temperaturesTravelAsSignedHalfDegrees() {
        // 21.7 × 2 = 43.4, which becomes 43 half degrees.
        assertEquals(43, ElHeaterBleCommand.getHalfDegreesValueSigned("21.7"))
        val minus5_5 = ElHeaterBleCommand.getHalfDegreesValueSigned(-5.5)
        // 5.5 × 2 = 11 half degrees, plus 128 for the sign bit = 139.
        assertEquals(128 + 11, minus5_5)

        // The answer is "GTA" followed by the temperature byte. 139 as a byte is -117.
        val answer = ElHeaterBleReadCommand(ElHeaterBleReadCommand.receiveCharacteristicDevice, "GTA".toByteArray() + minus5_5.toByte())
        assertEquals(-5.5, answer.parseRawHexTemp(answer.parseAntiFreezeRawTemp()!!), 0.0)
        val notSet = ElHeaterBleReadCommand(ElHeaterBleReadCommand.receiveCharacteristicDevice, "GTA".toByteArray() + 0xFF.toByte())
        // 0xFF stands for "not set", not for sign + 127 half degrees = -63.5.
        assertEquals(ElHeaterBleReadCommand.antiFreezeValueNotSet, notSet.parseAntiFreezeRawTemp())
    }
}
