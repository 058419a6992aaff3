/*
 * Declares geolocation calls in two groups: location change registration controlled by a permanent
 * flag, with its unregister, and tracking by interval and distance that takes a post URL, with its
 * own unregister and a state getter.
 */
package com.Renrivo.android.chayns.calls.factories;

import com.Renrivo.android.chayns.calls.action.general.GetLocationTrackingStateCall;
import com.Renrivo.android.chayns.calls.action.general.LocationTrackingCall;
import com.Renrivo.android.chayns.calls.action.general.RequestGeoLocationCall;
import com.Renrivo.android.chayns.calls.data.Callback;

/**
 * This interface represents every call that works with the system GeoLocation Api
 */
public interface GeoLocationFactory {

	void registerGeoLocationChange(boolean permanent, Callback<RequestGeoLocationCall.GeoLocation> callback);

	void unregisterGeoLocationChange();

	void registerLocationTracking(int interval, float distance, String postUrl, LocationTrackingCall.TrackingType trackingType, int timeout, Callback<LocationTrackingCall.LocationTrackingResult> callback);

	/**
	 * Overload without a callback; otherwise it takes the same parameters as the version above.
	 */
	void registerLocationTracking(int interval, float distance, String postUrl, LocationTrackingCall.TrackingType trackingType, int timeout);

	void unregisterLocationTracking();

	GetLocationTrackingStateCall.LocationTrackingState getLocationTrackingState();
}
