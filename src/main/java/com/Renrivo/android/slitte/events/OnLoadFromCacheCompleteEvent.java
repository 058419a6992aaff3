package com.Renrivo.android.slitte.events;

import android.webkit.WebView;

/**
 * This Event should shared if loading a url from the cache is complete
 */
public class OnLoadFromCacheCompleteEvent {

	private String m_url = null;

	/**
	 * The WebView that loaded the URL is kept so handlers can act on that same view.
	 */
	private WebView m_webView = null;

	public OnLoadFromCacheCompleteEvent(String m_url, WebView m_webView) {
		this.m_url = m_url;
		this.m_webView = m_webView;
	}


	public String getURL() {
		return m_url;
	}

	public WebView getWebView() {
		return m_webView;
	}
}
