/*
 * Packs a location ID, a person ID and a timestamp into a QR code string and unpacks it again.
 * encodeForAccount joins the three public fields with '|', appends the hex CRC32 of that text's
 * UTF-16LE bytes, XORs the bytes through cryptB with PWD and Base64-encodes the result.
 * decodeForAccount reverses each step, checks the checksum, fills the same public fields and
 * reports the outcome as a DESERILAZIONSTATE.
 */
package com.Renrivo.android.helpers;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.zip.CRC32;

public class QRCodeValueGenerator {

    /**
     * Outcome of decodeForAccount: CHECKSUMFAILED when the stored CRC32 differs from the
     * recomputed one, DATAFAILED for Base64, hex or number parse errors.
     */
    public enum DESERILAZIONSTATE {
        OK, FAILED, CHECKSUMFAILED, DATAFAILED
    }

    private static final String PWD = "QR_CODE_CRYPT_KEY_PLACEHOLDER";

    /**
     * UTF-16LE gives two bytes per character, so the checksum and the XOR both run over these
     * bytes rather than over characters.
     */
    private static final Charset UNICODE_CHARSET = Charset.forName("UTF-16LE");

    private static final int CHECKSUM_LENGTH = 8;

    public int LocationID = 0;
    public String PersonID = null;
    public long Timestamp = 0;
    public int Tan = 0;

    public DESERILAZIONSTATE decodeForAccount(String _QRCodeData) {
        if (_QRCodeData == null) {
            return DESERILAZIONSTATE.OK;
        }

        byte[] data;
        try {
            data = Base64.decode(_QRCodeData, Base64.DEFAULT);
        }
        catch (Exception e) {
            e.printStackTrace();
            return DESERILAZIONSTATE.DATAFAILED;
        }

        byte[] bCryptValue = cryptB(data, PWD);

        String value = null;

        try {
            value = new String(bCryptValue, "UTF-16LE");
        }
        catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        if (value == null) {
            return DESERILAZIONSTATE.DATAFAILED;
        }

        // Everything after the last '|' is the checksum hex that encodeForAccount appended; for
        // "5|abc|100|1a2b3c4d" this yields "1a2b3c4d", which Long.decode reads as hex because of
        // the '#' prefix.
        int iIndex = value.lastIndexOf("|");
        iIndex++;
        String sTempSum = value.substring(iIndex);
        long checksum;

        try {
            checksum = Long.decode("#" + sTempSum);
        }
        catch (Exception e) {
            e.printStackTrace();
            return DESERILAZIONSTATE.DATAFAILED;
        }

        // Cuts off the separator and checksum, so the CRC is recomputed over exactly the
        // "5|abc|100" text that encodeForAccount hashed.
        value = value.substring(0, iIndex - 1);

        CRC32 calculatedChecksumCRC32 = new CRC32();
        calculatedChecksumCRC32.update(value.getBytes(UNICODE_CHARSET));

        if (checksum != calculatedChecksumCRC32.getValue()) {
            return DESERILAZIONSTATE.CHECKSUMFAILED;
        }

        String[] values = value.split("\\|");

        try {
            this.LocationID = Integer.valueOf(values[0]);
        }
        catch (Exception e) {
            e.printStackTrace();
            return DESERILAZIONSTATE.DATAFAILED;
        }
        this.PersonID = values[1];
        // The third part is either a numeric timestamp or 'T' followed by digits; the second form
        // fills Tan and leaves Timestamp unchanged, and encodeForAccount never writes it.
        try {
            this.Timestamp = Long.valueOf(values[2]);
        }
        catch (Exception e) {
            if (values[2] != null && values[2].startsWith("T")) {
                String tan = values[2].substring(1);
                try {
                    this.Tan = Integer.valueOf(tan);
                }
                catch (Exception ex) {
                    return DESERILAZIONSTATE.DATAFAILED;
                }
            } else {
                e.printStackTrace();
                return DESERILAZIONSTATE.DATAFAILED;
            }
        }

        return DESERILAZIONSTATE.OK;
    }

    public String encodeForAccount() {
        StringBuilder sb = new StringBuilder();
        sb.append(this.LocationID);
        sb.append("|");
        sb.append(this.PersonID);
        sb.append("|");
        sb.append(this.Timestamp);

        String value = sb.toString();

        CRC32 checksumCRC32 = new CRC32();
        checksumCRC32.update(value.getBytes(UNICODE_CHARSET));
        long checksum = checksumCRC32.getValue();

        sb.append("|");
        // toHexString writes no leading zeros, and Long.decode in decodeForAccount reads such
        // shorter hex just the same.
        sb.append(Long.toHexString(checksum));

        return Base64.encodeToString(cryptB(sb.toString().getBytes(UNICODE_CHARSET), PWD), Base64.DEFAULT);
    }

    /**
     * XORs byte i with the low 8 bits of password character i modulo the password length, so a
     * second pass with the same password restores the input; encode and decode both rely on this.
     */
    public static byte[] cryptB(byte[] Bytes, String cryptPwd) {
        int length = Bytes.length;
        int cryptPwdLength = cryptPwd.length();

        byte[] retValue = new byte[length];
        for (int i = 0; i < length; i++) {
            retValue[i] = (byte)(Bytes[i] ^ cryptPwd.charAt(i % cryptPwdLength));
        }
        return retValue;
    }
}
