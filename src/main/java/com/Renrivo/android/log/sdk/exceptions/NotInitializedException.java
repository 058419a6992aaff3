package com.Renrivo.android.log.sdk.exceptions;

public class NotInitializedException extends Exception {
	/**
	 * The message is fixed, so the constructor needs no argument.
	 */
	public NotInitializedException() {
		super("TobitLogger.initialize(Context) was not called");
	}
}
