/*
 * Reads a tag identifier from an NFC intent through NFCReader, as a lazily created singleton, and
 * can vibrate the device as feedback when an identifier is read.
 */
package com.Renrivo.android.slitte.manager;

import android.content.Context;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Vibrator;

import com.Renrivo.android.nfc.NFCReader;
import com.Renrivo.android.sdk.account.models.AccountData;
import com.Renrivo.android.slitte.SlitteApp;

public class NFCManager
{

    //region :Members

    private static NFCManager INSTANCE;

    private AccountData m_accountData;

    private boolean m_isScanForCheck;

    //endregion

    //region :Construction

    private NFCManager()
    {

    }

    public static NFCManager getInstance()
    {
        if (INSTANCE == null)
        {
            INSTANCE = new NFCManager();
        }
        return INSTANCE;
    }

    //endregion

    //region :Public Methods

    public String getRFID(Intent intent, boolean setVibration)
    {
        // Gives null for a null intent, for any action other than the three NFC discovery actions,
        // or when the reader returns nothing.
        String rfid = null;
        if (intent != null)
        {
            String action = intent.getAction();
            if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)
                    || NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)
                    || NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action))
            {
                NFCReader reader = new NFCReader();
                rfid = reader.getDataFromIntent(intent);
                // Vibration happens only when an identifier was actually read.
                if (rfid != null && setVibration)
                {
                    vibrate();
                }
            }
        }
        return rfid;
    }

    //endregion

    //region :Private Methods

    private void vibrate()
    {
        Vibrator vibrator =
                (Vibrator) SlitteApp.Companion.getAppContext().getSystemService(Context.VIBRATOR_SERVICE);
        // Waits 0 ms, vibrates 150 ms, pauses 100 ms, vibrates 150 ms and pauses 100 ms; a repeat
        // index of -1 plays the pattern once.
        vibrator.vibrate(new long[]{0, 150, 100, 150, 100}, -1);
    }

    //endregion

}
