package com.Renrivo.android.chayns.calls.factories;

import com.Renrivo.android.chayns.calls.action.general.NFCScanCardRecognitionCall;
import com.Renrivo.android.chayns.calls.data.Callback;

/**
 * This interface represents every call that works with an NFC chip
 */
public interface NFCFactory {

	/**
	 * This call reads an RFID token from a nfc tag
	 *
	 * @param callback the callback which will be invoked after the card was scanned
	 * @param sectors  the sectors of the nfc tag where the token should be picked from
	 */
	void scanNFCRfid(Callback<String> callback, int[] cardTypes);

	/**
	 * This call reads a personId from a nfc tag
	 *
	 * @param callback the callback which will be invoked after the card was scanned
	 */
	void scanNFCPersonId(Callback<String> callback);

	/**
	 * This call enables NFC manually
	 */
	void enableNFC();

	/**
	 * This call disables NFC manually
	 */
	void disableNFC();

	/**
	 * Return if NFC is enabled
	 */
	boolean isNFCEnabled();

	/**
	 * Return if NFC is available
	 */
	boolean isNFCAvailable();

	/**
	 * This call registers for background NFC scanning for a short amount of time
	 *
	 * @param timeout                   the amount of time registering should be active in minutes
	 * @param returnOnlyIdentifier      whether the NFC area should be started directly when you register, or after an NFC Scan. This parameter should always be true, if this is not provided as true, the system will search for ArkeSystems NFC chips. Ignoring the method that will be executed
	 * @param packageIdentifier         the identifier used to filter the new Intent triggered by a new NFC scan
	 * @param registerNFCRecognitionCb  the callback which will be executed with the uid of the NFC tag
	 */
	void registerNFCRecognition(int interval, boolean vibrate, String silentDisconnectCallback, Callback<NFCScanCardRecognitionCall.NFCRecognitionModel> callback);
}
