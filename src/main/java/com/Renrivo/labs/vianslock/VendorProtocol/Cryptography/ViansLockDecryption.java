package com.renrivo.labs.vianslock.VendorProtocol.Cryptography;

import com.renrivo.labs.vianslock.VendorProtocol.Models.NELKeyBean;
import com.renrivo.labs.vianslock.VendorProtocol.Models.NELReceiveBean;

/**
 * Reads the lock's text answers (ViansLockDataParser).
 * Error answer: "ERR" followed by the vendor error code (5001 invalid password, 5002 invalid key,
 * 6002 pairing button not pressed).
 * Open/pair answer after the success flag (PSUCC/MSUCC/USUCC): chip id (8), battery voltage in 1/100 V (3),
 * authorization count (4) and, for pairing, the 24 character key.
 */
public class ViansLockDecryption {

    private static final int CHIP_ID_LENGTH = 8;
    private static final int BAT_V_LENGTH = 3;
    private static final int AUTH_TIMES_LENGTH = 4;
    private static final int KEY_LENGTH = 24;
    private static final int MIN_BAT_V = 240;
    private static final int MAX_BAT_V = 300;

    public static NELReceiveBean getErrorCodeByResultStr(String result) {
        // A null answer, or one without "ERR", gives null.
        int pos = result != null ? result.indexOf("ERR") : -1;
        if (pos < 0) {
            return null;
        }
        // Keeps the digits right after "ERR": "ERR5001 x" gives 5001, and no digits give code 0.
        String code = result.substring(pos + 3).replaceAll("[^0-9].*$", "");
        NELReceiveBean receiveBean = new NELReceiveBean();
        receiveBean.setErrorCode(code.isEmpty() ? 0 : Integer.parseInt(code));
        receiveBean.setErrorMessage(result.substring(pos));
        return receiveBean;
    }

    public static NELKeyBean resolveOpenDoorOrPierData(String result, boolean isPier, String phoneName) {
        // Matches the first "SUCC", so any of the success flags works; the answer must not be null
        // here.
        int pos = result.indexOf("SUCC");
        if (pos < 0) {
            return null;
        }
        String fields = result.substring(pos + 4);
        // 15 characters for an open answer, 39 when pairing; shorter answers give null and extra
        // characters are ignored.
        int keyEnd = CHIP_ID_LENGTH + BAT_V_LENGTH + AUTH_TIMES_LENGTH + (isPier ? KEY_LENGTH : 0);
        if (fields.length() < keyEnd) {
            return null;
        }
        try {
            String chipId = fields.substring(0, CHIP_ID_LENGTH);
            String batV = fields.substring(CHIP_ID_LENGTH, CHIP_ID_LENGTH + BAT_V_LENGTH);
            int authTimes = Integer.parseInt(fields.substring(CHIP_ID_LENGTH + BAT_V_LENGTH, CHIP_ID_LENGTH + BAT_V_LENGTH + AUTH_TIMES_LENGTH));
            String key = isPier ? fields.substring(keyEnd - KEY_LENGTH, keyEnd) : null;
            return new NELKeyBean(chipId, key, batV, authTimes);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static Integer parseBatValToPercentage(String keyBatV) {
        try {
            int batV = Integer.parseInt(keyBatV);
            // "270" gives (270 - 240) * 100 / 60 = 50; results are clamped to 0..100, and null or
            // non-numeric text gives null.
            int percentage = (batV - MIN_BAT_V) * 100 / (MAX_BAT_V - MIN_BAT_V);
            return Math.max(0, Math.min(100, percentage));
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
