/*
 * Fans each Google Analytics hit out to a list of trackers held by one shared instance. The static
 * flag and the extra tracking ids are read only when getTracker builds that instance, so
 * setEnableAnalytics and setTrackingIds must run before the first getTracker call to have any
 * effect. With analytics disabled the tracker list stays empty and every send method loops over
 * nothing. A list holding the global tracker plus two extra ids therefore sends each hit three
 * times.
 */
package com.Renrivo.android.slitte.utils.analytics;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.List;

public class AnalyticsHelper {
	
	private GoogleAnalytics m_analytics;
	private Tracker m_global;
	/**
	 * Holds the global tracker first, then one tracker per non-null extra id, in list order.
	 */
	private ArrayList<Tracker> m_Trackers  = new ArrayList<>();
	private static boolean m_enableAnalytics = false;
	private static AnalyticsHelper INSTANCE = null;

	private static List<String> trackingIds = null;
	
	public AnalyticsHelper(Context context) {
		// The flag is checked only here, so changing it later does not add or remove trackers on
		// an existing instance.
		if(m_enableAnalytics) {
			m_analytics = GoogleAnalytics.getInstance(context);

			m_global = m_analytics.newTracker("UA-XXXXXXXX-X");
			m_global.enableAdvertisingIdCollection(true);

			m_Trackers.add(m_global);

			if(trackingIds != null && trackingIds.size() > 0) {
				for (int i = 0; i < trackingIds.size(); i++) {
					// Null entries are skipped; duplicate ids still get a tracker each and so
					// receive every hit twice.
					if(trackingIds.get(i) != null) {
						Tracker tracker = m_analytics.newTracker(trackingIds.get(i));
						tracker.enableAdvertisingIdCollection(true);
						m_Trackers.add(tracker);
					}
				}
			}
		}
	}
	
	/**
	 * Returns the cached instance after the first call, ignoring later contexts.
	 */
	public static AnalyticsHelper getTracker(Context context) {
		if(INSTANCE == null) 
			INSTANCE = new AnalyticsHelper(context);
		return INSTANCE;
	}

	public static void setEnableAnalytics(boolean enabled) {
		m_enableAnalytics = enabled;
	}

	public static void setTrackingIds(List<String> trackingIds){
		AnalyticsHelper.trackingIds = trackingIds;
	}

	public void logTime(String category, long value, String name, String label) {
		for(Tracker tracker: m_Trackers) {
			tracker.send(new HitBuilders.TimingBuilder().setCategory(category).setValue(value).setVariable(name).setLabel(label).build());
		}
	}
	
	public void sendView(String screen) {
        for(Tracker tracker: m_Trackers) {
			tracker.setScreenName(screen);
			tracker.send(new HitBuilders.ScreenViewBuilder().build());
		}
	}
	
	public void sendSocial(String page, String id, String network) {
		for(Tracker tracker: m_Trackers) {
			// Arguments map by position: page becomes the network, id the action, network the
			// target.
			tracker.send(new HitBuilders.SocialBuilder().setNetwork(page).setAction(id).setTarget(network).build());
		}	
	}
	
	public void sendException(String error, boolean cause) {
		for(Tracker tracker: m_Trackers) {
			tracker.send(new HitBuilders.ExceptionBuilder().setDescription(error).setFatal(cause).build());
		}	
	}
	
	public void sendEvent(String page, String id, String network, long value) {
		for(Tracker tracker: m_Trackers) {
			tracker.send(new HitBuilders.EventBuilder().setCategory(page).setValue(value).setAction(id).setLabel(network).build());
		}
	}

	public void set(int index, String value) {
		for(Tracker tracker: m_Trackers) {
			// Sends a screen view hit carrying the custom dimension, because a dimension only
			// travels attached to a hit.
			tracker.send(new HitBuilders.ScreenViewBuilder().setCustomDimension(index, value).build());
		}
	}
}
