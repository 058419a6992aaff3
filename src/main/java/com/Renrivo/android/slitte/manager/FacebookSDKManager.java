package com.Renrivo.android.slitte.manager;

import android.content.Context;

/**
 * Every method is a no-op or returns a fixed value: empty version, never initialized.
 */
public class FacebookSDKManager {
	private static FacebookSDKManager _instance = null;
	private Context context = null;

	/**
	 * Initialize a new instance of FacebookSDKManager
	 * @param context
	 */
	private FacebookSDKManager(Context context) {
		this.context = context;
	}

	public void sdkInitialize() {
	}

	/**
	 * Return the shared instance of FacebookSDKManager
	 * @param context to create the shared instance (supply application context)
	 * @return The shared instance
	 */
	public static FacebookSDKManager get(Context context) {
		// The first caller's context is kept and later ones are ignored. Creation is not
		// synchronized.
		if (_instance == null) {
			_instance = new FacebookSDKManager(context);
		}
		return _instance;
	}

	/**
	 * Get the version of the Facebook SDK
	 * @return always an empty string
	 */
	public String getSDKVersion() {
		return "";
	}

	public void stethoInitializeWithDefaults() {
	}

	/**
	 * Checks isInitialized of the Facebook SDK
	 * @return always false
	 */
	public boolean isInitialized() {
		return false;
	}
}
