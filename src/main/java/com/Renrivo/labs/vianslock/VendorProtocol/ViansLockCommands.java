/*
 * Builds the plaintext command strings for a lock protocol and returns the bytes that
 * ViansLockEncryption.installData produces from each one. Every public builder first checks the
 * key UID and password through isSuccessKeyUid, and returns null if the check fails, so callers
 * must treat null as a rejected request. Each message is a fixed concatenation of parts: a
 * one-character leading code, the 24-character UID, and the 6-character password (sometimes twice,
 * or followed by a new one). After those come a timestamp from one of two formatters and some
 * trailing codes or fields. The current password is always passed to installData as its second
 * argument.
 */
package com.renrivo.labs.vianslock.VendorProtocol;

import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceCommandBundle;
import com.renrivo.labs.deviceControlLibrary.Util.BaseUtil;
import com.renrivo.labs.deviceControlLibrary.Util.LogUtil;
import com.renrivo.labs.vianslock.VendorProtocol.Cryptography.ViansLockEncryption;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ViansLockCommands {

    private static final String TAG = ViansLockCommands.class.getSimpleName();
    /**
     * These are the exact lengths that isSuccessKeyUid demands of the key UID and password, and
     * the fixed-width message layouts below depend on them.
     */
    public static final int REQUIRED_KEY_LENGTH = 24;
    public static final int REQUIRED_PW_LENGTH = 6;
    /**
     * Replaces the passwords in log output so that they are not written out as given.
     */
    private static final String MASKED_SECRET = "******";
    public static int BlueDeviceTypeTK1 = 11, BlueDeviceTypeTK2 = 12;

    /**
     * Builds the open-door message from a code, the UID, the password, a yyMMddHHmm date, a
     * 6-character key index, another code and the phone name. With valid inputs it is 48
     * characters plus the phone name's length (1+24+6+10+6+1).
     */
    public static byte[] getLocalKeyOpenDoorData(String keyUid, String phoneName, String pwd, String keyIndex, DeviceCommandBundle deBundle) {
        if (!isSuccessKeyUid(keyUid, pwd)) {
            return null;
        }
        String date = getDateyyMMddHHmm();
        LogUtil.v(TAG, "getLocalKeyOpenDoorData, date: " + date);

        StringBuilder tempSendStr = new StringBuilder();
        tempSendStr.append("0").append(keyUid).append(pwd).append(date);
        // a key index of other than six characters is replaced by 000000
        tempSendStr.append(keyIndex == null || keyIndex.length() != 6 ? "000000" : keyIndex);
        tempSendStr.append("5");
        tempSendStr.append(phoneName);

        byte[] data = ViansLockEncryption.installData(tempSendStr.toString(), pwd);
        // This logs through deBundle, so deBundle must be non-null once validation passes. Every
        // occurrence of the password in the plaintext is masked before it is logged.
        deBundle.addToBackStackLog("lockCmd", BaseUtil.getFirstLogParam("uid", keyUid)
                + BaseUtil.getLogParam("phoneName", phoneName)
                + BaseUtil.getLogParam("pwd", MASKED_SECRET)
                + BaseUtil.getLogParam("keyIndex", keyIndex)
                + BaseUtil.getLogParam("date", date)
                + BaseUtil.getLogParam("tempSendData", tempSendStr.toString().replace(pwd, MASKED_SECRET))
                + BaseUtil.getLogParam("raw (hex)", BaseUtil.byteArrayToHex(data)));
        return data;
    }

    /**
     * The new password is used only when isAdmin is true and newPwd is exactly six characters.
     * Otherwise pierPwd is repeated, so isAdmin false gives UID, pierPwd, pierPwd. The date uses
     * the 8-digit MMddHHmm form, and "01" or "00" marks the admin flag before the phone name.
     */
    public static byte[] getPierUpdateSecretData(String keyUid, String pierPwd, String newPwd, boolean isAdmin, String phoneName) {
        if (!isSuccessKeyUid(keyUid, pierPwd)) {
            return null;
        }
        String date = getDateMMddHHmm();
        String finalAdminPwd;
        if (!isAdmin || newPwd == null || newPwd.equals("") || newPwd.length() != REQUIRED_PW_LENGTH) {
            finalAdminPwd = pierPwd;
        } else {
            finalAdminPwd = newPwd;
        }

        StringBuilder tempSendStr = new StringBuilder();
        tempSendStr.append("0").append(keyUid);
        tempSendStr.append(pierPwd).append(finalAdminPwd).append(date);
        tempSendStr.append(isAdmin ? "01" : "00");
        tempSendStr.append("8").append(phoneName);

        LogUtil.d(TAG, "" +
                "--------------getPierUpdateSecretData------------- " +
                "\n----parameter---- " +
                "\nkeyUid: " + keyUid +
                "\npierPwd: " + MASKED_SECRET +
                "\nnewPwd: " + (newPwd == null ? null : MASKED_SECRET) +
                "\nisAdmin: " + isAdmin +
                "\nphoneName: " + phoneName +
                "\ndate: " + date +
                "\n----> tempSendData: " + tempSendStr.toString().replace(pierPwd, MASKED_SECRET)
                        .replace(finalAdminPwd, MASKED_SECRET) +
                "\n------------------------");
        // Encrypted with the current pier password even when a new admin password is embedded.
        byte[] data = ViansLockEncryption.installData(tempSendStr.toString(), pierPwd);
        return data;
    }

    /**
     * Returns null unless newPwd is exactly six characters. The plaintext is a code, the UID, the
     * old password, the new password, an MMddHHmm date and a fixed three-character suffix, and it
     * is keyed with the old password.
     */
    public static byte[] getUpdateSecretDataFromKeyUid(String keyUid, String pwd, String newPwd) {
        if (!isSuccessKeyUid(keyUid, pwd)) {
            return null;
        }
        String date = getDateMMddHHmm();
        if (newPwd.length() != REQUIRED_PW_LENGTH) {
            return null;
        }
        StringBuilder tempSendStr = new StringBuilder();
        tempSendStr.append("0").append(keyUid);
        tempSendStr.append(pwd).append(newPwd).append(date).append("011");
        return ViansLockEncryption.installData(tempSendStr.toString(), pwd);
    }

    /**
     * This message has no timestamp: the password appears twice, followed by fixed literals, so
     * the same UID and password always give the same plaintext.
     */
    public static byte[] getResetSecretData(String keyUid, String pwd) {
        if (!isSuccessKeyUid(keyUid, pwd)) {
            return null;
        }
        StringBuilder tempSendStr = new StringBuilder();
        tempSendStr.append("8").append(keyUid);
        tempSendStr.append(pwd).append(pwd).append("123456789").append("1").append("9");
        byte[] data = ViansLockEncryption.installData(tempSendStr.toString(), pwd);
        return data;
    }

    /**
     * getStartPairCardData, getCardPairListData and getRemoveAllCardData share one layout: a
     * leading code, the UID, the password twice, a yyMMddHHmm date and one trailing code. Only the
     * leading and trailing codes differ between them.
     */
    public static byte[] getStartPairCardData(String keyUid, String pwd) {
        if (!isSuccessKeyUid(keyUid, pwd)) {
            return null;
        }
        String date = getDateyyMMddHHmm();
        StringBuilder tempSendStr = new StringBuilder();
        tempSendStr.append("5").append(keyUid).append(pwd).append(pwd).append(date).append("1");
        byte[] data = ViansLockEncryption.installData(tempSendStr.toString(), pwd);
        return data;
    }

    public static byte[] getCardPairListData(String keyUid, String pwd) {
        if (!isSuccessKeyUid(keyUid, pwd)) {
            return null;
        }
        String date = getDateyyMMddHHmm();
        StringBuilder tempSendStr = new StringBuilder();
        tempSendStr.append("6").append(keyUid).append(pwd).append(pwd).append(date).append("7");
        byte[] data = ViansLockEncryption.installData(tempSendStr.toString(), pwd);
        return data;
    }

    /**
     * Returns null for a null targetIndex. The index's decimal text goes through
     * completeAsciiTextPrefix with width 6 and sits between the date and the trailing code, and
     * the password is appended only once.
     */
    public static byte[] getRemoveCardData(String keyUid, String pwd, Integer targetIndex) {
        if (!isSuccessKeyUid(keyUid, pwd)) {
            return null;
        }
        if (targetIndex == null) {
            return null;
        }
        String date = getDateyyMMddHHmm();
        StringBuilder tempSendStr = new StringBuilder();
        tempSendStr.append("6").append(keyUid).append(pwd).append(date);
        tempSendStr.append(ViansLockEncryption.completeAsciiTextPrefix(targetIndex.toString(), 6)).append("8");
        byte[] data = ViansLockEncryption.installData(tempSendStr.toString(), pwd);
        return data;
    }

    public static byte[] getRemoveAllCardData(String keyUid, String pwd) {
        if (!isSuccessKeyUid(keyUid, pwd)) {
            return null;
        }
        String date = getDateyyMMddHHmm();
        StringBuilder tempSendStr = new StringBuilder();
        tempSendStr.append("6").append(keyUid).append(pwd).append(pwd).append(date).append("9");
        byte[] data = ViansLockEncryption.installData(tempSendStr.toString(), pwd);
        return data;
    }

    /**
     * Same shape as getRemoveCardData, except that the card id string is passed to
     * completeAsciiTextPrefix with width 6 instead of an index.
     */
    public static byte[] getCloseCardData(String keyUid, String pwd, String cardId) {
        if (!isSuccessKeyUid(keyUid, pwd)) {
            return null;
        }
        String date = getDateyyMMddHHmm();
        StringBuilder tempSendStr = new StringBuilder();
        tempSendStr.append("7").append(keyUid).append(pwd).append(date);
        tempSendStr.append(ViansLockEncryption.completeAsciiTextPrefix(cardId, 6)).append("0");
        byte[] data = ViansLockEncryption.installData(tempSendStr.toString(), pwd);
        return data;
    }

    public static byte[] getUpdateCardName(String keyUid, String pwd, int cardIndex, String newCardName) {
        if (!isSuccessKeyUid(keyUid, pwd)) {
            return null;
        }
        String date = getDateyyMMddHHmm();

        // Left-pads the hex text with zeros to at least four characters, so a two-character hex
        // string gets two leading zeros. Strings of four or more characters are kept unchanged.
        String cardIndexHexString = ViansLockEncryption.toHexString(cardIndex);
        int curLen = cardIndexHexString.length();
        if (curLen < 4) {
            for (int i = 0; i < 4 - curLen; i++) {
                cardIndexHexString = "0" + cardIndexHexString;
            }
        }
        StringBuilder tempSendStr = new StringBuilder();
        tempSendStr.append("1").append(keyUid).append(pwd)
                .append(pwd).append(date).append("100").append(cardIndexHexString)
                .append(ViansLockEncryption.handleUnicodeText(newCardName, 10, "defName###"));
        byte[] data = ViansLockEncryption.installData(tempSendStr.toString(), pwd);
        return data;
    }

    /**
     * Like getResetSecretData, this message has no timestamp. It differs from that message only in
     * its leading and final codes.
     */
    public static byte[] getOpenLog(String keyUid, String pwd) {
        if (!isSuccessKeyUid(keyUid, pwd)) {
            return null;
        }
        StringBuilder tempSendStr = new StringBuilder();
        tempSendStr.append("0").append(keyUid)
                .append(pwd).append(pwd).append("123456789").append("1").append("3");

        byte[] data = ViansLockEncryption.installData(tempSendStr.toString(), pwd);
        return data;
    }

    /**
     * Acts as the gate for every builder: both values must be non-null and exactly 24 and 6
     * characters long. A 23-character UID or a 5-character password gives false, and the contents
     * themselves are not checked.
     */
    private static boolean isSuccessKeyUid(String keyUid, String pwd) {
        return (keyUid != null && keyUid.length() == REQUIRED_KEY_LENGTH
                && pwd != null && pwd.length() == REQUIRED_PW_LENGTH);
    }

    private static String getDateMMddHHmm() {
        // Gives eight digits (month, day, hour, minute) in the default time zone. A fresh
        // SimpleDateFormat is created per call because instances of that class are not thread-safe
        // to share.
        SimpleDateFormat format = new SimpleDateFormat("MMddHHmm");
        String currentDate = format.format(new Date(System.currentTimeMillis()));
        return currentDate;
    }

    private static String getDateyyMMddHHmm() {
        // Gives ten digits: the MMddHHmm form with a two-digit year in front.
        SimpleDateFormat format = new SimpleDateFormat("yyMMddHHmm");
        String currentDate = format.format(new Date(System.currentTimeMillis()));
        return currentDate;
    }
}
