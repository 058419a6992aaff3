package com.Renrivo.android.log.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.preference.PreferenceManager;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.UUID;

class Utils {

	private static final String PREF_TOBIT_LOGGING_DEVICE_UUID = "PREF_TOBIT_LOGGING_DEVICE_UUID";

	static String getMetaData(Context context, String key) {
		try {
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			// metaData is null when the manifest declares no meta-data, and then null is returned.
			if (ai.metaData != null) {
				Object value = ai.metaData.get(key);
				return value != null ? value.toString() : null;
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return null;
	}

	static int getAppVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// 0 when the package can't be found.
			return 0;
		}
	}

	/***
	 * Eine beim ersten Aufruf erzeugte und danach gespeicherte ID des Geräts.
	 */
	static String getDeviceUUID(Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		String uuid = sp.getString(PREF_TOBIT_LOGGING_DEVICE_UUID, null);
		if (uuid == null) {
			// Created once and stored; later calls return the same ID until the app data is
			// cleared.
			uuid = UUID.randomUUID().toString();
			// commit writes synchronously, so the ID is stored before it is returned.
			sp.edit().putString(PREF_TOBIT_LOGGING_DEVICE_UUID, uuid).commit();
		}
		return uuid;
	}

	static String md5(String value) {
		try {
			// BigInteger with sign 1 keeps the digest positive, and %032x pads leading zeros, so a
			// successful hash is always 32 hex digits.
			byte[] digest = MessageDigest.getInstance("MD5").digest(value.getBytes("UTF-8"));
			return String.format("%032x", new BigInteger(1, digest));
		} catch (Exception e) {
			return null;
		}
	}

	static boolean isWifiConnected(Context context) {
		NetworkCapabilities nc = getCapabilities(context);
		return nc != null && nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
	}

	static boolean isConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm != null && cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected();
	}

	private static NetworkCapabilities getCapabilities(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm == null ? null : cm.getNetworkCapabilities(cm.getActiveNetwork());
	}
}
