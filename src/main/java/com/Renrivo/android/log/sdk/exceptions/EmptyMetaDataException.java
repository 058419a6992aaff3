package com.Renrivo.android.log.sdk.exceptions;

/**
 * A checked exception, so callers must catch or declare it.
 */
public class EmptyMetaDataException extends Exception {
	public EmptyMetaDataException(String message) {
		super(message);
	}
}
