package com.Renrivo.android.slitte.events;

import android.net.Uri;
import android.webkit.ValueCallback;

/**
 * This Event should shared if the capture picture from browser is triggered
 */
public class OnFileChooserEvent {

	/**
	 * These hold the WebView file chooser callback that expects the result and the image Uri. Both
	 * are fixed at construction.
	 */
	private final ValueCallback<Uri>	m_uploadMessage;
	private final Uri							m_imageUri;


	public OnFileChooserEvent(ValueCallback<Uri> uploadMessage, Uri imageUri) {
		m_uploadMessage = uploadMessage;
		m_imageUri = imageUri;
	}

	public ValueCallback<Uri> getUploadMessage() {
		return m_uploadMessage;
	}

	public Uri getImageUri() {
		return m_imageUri;
	}
}
