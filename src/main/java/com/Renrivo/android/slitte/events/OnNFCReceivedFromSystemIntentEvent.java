/*
 * Wraps an Intent passed on from the system for NFC handling, and logs each construction at
 * verbose level.
 */
package com.Renrivo.android.slitte.events;

import android.content.Intent;

import com.renrivo.utilities.logger.Log;

public class OnNFCReceivedFromSystemIntentEvent {

	private static final String TAG = OnNFCReceivedFromSystemIntentEvent.class.getName();

	Intent m_intent;


	public OnNFCReceivedFromSystemIntentEvent(Intent intent) {
		Log.v(TAG, "OnNFCReceivedFromSystemIntentEvent");
		m_intent = intent;
	}


	public Intent getIntent() {
		return m_intent;
	}
}
