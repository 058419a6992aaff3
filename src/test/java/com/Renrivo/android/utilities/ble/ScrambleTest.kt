package com.renrivo.android.utilities.ble

import com.renrivo.utilities.helper.crypto.Scramble
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** Scrambled person and device ids, as advertised and read back by Airdentify. */
class ScrambleTest {

    @Test
    fun personIdSurvivesTheMajorMinorRoundTrip() {
        // The ids are 3 digits, a dash and 5 digits, including both ends of that range.
        for (id in listOf("000-00000", "001-00042", "123-45678", "999-99999")) {
            val (major, minor) = Scramble.scramblePersonIdToMajorMinor(id)
            // Major and minor must each fit the 16 bits of an iBeacon field.
            assertTrue(major in 0..0xFFFF && minor in 0..0xFFFF)
            assertEquals(id, Scramble.unscramblePersonId(major, minor))
        }
    }

    @Test
    fun personAndDeviceIdsSurviveTheUuidAndByteRoundTrips() {
        assertEquals("123-45678", Scramble.unscramblePersonId(Scramble.scramblePersonId("123-45678")))
        assertEquals("123-45678", Scramble.unscramblePersonId(Scramble.scramblePersonId("123-45678", 16)))
        assertEquals("123-45678", Scramble.unscramblePersonIdAdv(Scramble.scramblePersonIdAdv("123-45678", 16)))
        assertEquals("490154203237518", Scramble.unscrambleDeviceId(Scramble.scrambleDeviceId("490154203237518")))
        // Hex device ids come back in upper case: lower case in, upper case out.
        assertEquals("0A1B2C3D4E5F", Scramble.unscrambleDeviceId(Scramble.scrambleDeviceId("0a1b2c3d4e5f")))
        assertEquals("490154203237518", Scramble.unscrambleDeviceId(Scramble.scrambleDeviceId("490154203237518", 10)))
    }

    @Test
    fun malformedIdsAreRefused() {
        // Refused with IllegalArgumentException: a person id without a dash, the argument 3, and a
        // 6-digit hex device id.
        assertThrows(IllegalArgumentException::class.java) { Scramble.scramblePersonIdToMajorMinor("12345678") }
        assertThrows(IllegalArgumentException::class.java) { Scramble.scramblePersonId("123-45678", 3) }
        assertThrows(IllegalArgumentException::class.java) { Scramble.scrambleDeviceId("0a1b2c") }
    }
}
