package com.Renrivo.android.slitte.data.model;

/**
 * A site found near the current position (same fields as a search result)
 */
public class SiteNearbyResult extends SiteSearchResult {
}
