/*
 * Builds a checked exception for device operations and logs it as soon as it is constructed,
 * whether or not it is ever thrown. Each constructor fills some of three fields (message, wrapped
 * exception, ProgressErrorType) and then calls logException. logException picks error or warning
 * level from the type and attaches a pretty JSON dump of the whole object. getMessage reports the
 * locally built message instead of Throwable's.
 */
package com.renrivo.labs.deviceControlLibrary.DeviceCmd.Exception;

import com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.enums.BleErrorInfo;
import com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.enums.BleErrorType;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.ProgressErrorType;
import com.renrivo.labs.deviceControlLibrary.Util.BaseUtil;
import com.renrivo.labs.deviceControlLibrary.Util.LogUtil;

public class DeviceException extends Exception {
	private static final String TAG = BaseUtil.createTag(DeviceException.class);

	/**
	 * Kept apart from Throwable's cause; no constructor passes it to super.
	 */
	private Exception originalException = null;
	private String message = null;
	private ProgressErrorType exceptionType;

	/**
	 * No ProgressErrorType is set here, so logException logs these at warning level.
	 */
	public DeviceException(BleErrorType bleErrorType, BleErrorInfo bleErrorInfo) {
		this.message = "bleErrorType: " + bleErrorType.toString() + ", bleErrorInfo: " + bleErrorInfo.toString();
		logException();
	}

	public DeviceException(BleErrorType bleErrorType, BleErrorInfo bleErrorInfo, Exception exception) {
		this.message = "bleErrorType: " + bleErrorType.toString() + ", bleErrorInfo: " + bleErrorInfo.toString();
		this.originalException = exception;
		logException();
	}

	public DeviceException(ProgressErrorType exceptionType) {
		this.exceptionType = exceptionType;

		// With a null type the message stays null.
		if (exceptionType != null) {
			this.message = "ProgressErrorType: " + exceptionType.toString();
		}

		logException();
	}

	public DeviceException(ProgressErrorType exceptionType, Exception originalException) {
		this.exceptionType = exceptionType;
		this.originalException = originalException;

		if (exceptionType != null) {
			this.message = "ProgressErrorType: " + exceptionType.toString();
		}

		logException();
	}

	public DeviceException(ProgressErrorType exceptionType, String message) {
		this.exceptionType = exceptionType;
		this.message = message;

		logException();
	}

	public DeviceException(ProgressErrorType exceptionType, String message, Exception originalException) {
		this.exceptionType = exceptionType;
		this.message = message;
		this.originalException = originalException;

		logException();
	}

	/**
	 * Error level is used only when a type is set and its doLogError returns true; every other
	 * case, including both BLE constructors, logs a warning. It must run after the fields are
	 * assigned, because getLogString serializes this object.
	 */
	private void logException() {
		if (exceptionType != null && exceptionType.doLogError()) {
			LogUtil.e(TAG, originalException, message, LogUtil.createLogData(getLogString()));
		} else {
			LogUtil.w(TAG, originalException, message, LogUtil.createLogData(getLogString()));
		}
	}

	public ProgressErrorType getExceptionType() {
		return exceptionType;
	}

	public String getLogString() {
		String res = "--deviceException--\n";
		res += BaseUtil.toPrettyJson(this);
		return res;
	}

	public Exception getOriginalException() {
		return originalException;
	}

	@Override
	public String getMessage() {
		return message;
	}

	/**
	 * Returns Throwable's own detail message, which none of these constructors supply.
	 */
	public String getOriginalMessage() {
		return super.getMessage();
	}

}
