/*
 * Optionally mirrors the library's logs to Android logcat, off until enable(true) is called; every
 * method returns at once while it is disabled. Tags get a fixed "DevLogs: " prefix, and LogData is
 * flattened by appending only its first value to the message.
 */
package com.renrivo.labs.deviceControlLibrary.Util;

import android.util.Log;

import com.renrivo.utilities.logger.LogData;

public class LogcatUtil {
	/**
	 * Process-wide switch read by every method; false by default.
	 */
	private static boolean enabled = false;
	private static final String TAG = "DevLogs: ";

	public static void enable(boolean en) {
		enabled = en;
	}

	private static String getLogSection(String tag) {
		return TAG + tag;
	}

	public static void v(String tag, String message) {
		if (!enabled) return;
		Log.v(getLogSection(tag), message);
	}

	public static void v(String tag, String message, LogData logValues) {
		if (!enabled) return;
		Log.v(getLogSection(tag), getMessage(message, logValues));
	}

	public static void d(String tag, String message) {
		if (!enabled) return;
		Log.d(getLogSection(tag), message);
	}

	public static void d(String tag, String message, LogData logValues) {
		if (!enabled) return;
		Log.d(getLogSection(tag), getMessage(message, logValues));
	}

	public static void i(String tag, String message) {
		if (!enabled) return;
		Log.i(getLogSection(tag), message);
	}

	public static void i(String tag, String message, LogData logValues) {
		if (!enabled) return;
		Log.i(getLogSection(tag), getMessage(message, logValues));
	}

	public static void w(String tag, String message) {
		if (!enabled) return;
		Log.w(getLogSection(tag), message);
	}

	public static void w(String tag, String message, LogData logValues) {
		if (!enabled) return;
		Log.w(getLogSection(tag), getMessage(message, logValues));
	}

	public static void w(String tag, Exception e, String message) {
		if (!enabled) return;

		if (e != null) {
			// android.util.Log takes the throwable after the message, the reverse of the library
			// logger's argument order.
			Log.w(getLogSection(tag), message, e);
		} else {
			Log.w(getLogSection(tag), message);
		}
	}

	public static void e(String tag, String message) {
		if (!enabled) return;
		Log.e(getLogSection(tag), message);
	}

	public static void e(String tag, Exception e, String message) {
		if (!enabled) return;

		if (e != null) {
			Log.e(getLogSection(tag), message, e);
		} else {
			Log.e(getLogSection(tag), message);
		}
	}


	/**
	 * Takes the first element of logValues.values(): an Integer, Double or Float is turned into
	 * text, and anything else is cast to String. A message "sent" with the value 3 gives "sent,
	 * 3". A null or absent first value returns the message alone. A value of any other type fails
	 * the cast, which is caught, and the message is again returned alone.
	 */
	private static String getMessage(String message, LogData logValues) {
		if (logValues == null) return message;

		try {
			Object[] objValues = logValues.values().toArray();

			String value = null;
			if (objValues.length > 0) {
				if (objValues[0] instanceof Integer) {
					value = "" + (Integer) objValues[0];
				} else if (objValues[0] instanceof Double) {
					value = "" + (Double) objValues[0];
				} else if (objValues[0] instanceof Float) {
					value = "" + (Float) objValues[0];
				} else {
					value = (String) objValues[0];
				}
			}

			if (value == null) return message;
			return message + ", " + value;

		} catch (Exception e) {
			e.printStackTrace();
		}

		return message;
	}

}
