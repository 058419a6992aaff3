package com.Renrivo.android.log.sdk;

import com.Renrivo.android.log.sdk.logModels.LogCollection;

/**
 * Lets a caller follow log entries on their way to sending.
 */
public interface IStatusCallbacks {
	/***
	 * Einträge wurden zum Senden an den {@link LoggingService} übergeben.
	 */
	void onSendToServiceEntries(LogCollection entries);
}
