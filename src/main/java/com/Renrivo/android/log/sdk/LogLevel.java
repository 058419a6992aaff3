package com.Renrivo.android.log.sdk;

/**
 * Values rise with severity, and Configuration compares them with >=.
 */
public enum LogLevel {
	INFORMATION(0),
	WARNING(1),
	ERROR(2),
	CRITICAL(3);

	private int value;

	LogLevel(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
