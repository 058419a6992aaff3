/*
 * Function object that builds a RideManager from the Context it is given.
 */
package com.renrivo.android.utilities.ble.ride

import android.content.Context

internal object RideManagerCompanionClosure : (Context) -> RideManager {
	override fun invoke(p1: Context): RideManager = RideManager(p1)
}
