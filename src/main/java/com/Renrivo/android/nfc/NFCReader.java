/*
 * Turns an NFC discovery intent into the tag ID as an uppercase hex string. getDataFromIntent
 * accepts only the tech, tag and NDEF discovered actions and reads the ID extra. It reorders
 * 8-byte IDs that end in 0xE0 and passes the bytes to getHexString for formatting.
 */
package com.Renrivo.android.nfc;

import android.content.Intent;
import android.nfc.NfcAdapter;

import com.renrivo.utilities.logger.Log;

public class NFCReader {
    private static final byte[] HEX_CHAR_TABLE = { (byte) '0', (byte) '1', (byte) '2', (byte) '3', (byte) '4', (byte) '5',
            (byte) '6', (byte) '7', (byte) '8', (byte) '9', (byte) 'A', (byte) 'B', (byte) 'C', (byte) 'D',
            (byte) 'E', (byte) 'F' };
    private static final String TAG = NFCReader.class.getName();

    /**
     * Each byte becomes two table characters, high nibble first, so 0x3C gives "3C". If raw holds
     * fewer than nrOfBytes bytes, the unused tail of the output array stays zero.
     */
    private static String getHexString(byte[] raw, int nrOfBytes) {
        byte[] hex = new byte[2 * nrOfBytes];
        int index = 0;
        int bytesRead = 0;

        for (byte b : raw) {
            if (bytesRead >= nrOfBytes) break;
            bytesRead++;
            // The mask makes the byte unsigned. (byte) 0xE0 is -32, and masking gives 224, so 224
            // >>> 4 = 14 picks 'E' instead of a negative index.
            int v = b & 0xFF;
            hex[index++] = HEX_CHAR_TABLE[v >>> 4];
            hex[index++] = HEX_CHAR_TABLE[v & 0xF];
        }

        return new String(hex);
    }


    public String getDataFromIntent(Intent intent) {
        Log.v(TAG, "getDataFromIntent");
        // Any other action returns null, and so does an intent without an ID extra.
        if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(intent.getAction())
                || NfcAdapter.ACTION_TAG_DISCOVERED.equals(intent.getAction())
                || NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction())) {
            String result = null;
            byte[] chipnumber = intent.getByteArrayExtra(NfcAdapter.EXTRA_ID);
            if (chipnumber != null) {
                // Example: ID 01 02 03 04 05 06 07 E0 becomes 07 06 05 04 03 02 01, which formats
                // as "07060504030201".
                if (chipnumber.length == 8) {
                    // 8-byte ID ending in 0xE0: reverse the order and drop the 0xE0 byte
                    if (chipnumber[7] == (byte) 0xE0) {
                        byte[] temp = new byte[7];
                        temp[0] = chipnumber[6];
                        temp[1] = chipnumber[5];
                        temp[2] = chipnumber[4];
                        // byte 3 stays in place
                        temp[3] = chipnumber[3];
                        temp[4] = chipnumber[2];
                        temp[5] = chipnumber[1];
                        temp[6] = chipnumber[0];
                        chipnumber = temp;
                    }
                }
                // IDs of any other length, or 8-byte IDs not ending in 0xE0, are formatted in the
                // order received.
                result = getHexString(chipnumber, chipnumber.length);
            }

            return result;
        }
        return null;
    }

}
