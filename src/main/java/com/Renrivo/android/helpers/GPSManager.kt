/*
 * Gets the device location from either the Google Play fused location provider or the platform
 * LocationManager, and each public call picks the path again through
 * SlitteApp.checkGooglePlayAvailability(). The init block sets lastKnownLocation to a -1/-1
 * placeholder or to the network provider's cached fix. startLiveLocationData stores one shared
 * callback and subscribes to repeated updates, and stopLiveLocationData unsubscribes.
 * getLastLocation delivers a single fix, and falls back to a one-shot LocationManager request when
 * the fused path gives nothing. Every result reaches callers as a GPSLocation whose errorCode is
 * 0, 1, 2 or null depending on the branch that produced it.
 */
package com.Renrivo.android.helpers

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import androidx.core.content.ContextCompat
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.utils.callbacks.IValueCallback
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.OnFailureListener
import com.renrivo.utilities.logger.Log

object GPSManager {

    /**
     * Used only by the LocationManager requests, both live and one-shot; the fused request sets no
     * distance filter.
     */
    private const val MIN_DISTANCE_CHANGE_FOR_UPDATES = 5.0f // 5 meters
    /**
     * 1000 ms minimum gap between platform updates, paired with the 5 m distance filter above.
     */
    private const val MIN_TIME_BW_UPDATES = (1000 * 1).toLong() //1 second
    /**
     * Set by startLiveLocationData and read by both the fused callback and the platform listener;
     * stopLiveLocationData does not clear it, so a later start simply replaces it.
     */
    private var liveLocationCallback: IValueCallback<GPSLocation>? = null
    /**
     * Stays null when Play services are unavailable or appContext is null during init; every use
     * goes through ?., so those calls then do nothing.
     */
    private var fusedLocationProviderClient: FusedLocationProviderClient? = null
    /**
     * Assigned only in the Play branch of init, so it is read only inside Play-available branches.
     */
    private lateinit var requestLocationCallback: LocationCallback
    /**
     * Holds only the most recently created platform listener, which is the one
     * stopLiveLocationData removes.
     */
    private var locationLiveListener: LocationListener? = null

    private val TAG: String = GPSManager::class.java.name

    /**
     * Every branch of init assigns this, so reading it after the object is initialized does not
     * throw; later fixes from any source overwrite it.
     */
    lateinit var lastKnownLocation: Location
        private set

    init {
        // Placeholder with provider "none" and coordinates -1/-1, used wherever no real fix
        // exists.
        var noLocation = Location("none")
        noLocation.latitude = -1.0
        noLocation.longitude = -1.0

        if (SlitteApp.checkGooglePlayAvailability()) {
            SlitteApp.appContext?.let {
                fusedLocationProviderClient =
                    LocationServices.getFusedLocationProviderClient(it)
            }

            // On each result it keeps the previous fix when lastLocation is null, then forwards
            // the current lastKnownLocation to the live callback.
            requestLocationCallback = object : LocationCallback() {
                override fun onLocationResult(locationResult: LocationResult) {
                    // Stays null for a normal result, so live fused fixes carry null where
                    // platform live fixes carry 0.
                    var errorCode: Int? = null // 0 = success
                    if (locationResult == null) {
                        // pass the error code and return last known location
                        errorCode = 2
                    }
                    else
                    // if not just update the current one
                        lastKnownLocation = locationResult.lastLocation ?: lastKnownLocation

                    liveLocationCallback?.callback(GPSLocation(lastKnownLocation, errorCode))
                }
            }

            // The Play path starts from the placeholder; a real fix arrives only through live
            // updates or getLastLocation.
            lastKnownLocation = noLocation
        }
        else {   // Fallback to use default android system location providers
            // The manager is fetched only when fine or coarse permission is granted; otherwise the
            // placeholder is kept.
            val locationManager: LocationManager? =
                if (hasGPSPermissions())
                    SlitteApp.appContext?.getSystemService(Context.LOCATION_SERVICE) as LocationManager
                else
                    null


            if (locationManager != null) {
                // Seeds the cache from the network provider's last fix, or the placeholder when
                // there is none.
                lastKnownLocation = locationManager.getLastKnownLocation(
                    LocationManager.NETWORK_PROVIDER
                ) ?: noLocation
                liveLocationCallback?.callback(GPSLocation(lastKnownLocation))
            } else {
                // return NO LOCATION
                lastKnownLocation = noLocation
            }
        }
    }

    /**
     * True if either fine or coarse permission is granted; false when appContext is null.
     */
    private fun hasGPSPermissions(): Boolean {
        SlitteApp.appContext?.let {
            return (ContextCompat.checkSelfPermission(
                it,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(
                it, Manifest.permission.ACCESS_COARSE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED)
        }
        return false
    }


    /**
     * Unsubscribes whichever backend is chosen now, so it matches startLiveLocationData only while
     * Play availability is unchanged.
     */
    fun stopLiveLocationData() {
        if (SlitteApp.checkGooglePlayAvailability()) {
            fusedLocationProviderClient?.removeLocationUpdates(requestLocationCallback)
        }
        else
            if (locationLiveListener != null) {
                val locationManager: LocationManager? =
                    if (hasGPSPermissions())
                        SlitteApp.appContext?.getSystemService(Context.LOCATION_SERVICE) as LocationManager?
                    else
                        null

                locationManager?.removeUpdates(locationLiveListener!!)
            }
    }

    /**
     * Replaces any earlier live callback before subscribing. Without location permission on the
     * platform path nothing is requested, and the callback is never called.
     */
    fun startLiveLocationData(_callback: IValueCallback<GPSLocation>) {
        liveLocationCallback = _callback

        if (SlitteApp.checkGooglePlayAvailability()) {
            // High accuracy with 500 ms normal and fastest intervals, for a much faster rate than
            // the platform path's 1 s.
            val locationRequest: LocationRequest = LocationRequest.create()
            locationRequest.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
            locationRequest.interval = 500
            locationRequest.fastestInterval = 500

            // Results arrive on the main looper, so onLocationResult runs on the UI thread.
            fusedLocationProviderClient?.requestLocationUpdates(
                locationRequest,
                requestLocationCallback,
                Looper.getMainLooper()
            )
        }
        else {

            val locationManager: LocationManager? =
                if (hasGPSPermissions())
                    SlitteApp.appContext?.getSystemService(Context.LOCATION_SERVICE) as LocationManager?
                else
                    null

            if (locationManager != null) {
                // Each call creates a new listener and overwrites the field, so an earlier
                // listener is no longer reachable by stop.
                locationLiveListener = object : LocationListener {
                    override fun onLocationChanged(location: Location) {
                        lastKnownLocation = location
                        liveLocationCallback?.callback(GPSLocation(lastKnownLocation, 0))
                    }

                    override fun onStatusChanged(
                        provider: String,
                        status: Int,
                        extras: Bundle
                    ) {
                    }

                    override fun onProviderEnabled(provider: String) {}
                    override fun onProviderDisabled(provider: String) {}
                }


                val isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                val isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                // The network provider wins when both are enabled; when neither is enabled no
                // request is made and the callback never fires.
                if (isNetworkEnabled)
                    locationManager.requestLocationUpdates(
                        LocationManager.NETWORK_PROVIDER,
                        MIN_TIME_BW_UPDATES,
                        MIN_DISTANCE_CHANGE_FOR_UPDATES,
                        locationLiveListener!!
                    )
                else if (isGPSEnabled)
                    locationManager.requestLocationUpdates(
                        LocationManager.GPS_PROVIDER,
                        MIN_TIME_BW_UPDATES,
                        MIN_DISTANCE_CHANGE_FOR_UPDATES,
                        locationLiveListener!!
                    )
            }
        }
    }

    /**
     * On the Play path a non-null fix is cached and sent with errorCode 0, and a null fix or a
     * task failure goes to the fallback; without Play it goes straight to the fallback.
     */
    fun getLastLocation(callback: IValueCallback<GPSLocation>) {
        if (SlitteApp.checkGooglePlayAvailability()) {
            fusedLocationProviderClient?.lastLocation?.addOnSuccessListener {
                if (it != null) {
                    lastKnownLocation = it
                    callback.callback(GPSLocation(lastKnownLocation, 0))
                }
                else
                    getLastLocationFallback(callback)
            }?.addOnFailureListener(
                object : OnFailureListener {
                    override fun onFailure(e: Exception) {
                        Log.d(TAG, e, "error getting last known location")
                        getLastLocationFallback(callback)
                    }
                }
            )
        }
        else
            getLastLocationFallback(callback)
    }

    /**
     * Delivers at most one result. Missing permission or both providers disabled gives the
     * placeholder with errorCode 1; otherwise it waits for the first fix from a temporary
     * listener.
     */
    internal fun getLastLocationFallback(callback: IValueCallback<GPSLocation>) {

        val locationManager: LocationManager? =
            if (hasGPSPermissions())
                SlitteApp.appContext?.getSystemService(Context.LOCATION_SERVICE) as LocationManager?
            else
                null

        if (locationManager != null) {
            try {
                // getting GPS status
                val isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)

                // getting network status
                val isNetworkEnabled = locationManager.isProviderEnabled(
                    LocationManager.NETWORK_PROVIDER
                )

                // Example: GPS off and network on selects NETWORK_PROVIDER below; GPS on and
                // network off selects GPS_PROVIDER.
                if (!isGPSEnabled && !isNetworkEnabled) {
                    // return NO LOCATION
                    var noLocation = Location("none")
                    noLocation.latitude = -1.0
                    noLocation.longitude = -1.0
                    callback.callback(GPSLocation(noLocation, 1))
                }
                else
                    locationManager.requestLocationUpdates(
                        if (isNetworkEnabled)
                            LocationManager.NETWORK_PROVIDER
                        else
                            LocationManager.GPS_PROVIDER,
                        MIN_TIME_BW_UPDATES,
                        MIN_DISTANCE_CHANGE_FOR_UPDATES,
                        object : LocationListener {
                            override fun onLocationChanged(location: Location) {
                                lastKnownLocation = location
                                callback.callback(GPSLocation(lastKnownLocation, 0))
                                // Removing itself makes the request one-shot; without this the
                                // callback would fire again on every 1 s / 5 m update.
                                locationManager.removeUpdates(this)
                            }

                            override fun onStatusChanged(
                                provider: String,
                                status: Int,
                                extras: Bundle
                            ) {
                            }

                            override fun onProviderEnabled(provider: String) {}
                            override fun onProviderDisabled(provider: String) {}
                        }
                    )
            } catch (e: Exception) {
                // When requestLocationUpdates or a provider check throws, the error is only logged
                // and the callback is never invoked.
                Log.e(TAG, e)
            }
        } else {
            // return NO LOCATION
            var noLocation = Location("none")
            noLocation.latitude = -1.0
            noLocation.longitude = -1.0
            // Missing permission reports the same errorCode 1 as disabled providers, so callers
            // cannot tell the two apart.
            callback.callback(GPSLocation(noLocation, 1))
        }
    }

    /**
     * Copies all fields of the given fix through Location's copy constructor and adds errorCode,
     * which only the constructor can set: 0 for a fix, 1 for no permission or provider, 2 for a
     * missing fused result, and null for normal fused live updates.
     */
    class GPSLocation(l: Location) : Location(l) {
        var errorCode: Int? = null
            private set

        constructor(l: Location, errorCode: Int?) : this(l) {
            this.errorCode = errorCode
        }

    }
}
