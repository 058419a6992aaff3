/*
 * Static helpers for the module: the device's service UUID, AES-CBC encryption for the auth
 * message, and checks over a command's actions. generateAuthMessage joins time and session id,
 * encrypts them with the auth key and IV, then joins session id, Base64 IV and Base64 ciphertext
 * with '|'. getAuthKey and the WLAN helpers scan a command's actions by type: 300 holds the auth
 * key, and 301 and 302 must appear together. The order of 301 and 302 decides which one waits for
 * the device's notification.
 */
package com.renrivo.labs.iweechlibrary;

import android.os.ParcelUuid;
import android.util.Base64;

import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceAction;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceCommand;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.Exception.DeviceException;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.ProgressErrorType;
import com.renrivo.labs.deviceControlLibrary.Util.BaseUtil;
import com.renrivo.labs.iweechlibrary.IWeechCmd.IWeechCmdConfig;

import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class IWeechUtil
{
    private static final String TAG = BaseUtil.createTag(IWeechUtil.class);

    /***
     * Ble Auth difinitions
     */
    public static final ParcelUuid serviceUuidDevice = ParcelUuid.fromString("89e0ffda-5a56-47f4-b475-dff3423fac08");
    /**
     * Filled from IWeechCmdConfig when this class is first initialised.
     */
    public static final List<ParcelUuid> interestingCharacteristicsToRead = IWeechCmdConfig.getInterestedNotifyCharacteristicUuids();
    /**
     * The module compares this with String.length(), so the limit counts characters.
     */
    public static final int AUTH_KEY_SIZE = 16;

    /**
     * Ble Crypt definitions
     */
    private static final String cryptAlgorithm = "AES";
    /**
     * PKCS5 padding lets plaintext of any length be encrypted. AES still needs a 16, 24 or 32 byte
     * key, and CBC needs a 16-byte IV.
     */
    private static final String encryptInstance = "AES/CBC/PKCS5Padding";
    private static final int AES_BLOCK_SIZE = 16;


    static void registerGsonTypeAdapters()
    {
        BaseUtil.rebuildPrettyGson();
    }


    //----------------------------- BLE Crypto ----------------------------------------------


    public static byte[] encrypt(byte[] sharedKey, byte[] iv, byte[] dataBytesToEncrypt) throws DeviceException
    {
        // Any failure, such as a wrong key or IV length, is rethrown as ENCRYPT_ERROR with the key
        // length and the plaintext in hex.
        try
        {
            byte[] encryptedBytes = null;

            // Decrypted data is encrypted with AES
            final SecretKeySpec aesKey = new SecretKeySpec(sharedKey, cryptAlgorithm);
            IvParameterSpec ivParams = new IvParameterSpec(iv);

            final Cipher cipher = Cipher.getInstance(encryptInstance);
            cipher.init(Cipher.ENCRYPT_MODE, aesKey, ivParams);
            encryptedBytes = cipher.doFinal(dataBytesToEncrypt);

            return encryptedBytes;
        } catch (Exception exErr)
        {
            // Return an error
            throw new DeviceException(ProgressErrorType.ENCRYPT_ERROR, "encrypt error, key-length: " + sharedKey.length + ", data (hex): " + BaseUtil.byteArrayToHex(dataBytesToEncrypt), exErr);
        }
    }

    public static String generateAuthMessage(String sessionId, String iv, long timeUtcInSeconds, String authKey) throws DeviceException
    {
        // The plaintext is the time, then '|', then the session id; time 1000 with session s1
        // gives "1000|s1". The key, IV and data bytes come from getBytes() with the platform
        // default charset.
        String dataToEncrypt = timeUtcInSeconds + "|" + sessionId;
        byte[] encryptData = encrypt(authKey.getBytes(), iv.getBytes(), dataToEncrypt.getBytes());

        // Base64.DEFAULT ends its output with a line break, so both encoded parts of the message
        // carry one.
        String b64IV = Base64.encodeToString(iv.getBytes(), Base64.DEFAULT);
        String b64Data = Base64.encodeToString(encryptData, Base64.DEFAULT);
        return sessionId + "|" + b64IV + "|" + b64Data;
    }

    /**
     * returns auth-key string or null, if it was not set
     *
     * @return
     */
    public static String getAuthKey(DeviceCommand currentCmd)
    {
        // The first type-300 action wins, and its string value is returned as it is, without
        // checks.
        for (DeviceAction action : currentCmd.getActions())
        {
            if (action.getType().intValue() == 300)
                return action.getStringValue();
        }
        return null;
    }


    /**
     * check if a command is valid to set an WLAN-Config (SSID and PSK must be set in one command!).
     *
     * @param setSettingsCmd
     * @return
     */
    public static boolean isValidSetWlanSettingsCommand(DeviceCommand setSettingsCmd)
    {
        DeviceAction[] actions = setSettingsCmd.getActions();
        boolean containsSsid = false;
        boolean containsPsk = false;
        for (DeviceAction action : actions)
        {
            // Actions with no type or an empty string value are skipped, so an empty SSID or PSK
            // does not count toward the pair.
            if (action.getType() == null || action.getStringValue() == null || action.getStringValue().length() == 0)
                continue;

            if (action.getType().intValue() == 301)
                containsSsid = true;
            else if (action.getType().intValue() == 302)
                containsPsk = true;
        }
        return containsSsid && containsPsk;
    }

    /**
     * returns true if actionType is not executed before the other WLAN settings action type
     *
     * @param setSettingCmd
     * @param actionType
     * @return
     */
    public static boolean getIsLastOfWlanCmdSettingsActions(DeviceCommand setSettingCmd, int actionType)
    {
        // Any type other than 301 is compared against 301.
        int otherWlanSettingsActionType = actionType == 301 ? 302 : 301;
        return !getAction1ExecutedBeforeAction2(setSettingCmd, actionType, otherWlanSettingsActionType);
    }

    public static boolean getAction1ExecutedBeforeAction2(DeviceCommand setSettingCmd, int actionType1, int actionType2)
    {
        int ssidIndex = setSettingCmd.getActionIndex(actionType1);
        int pskIndex = setSettingCmd.getActionIndex(actionType2);

        // Equal indexes count as executed before, so the given action is then not treated as the
        // last one.
        return ssidIndex <= pskIndex;
    }
}
