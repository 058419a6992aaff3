/*
 * Serves location requests from the web view and controls a background tracking service. One-shot
 * and live location reads both run behind a location permission check, and live updates are routed
 * through a web-view callback slot that the unregister method clears. Tracking settings are saved
 * as JSON in preferences under one key and also passed as intent extras to
 * LocationTrackingService. The service's running state is mirrored in SingletonServiceManager, and
 * status queries read it back from the service.
 */
package com.Renrivo.android.slitte.web.call;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;

import com.Renrivo.android.chayns.calls.action.general.GetLocationTrackingStateCall;
import com.Renrivo.android.chayns.calls.action.general.LocationTrackingCall;
import com.Renrivo.android.chayns.calls.action.general.RequestGeoLocationCall;
import com.Renrivo.android.chayns.calls.data.Callback;
import com.Renrivo.android.chayns.calls.factories.GeoLocationFactory;
import com.Renrivo.android.helpers.GPSManager;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.manager.PermissionManager;
import com.Renrivo.android.slitte.service.LocationTrackingService;
import com.Renrivo.android.slitte.service.SingletonServiceManager;
import com.Renrivo.android.slitte.utils.Preferences;
import com.Renrivo.android.slitte.utils.callbacks.IValueCallback;
import com.Renrivo.android.slitte.web.ChaynsWebViewCallback;
import com.Renrivo.android.slitte.web.IChaynsWebView;
import com.google.gson.Gson;

public class ChaynsGeoLocationFactory implements GeoLocationFactory{

    private IChaynsWebView webView;

    public ChaynsGeoLocationFactory(IChaynsWebView chaynsWebView) {
        this.webView = chaynsWebView;
    }

    @Override
    public void registerGeoLocationChange(final boolean liveUpdate, final Callback<RequestGeoLocationCall.GeoLocation> callback) {
        // The permission callback picks one of three paths: a one-shot read, live updates, or a
        // fallback when permission is denied.
        PermissionManager.checkPermission(webView.getActivity(), PermissionManager.PERMISSIONS.LOCATION, new IValueCallback<Boolean>() {
            @Override
            public void callback(Boolean value) {
                if(value) {
                    // Without live updates a single last location is fetched, and a null result is
                    // dropped, so the caller gets no answer in that case.
                    if(!liveUpdate)
                    {
                        GPSManager.INSTANCE.getLastLocation(new IValueCallback<GPSManager.GPSLocation>() {
                            @Override
                            public void callback(GPSManager.GPSLocation gpsLocation) {
                                if(gpsLocation != null)
                                {
                                    callback.callback(new RequestGeoLocationCall.GeoLocation(gpsLocation.getLatitude(), gpsLocation.getLongitude(), gpsLocation.getSpeed(), gpsLocation.getErrorCode()));
                                }
                            }
                        });
                    } else {
                        // For live updates the callback is set before startLiveGeoLocation, so the
                        // first fix already has a receiver.
                        webView.setCallback(ChaynsWebViewCallback.GEO_LOCATION, new IValueCallback<GPSManager.GPSLocation>() {
                            @Override
                            public void callback(GPSManager.GPSLocation value) {
                                callback.callback(new RequestGeoLocationCall.GeoLocation(value.getLatitude(), value.getLongitude(), value.getSpeed(), value.getErrorCode()));
                            }
                        });
                        webView.startLiveGeoLocation();
                    }
                } else {
                    // When permission is denied the last known location is still reported, but
                    // with the error code fixed to 1 and no request for fresh data.
                    Location location = GPSManager.INSTANCE.getLastKnownLocation();
                    callback.callback(new RequestGeoLocationCall.GeoLocation(location.getLatitude(), location.getLongitude(), location.getSpeed(), 1));
                }
            }
        });
    }

    @Override
    public void unregisterGeoLocationChange() {
        // Stopping updates first and then removing the callback reverses the order used when
        // registering.
        webView.stopLiveGeoLocation();
        webView.removeCallback(ChaynsWebViewCallback.GEO_LOCATION);
    }

    @Override
    public void registerLocationTracking(int updateInterval, float distance, String postUrl, LocationTrackingCall.TrackingType trackingType, int timeout) {
        PermissionManager.checkPermission(webView.getActivity(), PermissionManager.PERMISSIONS.LOCATION, new IValueCallback<Boolean>() {
            @Override
            public void callback(Boolean value) {
                if(value) {
                    // A positive timeout removes any saved settings, so only tracking without a
                    // timeout is persisted; in both cases the service is still started below.
                    if (timeout > 0) {
                        Preferences.removePreference(SlitteApp.Companion.getAppContext(), "PREF_LOCATION_TRACKING_SETTINGS");
                    } else {
                        // The tracking type is stored as its enum ordinal, e.g. the first constant
                        // becomes 0, so reordering the enum changes what saved settings and the
                        // EXTRA_PROVIDER value mean.
                        LocationTrackingSettings locationTrackingSettings = new LocationTrackingSettings(updateInterval, distance, trackingType.ordinal(), postUrl);
                        Preferences.setPreference(SlitteApp.Companion.getAppContext(), "PREF_LOCATION_TRACKING_SETTINGS", new Gson().toJson(locationTrackingSettings));
                    }

                    // activating background service
                    Bundle extras = new Bundle();
                    extras.putInt("EXTRA_INTERVAL", updateInterval);
                    extras.putFloat("EXTRA_DISTANCE", distance);
                    extras.putInt("EXTRA_TIMEOUT", timeout);
                    extras.putInt("EXTRA_PROVIDER", trackingType.ordinal());
                    extras.putString("EXTRA_POST_URL", postUrl);

                    final Intent serviceIntent = new Intent(SlitteApp.Companion.getAppContext(), LocationTrackingService.class);
                    serviceIntent.putExtras(extras);

                    // The singleton flag is set to true only if startService returns without
                    // throwing; a failure is printed and leaves the flag unchanged.
                    try {
                        SlitteApp.Companion.getAppContext().startService(serviceIntent);
                        SingletonServiceManager.INSTANCE.setLocationTrackingService(true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    @Override
    public void registerLocationTracking(int updateInterval, float distance, String postUrl, LocationTrackingCall.TrackingType trackingType, int timeout, Callback<LocationTrackingCall.LocationTrackingResult> callback) {
        // Delegates to the five-argument overload, so permission handling and service start are
        // identical.
        registerLocationTracking(updateInterval, distance, postUrl, trackingType, timeout);
    }

    @Override
    public void unregisterLocationTracking() {
        // Clears the saved settings and stops the service whether or not tracking was started,
        // then sets the flag to false.
        Preferences.removePreference(SlitteApp.Companion.getAppContext(), "PREF_LOCATION_TRACKING_SETTINGS");

        // stopping background service
        final Intent serviceIntent = new Intent(SlitteApp.Companion.getAppContext(), LocationTrackingService.class);
        SlitteApp.Companion.getAppContext().stopService(serviceIntent);
        SingletonServiceManager.INSTANCE.setLocationTrackingService(false);
    }

    @Override
    public GetLocationTrackingStateCall.LocationTrackingState getLocationTrackingState() {
        final boolean isRunning = LocationTrackingService.isRunning();
        // Remaining time is only queried while the service runs and is reported as 0 otherwise.
        final int timeRemaining = isRunning ? LocationTrackingService.getTimeRemaining() : 0;

        final GetLocationTrackingStateCall.LocationTrackingState result = new GetLocationTrackingStateCall.LocationTrackingState(isRunning, timeRemaining);

        return result;
    }

    /**
     * Gson serializes this by field name, so renaming a field changes the keys in the JSON stored
     * under PREF_LOCATION_TRACKING_SETTINGS.
     */
    public static class LocationTrackingSettings {
        private int interval;
        private float distance;
        private int trackingType;
        private String postUrl;

        public LocationTrackingSettings(int interval, float distance, int trackingType, String postUrl) {
            this.interval = interval;
            this.distance = distance;
            this.trackingType = trackingType;
            this.postUrl = postUrl;
        }

        public int getInterval() {
            return interval;
        }

        public float getDistance() {
            return distance;
        }

        public int getTrackingType() {
            return trackingType;
        }

        public String getPostUrl() {
            return postUrl;
        }
    }
}
