package com.Renrivo.android.slitte.manager

import android.app.Application
import org.robolectric.RuntimeEnvironment
import com.Renrivo.android.chayns.calls.action.general.StoreIWeechBookingCall.IWeechStoredBooking
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class IWeechBookingManagerTest {

	private val app = RuntimeEnvironment.getApplication()

	private fun booking(id: String, begin: Long, end: Long, beacon: String? = "beacon-$id") = Gson().fromJson(
		"""{"id":"$id","bikeName":"iWeech $id","beaconId":${beacon?.let { "\"$it\"" }},"bleAuthKey":"key","beginTimestampMs":$begin,"endTimestampMs":$end}""",
		IWeechStoredBooking::class.java)

	@Test
	fun expiredBookingsAreRemovedAndOnlyRunningOnesUnlock() {
		val now = TimeManager.getInstance().utcTime * 1000
		val manager = IWeechBookingManager.getInstance(app)
		manager.saveBookings(arrayOf(
			booking("expired", now - 7_200_000, now - 3_600_000),
			booking("running", now - 600_000, now + 3_600_000),
			booking("future", now + 1_800_000, now + 5_400_000),
			booking("nobeacon", now - 600_000, now + 3_600_000, beacon = null)))

		assertEquals(3, manager.removeExpiredBookings())
		val left = manager.currentBookings!!
		assertEquals(listOf("running", "future", "nobeacon"), left.map { it.id })

		assertTrue(IWeechBookingManager.isBookingActivated(manager.getSavedBookingByBeaconId("beacon-running")))
		assertFalse(IWeechBookingManager.isBookingActivated(manager.getSavedBookingByBeaconId("beacon-future")))
		assertFalse(IWeechBookingManager.isBookingActivated(left[2]))
		assertEquals("iWeech running", IWeechBookingManager.getServicePushTitlePostfix(left))
		assertEquals(now + 5_400_000, IWeechBookingManager.getLastExpirationDate(left))
		val distance = manager.nextBookingInFutureDistance
		assertTrue("$distance", distance in 1_790_000..1_800_000)
	}
}
