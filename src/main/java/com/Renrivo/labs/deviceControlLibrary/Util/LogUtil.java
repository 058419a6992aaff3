/*
 * Sends every log call to two sinks. The first is the library logger Log, under a tag that
 * combines the phone's Wi-Fi MAC, the caller's tag, the device name, the SDK level and the library
 * version code. The second is LogcatUtil, under the caller's plain tag, which writes only when
 * enabled. Both identity parts of the tag are computed once, when the class loads.
 */
package com.renrivo.labs.deviceControlLibrary.Util;

import android.os.Build;

import com.renrivo.labs.deviceControlLibrary.DeviceControlModule;
import com.renrivo.utilities.logger.Log;
import com.renrivo.utilities.logger.LogData;

public class LogUtil {
	/**
	 * Evaluated once at class load, calling BaseUtil.getDeviceName and
	 * DeviceControlModule.getVersionCode at that moment.
	 */
	private static final String V_TAG = "; device: " + BaseUtil.getDeviceName() + ", av: " + Build.VERSION.SDK_INT + ", libv: " + DeviceControlModule.getVersionCode();
	/**
	 * Read once, so if wlan0 was unavailable at class load the fallback literal stays in every tag
	 * for the life of the process.
	 */
	private static final String TAG = "ble_devicecontrol_android_mac-" + BaseUtil.getMacAddr() + ", ";

	public static final String dataField = "info";

	/**
	 * Wraps a single value under the key "info"; LogcatUtil prints only the first value of a
	 * LogData.
	 */
	public static LogData createLogData(String value) {
		LogData res = new LogData();
		res.add(dataField, value);
		return res;
	}

	/**
	 * For a caller tag "X" the result is the MAC prefix, then "X", then "; device: " followed by
	 * the device and version details.
	 */
	private static String getLogSection(String tag) {
		return TAG + tag + V_TAG;
	}

	public static void v(String tag, String message) {
		Log.v(getLogSection(tag), message);
		LogcatUtil.v(tag, message);
	}

	public static void v(String tag, String message, LogData logValues) {
		Log.v(getLogSection(tag), message, logValues);
		LogcatUtil.v(tag, message, logValues);
	}

	public static void d(String tag, String message) {
		Log.d(getLogSection(tag), message);
		LogcatUtil.d(tag, message);
	}

	public static void d(String tag, String message, LogData logValues) {
		Log.d(getLogSection(tag), message, logValues);
		LogcatUtil.d(tag, message, logValues);
	}

	public static void i(String tag, String message) {
		Log.i(getLogSection(tag), message);
		LogcatUtil.i(tag, message);
	}

	public static void i(String tag, String message, LogData logValues) {
		Log.i(getLogSection(tag), message, logValues);
		LogcatUtil.i(tag, message, logValues);
	}

	public static void w(String tag, String message) {
		Log.w(getLogSection(tag), message);
		LogcatUtil.w(tag, message);
	}

	public static void w(String tag, String message, LogData logValues) {
		Log.w(getLogSection(tag), message, logValues);
		LogcatUtil.w(tag, message, logValues);
	}

	public static void w(String tag, Exception e, String message) {
		if (e != null) {
			Log.w(getLogSection(tag), e, message);
			LogcatUtil.w(tag, e, message);
		} else {
			Log.w(getLogSection(tag), message);
			LogcatUtil.w(tag, message);
		}
	}

	/**
	 * The logcat copy gets the message and exception but not logValues, unlike the overload
	 * without an exception; the matching e overload below does the same.
	 */
	public static void w(String tag, Exception e, String message, LogData logValues) {
		if (e != null) {
			Log.w(getLogSection(tag), e, message, logValues);
			LogcatUtil.w(tag, e, message);
		} else {
			Log.w(getLogSection(tag), message, logValues);
			LogcatUtil.w(tag, message);
		}
	}

	public static void e(String tag, String message) {
		Log.e(getLogSection(tag), message);
		LogcatUtil.e(tag, message);
	}

	public static void e(String tag, Exception e, String message) {
		if (e != null) {
			Log.e(getLogSection(tag), e, message);
			LogcatUtil.e(tag, e, message);
		} else {
			Log.e(getLogSection(tag), message);
			LogcatUtil.e(tag, message);
		}
	}

	public static void e(String tag, Exception e, String message, LogData logValues) {
		if (e != null) {
			Log.e(getLogSection(tag), e, message, logValues);
			LogcatUtil.e(tag, e, message);
		} else {
			Log.e(getLogSection(tag), message, logValues);
			LogcatUtil.e(tag, message);
		}
	}

}
