/*
 * Provides the scooter's BLE service and characteristic UUIDs and AES helpers for command
 * payloads, plus one-time registration of Gson serializers for the scooter enums. Encrypt and
 * decrypt use the same ECB no-padding cipher, so callers supply key bytes and block-aligned data.
 * Any cipher failure is converted to a DeviceException carrying the matching progress error type.
 */
package com.renrivo.labs.zimoscooterlibrary;

import android.os.ParcelUuid;

import com.renrivo.labs.deviceControlLibrary.DeviceCmd.Exception.DeviceException;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.ProgressErrorType;
import com.renrivo.labs.deviceControlLibrary.Util.BaseUtil;
import com.renrivo.labs.zimoscooterlibrary.Data.Enum.EcuStatus;
import com.renrivo.labs.zimoscooterlibrary.ScooterCmd.Enum.AlarmMode;
import com.renrivo.labs.zimoscooterlibrary.ScooterCmd.Enum.DriveMode;
import com.renrivo.labs.zimoscooterlibrary.ScooterCmd.Enum.LightMode;
import com.renrivo.labs.zimoscooterlibrary.ScooterState.Enum.BatteryTempState;
import com.renrivo.labs.zimoscooterlibrary.ScooterState.Enum.BatteryVoltageState;
import com.renrivo.labs.zimoscooterlibrary.ScooterState.Enum.ChargingState;
import com.renrivo.labs.zimoscooterlibrary.ScooterState.Enum.ChargingTempState;
import com.renrivo.labs.zimoscooterlibrary.ScooterState.Enum.VoltageState;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class ScooterUtil {

    private static final String TAG = BaseUtil.createTag(ScooterUtil.class);
    private static final String cryptAlgorithm = "AES";
    /**
     * ECB with NoPadding means data length must be a multiple of 16 bytes and output length equals
     * input length. The key must be 16, 24 or 32 bytes, or the cipher throws.
     */
    private static final String encryptInstance = "AES/ECB/NoPadding";

    /**
     * Assigned once in the static block below. The write and read characteristics share the
     * service UUID's pattern and differ in the first segment.
     */
    public static final ParcelUuid serviceUuidDevice;
    public static final ParcelUuid writeCharacteristicDevice;
    public static final ParcelUuid readCharacteristicDevice;
    static {
        serviceUuidDevice = ParcelUuid.fromString("69401001-b5a3-f393-e0a9-e50e24dcca99");
        writeCharacteristicDevice = ParcelUuid.fromString("69401002-b5a3-f393-e0a9-e50e24dcca99");
        readCharacteristicDevice = ParcelUuid.fromString("69401003-b5a3-f393-e0a9-e50e24dcca99");
    }

    /**
     * A wrong key length or non-block-aligned data surfaces as DeviceException with ENCRYPT_ERROR.
     * The message includes the key length and the data in hex, but not the key bytes.
     */
    public static byte[] encrypt(byte[] secret, byte[] data) throws DeviceException {
        try {
            // AES 암호화
            SecretKeySpec sk = new SecretKeySpec(secret, cryptAlgorithm);
            Cipher cipher = Cipher.getInstance(encryptInstance);
            cipher.init(Cipher.ENCRYPT_MODE, sk);
            return cipher.doFinal(data);
        } catch (Exception e) {
            throw new DeviceException(ProgressErrorType.ENCRYPT_ERROR, "encrypt error, secret-length: " + secret.length + ", data (hex): " + BaseUtil.byteArrayToHex(data), e);
        }
    }



    /**
     * Mirror of encrypt. With no padding, 32 encrypted bytes decrypt to exactly 32 bytes, and
     * failures carry DECRYPT_ERROR.
     */
    public static byte[] decrypt(byte[] secret, byte[] data) throws DeviceException {
        try {
            // AES 복호화
            SecretKeySpec sk = new SecretKeySpec(secret, cryptAlgorithm);
            Cipher cipher = Cipher.getInstance(encryptInstance);
            cipher.init(Cipher.DECRYPT_MODE, sk);
            return cipher.doFinal(data);
        } catch (Exception e) {
            throw new DeviceException(ProgressErrorType.DECRYPT_ERROR, "decrypt error, secret-length: " + secret.length + ", data (hex): " + BaseUtil.byteArrayToHex(data), e);
        }
    }

    /**
     * Every adapter is registered before the pretty Gson instance is rebuilt, so the rebuilt
     * instance includes all of them. Moving the rebuild earlier would leave later adapters out.
     */
    static void registerGsonTypeAdapters() {
        BaseUtil.registerGsonTypeAdapter(EcuStatus.class, new EcuStatus.EcuStatusSerializer());
        BaseUtil.registerGsonTypeAdapter(AlarmMode.class, new AlarmMode.AlarmModeSerializer());
        BaseUtil.registerGsonTypeAdapter(DriveMode.class, new DriveMode.DriveModeSerializer());
        BaseUtil.registerGsonTypeAdapter(LightMode.class, new LightMode.LightModeSerializer());

        BaseUtil.registerGsonTypeAdapter(BatteryTempState.class, new BatteryTempState.BatteryTempStateSerializer());
        BaseUtil.registerGsonTypeAdapter(BatteryVoltageState.class, new BatteryVoltageState.BatteryVoltageStateSerializer());
        BaseUtil.registerGsonTypeAdapter(ChargingState.class, new ChargingState.ChargingStateSerializer());
        BaseUtil.registerGsonTypeAdapter(ChargingTempState.class, new ChargingTempState.ChargingTempStateSerializer());
        BaseUtil.registerGsonTypeAdapter(VoltageState.class, new VoltageState.VoltageStateSerializer());

        BaseUtil.rebuildPrettyGson();
    }
}
