/*
 * Turns the integer answer to a location check-in prompt into a boolean result for the supplied
 * callback. An answer of -1 stores false under the dialog preference key. An answer of 1 checks
 * the location permission, fetches the last GPS location, and compares its distance from the place
 * with the configured maximum check-in distance.
 */
package com.Renrivo.android.slitte

import android.location.Location
import com.Renrivo.android.helpers.GPSManager
import com.Renrivo.android.slitte.manager.PermissionManager
import com.Renrivo.android.slitte.manager.SettingsManager
import com.Renrivo.android.slitte.utils.Preferences
import com.Renrivo.android.slitte.utils.callbacks.IValueCallback
import com.renrivo.utilities.logger.Log

class SlitteActivityCheckPlacesCheckInVisibiltyClosure internal constructor(private val activity: SlitteActivity,
private val callback: IValueCallback<Boolean>, private val placeLocation: Location): IValueCallback<Int> {
    override fun callback(integer: Int?) {
        if (integer != null) {
            // For -1, storing the preference is the only effect, and no result is passed to the
            // callback.
            if (integer == -1) {
                Preferences.setPreference(SlitteApp.appContext, "PREF_PERMISSION_LOCATION_CHECKIN_DIALOG", false)
                return
            }
        }
        // Null, 0 and any value other than -1 or 1 end here without a callback.
        if (integer == 1) {
            PermissionManager.checkPermission(activity, PermissionManager.PERMISSIONS.LOCATION, object : IValueCallback<Boolean> {
                override fun callback(b: Boolean?) {
                    // Both false and null permission results are treated as denied.
                    if (b != true) {
                        callback.callback(false)
                    } else {
                        try {
                            GPSManager.getLastLocation(object : IValueCallback<GPSManager.GPSLocation> {
                                override fun callback(currentLocation: GPSManager.GPSLocation) {
                                    // A set error code means no usable location, so the result is
                                    // false.
                                    if (currentLocation.errorCode != null) {
                                        Log.v(SlitteActivity.TAG, "Keine Location verfügbar")
                                        callback.callback(false)
                                        return
                                    }
                                    val d = currentLocation.distanceTo(placeLocation).toDouble()
                                    // For example, a distance of 80 against a maximum of 100 gives
                                    // true, while 120 reaches no callback.
                                    if (d <= SettingsManager.getINSTANCE(activity).maxCheckInDistance.toDouble()) {
                                        callback.callback(true)
                                    }
                                }
                            })
                        } catch (e: SecurityException) {
                            e.printStackTrace()
                        }
                    }
                }
            })
        }
    }

}
