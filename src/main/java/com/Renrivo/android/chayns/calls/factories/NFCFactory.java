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
	 * @param cardTypes the card types of the nfc tag that should be read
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
	 * @param interval                  the recognition interval in milliseconds (default 200)
	 * @param vibrate                   whether the device should vibrate when an NFC tag is recognized (default true)
	 * @param silentDisconnectCallback  the JavaScript function called when the NFC tag is disconnected silently
	 * @param callback                  the callback which will be executed with the rfid of the NFC tag and whether it is connected
	 */
	void registerNFCRecognition(int interval, boolean vibrate, String silentDisconnectCallback, Callback<NFCScanCardRecognitionCall.NFCRecognitionModel> callback);
}
