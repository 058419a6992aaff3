/*
 * Runs on the worker thread of an IntentService. It reads the RFID from a forwarded NFC intent,
 * then connects to the tag and polls its connection. A recognition event with the connection state
 * is posted on connect, and a false event when the tag goes away or an error occurs.
 * NdefFormatable is tried first, then Ndef. A tag that supports neither posts no event.
 */
package com.Renrivo.android.slitte.service;

import android.app.IntentService;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;

import com.Renrivo.android.slitte.events.OnNFCCardRecognitionEvent;
import com.Renrivo.android.slitte.manager.NFCManager;
import com.Renrivo.android.slitte.utils.events.EventBus;

public class NFCRecognitionCheckService extends IntentService {

    /**
     * INTENT_EXTRA_NFC_DATA holds the original NFC intent as a Parcelable. The other two extras
     * are optional settings.
     */
    public static final String INTENT_EXTRA_NFC_DATA = "INTENT_EXTRA_NFC_DATA";
    public static final String INTENT_EXTRA_VIBRATE = "INTENT_EXTRA_VIBRATE";
    public static final String INTENT_EXTRA_INTERVAL = "INTENT_EXTRA_INTERVAL";

    public NFCRecognitionCheckService() {
        super(NFCRecognitionCheckService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent.hasExtra(INTENT_EXTRA_NFC_DATA)) {
            final Intent intentNFCData = intent.getParcelableExtra(INTENT_EXTRA_NFC_DATA);

            if (null != intentNFCData) {
                final boolean vibrate;

                // Absent extras fall back to vibrating and a 200 ms polling interval.
                if (intent.hasExtra(INTENT_EXTRA_VIBRATE)) {
                    vibrate = intent.getBooleanExtra(INTENT_EXTRA_VIBRATE, true);
                } else {
                    vibrate = true;
                }

                final int interval;

                if (intent.hasExtra(INTENT_EXTRA_INTERVAL)) {
                    interval = intent.getIntExtra(INTENT_EXTRA_INTERVAL, 200);
                } else {
                    interval = 200;
                }

                String rfid;

                // If reading the RFID fails, the method returns without posting any event.
                try {
                    rfid = NFCManager.getInstance().getRFID(intentNFCData, vibrate);
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }

                Tag tag = intentNFCData.getParcelableExtra(NfcAdapter.EXTRA_TAG);

                if (tag != null) {
                    NdefFormatable nfcFormatable = NdefFormatable.get(tag);

                    if (nfcFormatable != null) {
                        try {
                            nfcFormatable.connect();

                            EventBus.getInstance().post(new OnNFCCardRecognitionEvent(rfid, nfcFormatable.isConnected()));

                            // Blocks this worker thread until the tag disconnects, so later
                            // intents to this service wait in the queue. An interrupt is only
                            // printed, and polling goes on.
                            while (nfcFormatable.isConnected()) {
                                try {
                                    Thread.sleep(interval);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }

                            // The closing false event tells subscribers the card has been removed.
                            EventBus.getInstance().post(new OnNFCCardRecognitionEvent(rfid, false));

                        } catch (Exception e) {
                            e.printStackTrace();

                            EventBus.getInstance().post(new OnNFCCardRecognitionEvent(rfid, false));
                        }
                    } else {
                        // Fallback for tags that are not NdefFormatable. It uses the same connect,
                        // poll and post sequence with Ndef.
                        Ndef nfcNDEF = Ndef.get(tag);

                        if (nfcNDEF != null) {
                            try {
                                nfcNDEF.connect();

                                EventBus.getInstance().post(new OnNFCCardRecognitionEvent(rfid, nfcNDEF.isConnected()));

                                while (nfcNDEF.isConnected()) {
                                    try {
                                        Thread.sleep(interval);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                                EventBus.getInstance().post(new OnNFCCardRecognitionEvent(rfid, false));
                            } catch (Exception e) {
                                e.printStackTrace();

                                EventBus.getInstance().post(new OnNFCCardRecognitionEvent(rfid, false));
                            }
                        }
                    }
                }
            }
        }
    }
}
