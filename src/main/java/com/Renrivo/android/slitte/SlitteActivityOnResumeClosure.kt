/*
 * Runs on resume and re-evaluates two background services: first the auto-unlock service, based on
 * bookings, then beacon detection, based on saved preferences. Each call has its own try block, so
 * a failure in the first never stops the second, and no exception leaves run.
 */
package com.Renrivo.android.slitte

import com.Renrivo.android.slitte.data.model.IWeechUnlockException
import com.Renrivo.android.slitte.service.DetectBeaconServiceHandler
import com.Renrivo.android.slitte.service.IWeechAutoUnlockServiceHandler
import com.renrivo.utilities.logger.Log

internal object SlitteActivityOnResumeClosure : Runnable {
    override fun run() {
        try {
            IWeechAutoUnlockServiceHandler.getInstance().startOrStopServiceBasedOnBookings(null)
        } catch (iwEx: IWeechUnlockException) {
            // Bluetooth being off or nearby permission being missing is logged at debug level
            // only; every other unlock exception is logged as a warning.
            if (iwEx.type == IWeechUnlockException.Type.BLUETOOTH_OFF || iwEx.type == IWeechUnlockException.Type.NEARBY_PERMISSIONS_NOT_GRANTED) {
                Log.d(SlitteActivity.TAG, iwEx, "startOrStopServiceBasedOnBookings: ${iwEx.type}")
            } else {
                Log.w(SlitteActivity.TAG, iwEx, "startOrStopServiceBasedOnBookings iweech exception, iwEx: ${iwEx.msg}")
            }
        } catch (ex: Exception) {
            Log.w(SlitteActivity.TAG, ex, "startOrStopServiceBasedOnBookings exception")
        }

        try {
            DetectBeaconServiceHandler.getInstance()?.startOrStopServiceBasedOnSharedPreferences(null, false)
        } catch (ex: Exception) {
            Log.w(SlitteActivity.TAG, ex, "DetectBeaconServiceHandler startOrStopServiceBasedOnSharedPreferences exception")
        }
    }
}
