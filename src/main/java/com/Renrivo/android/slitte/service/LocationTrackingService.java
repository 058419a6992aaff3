/*
 * Tracks the device location through LocationManager and posts each fix as JSON to the URL passed
 * in the start intent. onStartCommand reads the settings, replaces any earlier listener and
 * timeout timer, registers a new listener, and can arm a timer that stops the service after the
 * given number of seconds. Static fields expose the running state and remaining time without
 * needing an instance. Returning START_REDELIVER_INTENT makes the system restart the service with
 * the same intent.
 */
package com.Renrivo.android.slitte.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;

import com.Renrivo.android.chayns.calls.action.general.LocationTrackingCall;
import com.Renrivo.android.slitte.network.NetworkHelper;
import com.google.gson.Gson;
import com.renrivo.utilities.logger.Log;
import com.renrivo.utilities.logger.LogData;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class LocationTrackingService extends Service {

    public static final String TAG = LocationTrackingService.class.getName();

    public static final String EXTRA_INTERVAL = "EXTRA_INTERVAL";
    public static final String EXTRA_DISTANCE = "EXTRA_DISTANCE";
    public static final String EXTRA_TIMEOUT = "EXTRA_TIMEOUT";
    public static final String EXTRA_PROVIDER = "EXTRA_PROVIDER";
    public static final String EXTRA_POST_URL = "EXTRA_POST_URL";

    /**
     * These are static so isRunning() and getTimeRemaining() can read them without an instance.
     * The timer subscription also outlives a single onStartCommand call.
     */
    private static boolean isLocationListenerRegistered = false;
    private static boolean isRunning = false;
    private static long startTime;
    private static int sTimeout;
    private static Subscription timeoutSubscription;

    private LocationManager locationManager;
    private String provider;
    private int timeout;
    private int minInterval;
    private float minDistance;
    private LocationTrackingCall.TrackingType trackingType;

    private String postUrl;


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            return START_NOT_STICKY;
        }

        Bundle extras = intent.getExtras();

        // Without extras, the fields keep whatever an earlier start of this instance set.
        if (extras != null) {
            // The defaults are a 5000 ms interval, a distance of 0 meaning updates on interval
            // alone, and a timeout of 0 meaning no automatic stop.
            minInterval = extras.getInt(EXTRA_INTERVAL, 5 * 1000);
            minDistance = extras.getFloat(EXTRA_DISTANCE, 0);
            timeout = extras.getInt(EXTRA_TIMEOUT, 0);
            // EXTRA_PROVIDER carries the ordinal of a TrackingType, and 0 picks the first
            // constant. Only NETWORK maps to the network provider, and every other type uses GPS.
            trackingType = LocationTrackingCall.TrackingType.values()[extras.getInt(EXTRA_PROVIDER, 0)];
            postUrl = extras.getString(EXTRA_POST_URL);

            provider = trackingType == LocationTrackingCall.TrackingType.NETWORK
                     ? LocationManager.NETWORK_PROVIDER
                     : LocationManager.GPS_PROVIDER;
        }

        initializeLocationManager();

        // Removes the old registration so a restart does not deliver each fix twice.
        if (isLocationListenerRegistered) {
            stopListening();
        }

        try {
            // A failure here, such as a missing location permission, is only printed. The service
            // is still marked as running below.
            locationManager.requestLocationUpdates(provider, minInterval, minDistance, locationListener);
            isLocationListenerRegistered = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Cancels the timer of an earlier start so only the latest timeout applies.
        if (timeoutSubscription != null) {
            timeoutSubscription.unsubscribe();
            timeoutSubscription = null;
        }

        if (timeout > 0) {
            // For example, a timeout of 300 stops the service after five minutes, and onDestroy
            // then removes the listener.
            timeoutSubscription = Observable.timer(timeout, TimeUnit.SECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(aLong -> {
                        isRunning = false;
                        stopSelf();
                    });
        }

        isRunning = true;
        // startTime and sTimeout are recorded for getTimeRemaining.
        startTime = System.currentTimeMillis();
        sTimeout = timeout;

        return START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy() {
        isRunning = false;
        stopListening();
        super.onDestroy();
    }

    /**
     * Each fix becomes one POST on the io scheduler, sent to the URL that is current when the fix
     * arrives.
     */
    private LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            Gson gson = new Gson();

            LocationTrackingCall.LocationTrackingPoint locationTrackingPoint = new LocationTrackingCall.LocationTrackingPoint(
                    location.getAccuracy(),
                    location.getLatitude(),
                    location.getLongitude(),
                    location.getAltitude()
            );

            LocationTrackingCall.LocationTrackingResult locationTrackingResult = new LocationTrackingCall.LocationTrackingResult(
                    location.getSpeed(),
                    location.getTime(),
                    locationTrackingPoint
            );


            final String url = postUrl;
            final String data = gson.toJson(locationTrackingResult);

            // The observable only performs the POST and logs the result code. It emits nothing, so
            // the success consumer never runs.
            Observable.create(subscriber -> {
                int resultCode = NetworkHelper.POST(url, data, getApplicationContext(), true);
                Log.v(TAG, "Location POST", new LogData().add("resultCode", resultCode).add("data", data));
            }).subscribeOn(Schedulers.io())
                    .subscribe(o -> {}, e -> e.printStackTrace());
        }

        @Override
        public void onProviderDisabled(String provider) {}

        @Override
        public void onProviderEnabled(String provider) {}

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {}
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    private void initializeLocationManager() {
        if (locationManager == null) {
            locationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        }
    }


    private void stopListening() {
        locationManager.removeUpdates(locationListener);
        isLocationListenerRegistered = false;
    }


    public static boolean isRunning() {
        return isRunning;
    }


    /**
     * Counts whole seconds since the last start. Example: with sTimeout 300 and 120 s elapsed, it
     * returns 180. Without a timeout it returns 0.
     */
    public static int getTimeRemaining() {
        if (sTimeout > 0) {
            int currentTime = (int) ((System.currentTimeMillis() - startTime) / 1000);
            return sTimeout - currentTime;
        }
        return 0;
    }
}
