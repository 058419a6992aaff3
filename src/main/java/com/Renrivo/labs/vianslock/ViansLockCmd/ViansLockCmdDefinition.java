/*
 * Builds the raw byte array for each lock operation by passing the key, the password and any extra
 * inputs to ViansLockCommands. It then logs the result as hex and as a string, with the key and
 * passwords printed as *** rather than their values. The lock and pairing commands also pass a
 * fixed phone name, and the lock command adds the first six characters of the key as its index.
 * Card index and name inputs are checked first and rejected with INVALID_PARAMETER.
 * ViansLockBleWriteCommand reports a null result as unsupported.
 */
package com.renrivo.labs.vianslock.ViansLockCmd;

import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceCommandBundle;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.Exception.DeviceException;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.ProgressErrorType;
import com.renrivo.labs.deviceControlLibrary.Util.BaseUtil;
import com.renrivo.labs.deviceControlLibrary.Util.LogUtil;
import com.renrivo.labs.vianslock.VendorProtocol.ViansLockCommands;

public class ViansLockCmdDefinition {
    private static final String TAG = ViansLockCmdDefinition.class.getSimpleName();

    /**
     * Fixed value that getPhoneName returns for both the lock and the pairing command; nothing
     * here derives it from the device.
     */
    private static final String DEFAULT_PHONE_NAME = "AF#SFK=S=K###A33";

    /** returns the key index, the first six characters of the key */
    private static String getKeyIndex(String key) {
        // Requires a non-null key of at least six characters; a shorter key throws
        // StringIndexOutOfBoundsException. For example, key "ABCDEFGH" gives "ABCDEF".
        String keyIndex = key.substring(0, 6);
        return keyIndex;
    }

    /** returns the command that opens the door */
    public static byte[] getLockCommand(String key, String password, DeviceCommandBundle bundle) {
        String phoneName = getPhoneName();
        // The full key and the six-character index are both passed, along with the bundle from the
        // write command.
        byte[] data = ViansLockCommands.getLocalKeyOpenDoorData(key, phoneName, password, getKeyIndex(key), bundle);

        // Logs only non-null results; a null is still returned, and the caller turns it into
        // ACTION_NOT_SUPPORTED.
        if (data != null) {
            LogUtil.d(TAG, "getLockCommand (bytes): " + BaseUtil.byteArrayToHex(data));
        }

        return data;
    }

    /**
     * Thin wrapper around getPairingCommand. Its key comes from getNewKeyValue in the write
     * command, not from the current key.
     */
    public static byte[] getRequestKeyCommand(String key, String oldPassword, String newPassword) {
        byte[] data = getPairingCommand(key, oldPassword, newPassword);

        return data;
    }

    private static byte[] getPairingCommand(String key, String oldPassword, String newPassword) {
        String phoneName = getPhoneName();
        // Always passed as true; the flag is also printed in the log below.
        boolean isAdmin = true;
        byte[] data = ViansLockCommands.getPierUpdateSecretData(key, oldPassword, newPassword, isAdmin, phoneName);

        // The guard around new String avoids a NullPointerException when no bytes came back, while
        // the hex conversion receives data as is.
        LogUtil.d(TAG, "--------------getPairingCommand------------- "
                + " \n----parameter---- " + "\nkey: ***" + "\npassword: ***" + "\nnewPassword: ***"
                + "\nphoneName: " + phoneName + "\nisAdmin: " + isAdmin + "\n----> write command: " + "\n(hex): "
                + BaseUtil.byteArrayToHex(data) + "\n(string): " + (data != null ? new String(data) : "")
                + "\n------------------------");

        return data;
    }

    public static byte[] getUpdatePasswordCommand(String key, String oldPassword, String newPassword) {
        // Unlike the pairing command, no phone name or admin flag is passed, only the key with the
        // old and new password.
        byte[] data = ViansLockCommands.getUpdateSecretDataFromKeyUid(key, oldPassword, newPassword);

        LogUtil.d(TAG, "--------------getUpdatePasswordCommand------------- "
                + " \n----parameter---- " + "\nkey: ***" + "\npassword: ***" + "\nnewPassword: ***"
                + "\n----> write command: " + "\n(hex): "
                + BaseUtil.byteArrayToHex(data) + "\n(string): " + (data != null ? new String(data) : "")
                + "\n------------------------");

        return data;
    }

    public static byte[] getResetLockCommand(String key, String oldPassword) {
        byte[] data = ViansLockCommands.getResetSecretData(key, oldPassword);

        LogUtil.d(TAG, "--------------getResetLockCommand------------- "
                + " \n----parameter---- " + "\nkey: ***" + "\npassword: ***" + "\n----> write command: " + "\n(hex): "
                + BaseUtil.byteArrayToHex(data) + "\n(string): " + (data != null ? new String(data) : "")
                + "\n------------------------");

        return data;
    }

    public static byte[] getStartCardPairingCommand(String key, String oldPassword) {
        byte[] data = ViansLockCommands.getStartPairCardData(key, oldPassword);

        LogUtil.d(TAG, "--------------getStartCardPairingCommand------------- "
                + " \n----parameter---- " + "\nkey: ***" + "\npassword: ***" + "\n----> write command: " + "\n(hex): "
                + BaseUtil.byteArrayToHex(data) + "\n(string): " + (data != null ? new String(data) : "")
                + "\n------------------------");

        return data;
    }

    public static byte[] getPairedCardListCommand(String key, String oldPassword) {
        byte[] data = ViansLockCommands.getCardPairListData(key, oldPassword);

        LogUtil.d(TAG, "--------------getPairedCardListCommand------------- "
                + " \n----parameter---- " + "\nkey: ***" + "\npassword: ***" + "\n----> write command: " + "\n(hex): "
                + BaseUtil.byteArrayToHex(data) + "\n(string): " + (data != null ? new String(data) : "")
                + "\n------------------------");

        return data;
    }

    public static byte[] getUpdateCardNameCommand(String key, String oldPassword, Integer cardIndex,
                                                  String name) throws DeviceException {
        // cardIndex is checked for null before the unboxing comparison, so a null index throws
        // INVALID_PARAMETER rather than a NullPointerException. The name must be 1 to 10
        // characters: "Garage" (6) passes, while "" or an 11-character name throws. A null name
        // with a valid index fails at name.length() instead.
        if (cardIndex == null || cardIndex < 0 || name.length() > 10 || name.length() <= 0) {
            throw new DeviceException(ProgressErrorType.INVALID_PARAMETER, "getUpdateCardNameCommand, invalid parameter, cardIndex: " + cardIndex
                    + ", name: " + name);
        }

        byte[] data = ViansLockCommands.getUpdateCardName(key, oldPassword, cardIndex, name);

        LogUtil.d(TAG, "--------------getUpdateCardNameCommand------------- "
                + " \n----parameter---- " + "\nkey: ***" + "\npassword: ***" + "\ncardIndex: " + cardIndex + "\nname: "+ name + "\n----> write command: " + "\n(hex): "
                + BaseUtil.byteArrayToHex(data) + "\n(string): " + (data != null ? new String(data) : "")
                + "\n------------------------");

        return data;
    }

    public static byte[] getRemoveSingleCardCommand(String key, String oldPassword, Integer cardIndex) throws DeviceException {
        // Same null-then-negative order as above; index 0 is accepted, and no upper bound is
        // checked here.
        if (cardIndex == null || cardIndex < 0) {
            throw new DeviceException(ProgressErrorType.INVALID_PARAMETER, "getRemoveSingleCardCommand, invalid card-index: " + cardIndex);
        }

        byte[] data = ViansLockCommands.getRemoveCardData(key, oldPassword, cardIndex);

        LogUtil.d(TAG, "--------------getRemoveSingleCardCommand------------- "
                + " \n----parameter---- " + "\nkey: ***" + "\npassword: ***" + "\ncardIndex: " + cardIndex + "\n----> write command: " + "\n(hex): "
                + BaseUtil.byteArrayToHex(data) + "\n(string): " + (data != null ? new String(data) : "")
                + "\n------------------------");

        return data;
    }

    public static byte[] getRemoveAllCardsCommand(String key, String oldPassword) {
        byte[] data = ViansLockCommands.getRemoveAllCardData(key, oldPassword);

        LogUtil.d(TAG, "--------------getRemoveAllCardsCommand------------- "
                + " \n----parameter---- " + "\nkey: ***" + "\npassword: ***" + "\n----> write command: " + "\n(hex): "
                + BaseUtil.byteArrayToHex(data) + "\n(string): " + (data != null ? new String(data) : "")
                + "\n------------------------");

        return data;
    }

    public static byte[] getRequestOpenLockHistoryCommand(String key, String oldPassword) {
        byte[] data = ViansLockCommands.getOpenLog(key, oldPassword);

        LogUtil.d(TAG, "--------------getRequestOpenLockHistoryCommand------------- "
                + " \n----parameter---- " + "\nkey: ***" + "\npassword: ***" + "\n----> write command: " + "\n(hex): "
                + BaseUtil.byteArrayToHex(data) + "\n(string): " + (data != null ? new String(data) : "")
                + "\n------------------------");

        return data;
    }

    /**
     * Always returns DEFAULT_PHONE_NAME. It is the single point that feeds both getLockCommand and
     * getPairingCommand.
     */
    private static String getPhoneName() {
        return DEFAULT_PHONE_NAME;
    }
}
