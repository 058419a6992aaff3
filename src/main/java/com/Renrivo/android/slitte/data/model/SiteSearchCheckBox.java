/*
 * Wraps a nearby or searched site as a list row with a title, a distance subtitle and a star icon
 * that reflects its favourite flag. Both constructors copy the same fields from their source
 * result, build two tinted star drawables, and compute the distance from the position saved in
 * preferences. The distance in metres feeds formatDistance, whose text becomes the subtitle only
 * when a position was available. getDrawable picks the filled or outlined star from isFavourite,
 * so setFavourite changes the icon returned afterwards.
 */
package com.Renrivo.android.slitte.data.model;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.Renrivo.android.icons.iconify.Iconify;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.utils.Preferences;

import java.text.NumberFormat;
import java.util.Locale;

public class SiteSearchCheckBox {

	private String siteIcon;
	private String siteID;
	private int locationID;
	/**
	 * Outlined star shown while the site is not a favourite; m_dChecked is the filled star shown
	 * when it is.
	 */
	private Drawable m_dUnChecked;
	private Drawable m_dChecked;
	private Drawable m_siteIcon;
	private boolean m_userIsKnown;
	private boolean isFavourite;
	private String m_title;
	/**
	 * Stays null when no stored position exists, so callers must handle a missing subtitle.
	 */
	private String m_subtitle = null;
	/**
	 * Metres from the saved position, or -1 when that position could not be read.
	 */
	private double distance;
	private boolean enabled = false;

	private String color;
	private int colorMode;

	private SiteSearchResult siteSearchResult;

	public enum States {UNCHECKED, CHECKED}


	/**
	 * Leaves siteSearchResult null, so getSiteSearchResult returns null for rows built this way.
	 */
	public SiteSearchCheckBox(SiteNearbyResult result) {
		m_title = result.getLocationName();
		siteIcon = result.getIcon();
		siteID = result.getSiteId();
		locationID = result.getLocationId();
		m_siteIcon = result.getIconDrawable();
		m_dUnChecked = new BitmapDrawable(SlitteApp.Companion.getAppContext().getResources(), SlitteApp.Companion.faIconAsBitmap("fa-star", false, Iconify.FAIconStyle.REGULAR));
		// mutate() before setColorFilter keeps the tint on this drawable instance instead of a
		// constant state that other drawables of the same bitmap could share.
		m_dUnChecked.mutate();
		m_dUnChecked.setColorFilter(Color.parseColor("#7e7e7e"), android.graphics.PorterDuff.Mode.SRC_ATOP);
		m_dChecked = new BitmapDrawable(SlitteApp.Companion.getAppContext().getResources(), SlitteApp.Companion.faIconAsBitmap("fa-star", false, Iconify.FAIconStyle.SOLID));
		m_dChecked.mutate();
		m_dChecked.setColorFilter(Color.parseColor("#FFC107"), android.graphics.PorterDuff.Mode.SRC_ATOP);

		distance = getDistanceFromCurrentPos(result.getLatitude(), result.getLongitude());
		m_userIsKnown = result.isUserIsKnown();
		// -1 marks an unknown position; formatDistance also returns null for it, so the subtitle
		// stays null.
		if (distance > -1 && this.formatDistance(distance) != null)
			m_subtitle = this.formatDistance(distance);
		this.color = result.getColor();
		this.colorMode = result.getColorMode();
		this.isFavourite = result.isFavourite();
	}

	/**
	 * Keeps the source result so getSiteSearchResult can hand it back later.
	 */
	public SiteSearchCheckBox(SiteSearchResult siteSearchResult) {
		this.siteSearchResult = siteSearchResult;
		m_title = siteSearchResult.getLocationName();
		siteIcon = this.siteSearchResult.getIcon();
		siteID = this.siteSearchResult.getSiteId();
		locationID = this.siteSearchResult.getLocationId();
		m_siteIcon = this.siteSearchResult.getIconDrawable();
		m_dUnChecked = new BitmapDrawable(SlitteApp.Companion.getAppContext().getResources(), SlitteApp.Companion.faIconAsBitmap("fa-star", false, Iconify.FAIconStyle.REGULAR));
		m_dUnChecked.mutate();
		m_dUnChecked.setColorFilter(Color.parseColor("#7e7e7e"), android.graphics.PorterDuff.Mode.SRC_ATOP);
		m_dChecked = new BitmapDrawable(SlitteApp.Companion.getAppContext().getResources(), SlitteApp.Companion.faIconAsBitmap("fa-star", false, Iconify.FAIconStyle.SOLID));
		m_dChecked.mutate();
		m_dChecked.setColorFilter(Color.parseColor("#FFC107"), PorterDuff.Mode.SRC_ATOP);

    	distance = getDistanceFromCurrentPos(siteSearchResult.getLatitude(), siteSearchResult.getLongitude());
		m_userIsKnown = this.siteSearchResult.isUserIsKnown();
		if (distance > -1 && this.formatDistance(distance) != null)
			m_subtitle = this.formatDistance(distance);
		this.color = siteSearchResult.getColor();
		this.colorMode = siteSearchResult.getColorMode();
		this.isFavourite = siteSearchResult.isFavourite();
	}


	public void setSiteIcon(Drawable d) {
		m_siteIcon = d;
	}

	public Drawable geSiteIcon() {
		return m_siteIcon;
	}

	public boolean isUserKnown() {
		return m_userIsKnown;
	}

	public String getTitle() {
		return m_title;
	}

	/**
	 * Filled star for favourites, outlined star otherwise.
	 */
	public Drawable getDrawable() {
		return isFavourite ? m_dChecked : m_dUnChecked;
	}

	public int getLocationID() {
		return locationID;
	}

	public void setLocationID(int locationID) {
		this.locationID = locationID;
	}

	public String getSiteID() {
		return siteID;
	}

	public SiteSearchResult getSiteSearchResult() {
		return siteSearchResult;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public String getSiteIcon() {
		return siteIcon;
	}

	public String getSubtitle() {
		return m_subtitle;
	}

	public String getColor() {
		return color;
	}

	public int getColorMode() {
		return colorMode;
	}

	public boolean isFavourite() {
		return isFavourite;
	}

	public void setFavourite(boolean favourite) {
		isFavourite = favourite;
	}

	/**
	 * Reads the stored position as strings and parses them; a missing or unparsable value throws,
	 * is caught and leaves that coordinate at -1. Only when both coordinates parsed does it run
	 * the haversine formula and convert kilometres to metres; otherwise it returns -1.
	 */
	private double getDistanceFromCurrentPos(double lat2, double lon2) {
		double lat1 = -1;
		double lon1 = -1;
		try {
			lat1 = Double.parseDouble(Preferences.getPreference(SlitteApp.Companion.getAppContext(), "PREF_LOCATION_LAT", null));
			lon1 = Double.parseDouble(Preferences.getPreference(SlitteApp.Companion.getAppContext(), "PREF_LOCATION_LONG", null));
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (lat1 != -1 && lon1 != -1) {
			int R = 6371; // Radius of the earth in km
			double dLat = deg2rad(lat1 - lat2);
			double dLon = deg2rad(lon1 - lon2);
			double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(deg2rad(lat2)) * Math.cos(deg2rad(lat1)) *
					Math.sin(dLon / 2) * Math.sin(dLon / 2);
			double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
			double d = R * c; // Distance in km
			return d * 1000;
		}

		return -1;
	}

	private double deg2rad(double deg) {
		return deg * (Math.PI / 180);
	}

	/**
	 * Values under 1000 m are floored and shown in metres, larger ones in kilometres, with German
	 * formatting and at most one decimal. For example 850.7 becomes "850 m" and 12345 becomes
	 * 12.345 km, printed as "12,3 km".
	 */
	private String formatDistance(double distanceInMeters) {
		if (distanceInMeters > -1) {
			double distance = distanceInMeters / 1000;
			String unit;

			if (distance < 1) {
				distance = Math.floor(distanceInMeters);
				unit = " m";
			} else {
				unit = " km";
			}

			NumberFormat old = NumberFormat.getInstance(Locale.GERMAN);
			old.setMaximumFractionDigits(1);
			old.setMinimumFractionDigits(0);
			return old.format(distance) + unit;
		}

		return null;
	}

	/**
	 * Two rows are equal whenever their location IDs match, whatever their titles or site IDs.
	 */
	@Override
	public boolean equals(Object obj) {
		return obj instanceof SiteSearchCheckBox && locationID == ((SiteSearchCheckBox) obj).getLocationID();
	}
}
