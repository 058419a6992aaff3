package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired;
import com.Renrivo.android.chayns.calls.data.Callback;

public class LocationTrackingCall extends BaseChaynsCall {

    /**
     * This field is optional. Without it, tracking is registered through the overload that reports
     * nothing back.
     */
    private String callback;
    @JSONRequired
    private boolean enabled;
    private int interval;
    private float distance;
    private String postUrl;
    private int provider;
    private int timeout;

    @Override
    public void call(final BaseCallsInterface bci) {
        // Disabling only unregisters, so all other fields are ignored.
        if (!enabled) {
            bci.getCallInterface().unregisterLocationTracking();
            return;
        }
        // provider is an ordinal of TrackingType, where 0 is GPS and 1 is NETWORK. Anything else
        // falls back to GPS.
        TrackingType trackingType = provider >= 0 && provider < TrackingType.values().length ? TrackingType.values()[provider] : TrackingType.GPS;
        // Only the overload with a callback delivers LocationTrackingResult objects to the page.
        if (callback != null) {
            bci.getCallInterface().registerLocationTracking(interval, distance, postUrl, trackingType, timeout, new Callback<LocationTrackingResult>() {
                @Override
                public void callback(LocationTrackingResult result) {
                    injectJavascript(bci, LocationTrackingCall.this.callback, result);
                }
            });
        } else {
            bci.getCallInterface().registerLocationTracking(interval, distance, postUrl, trackingType, timeout);
        }
    }

    /**
     * The order is part of what pages send as provider, so do not reorder these constants.
     */
    public enum TrackingType {
        GPS,
        NETWORK
    }

    public static class LocationTrackingPoint {
        private float accuracy;
        private double latitude;
        private double longitude;
        private double altitude;

        public LocationTrackingPoint(float accuracy, double latitude, double longitude, double altitude) {
            this.accuracy = accuracy;
            this.latitude = latitude;
            this.longitude = longitude;
            this.altitude = altitude;
        }
    }

    /**
     * Has no getters, so speed, time and the nested point reach the page only through
     * injectJavascript.
     */
    public static class LocationTrackingResult {
        private float speed;
        private long time;
        private LocationTrackingPoint location;

        public LocationTrackingResult(float speed, long time, LocationTrackingPoint location) {
            this.speed = speed;
            this.time = time;
            this.location = location;
        }
    }
}
