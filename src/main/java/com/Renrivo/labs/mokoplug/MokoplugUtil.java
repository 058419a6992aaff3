/*
 * Static helpers for the plug module: UUID constants used when scanning, parsing of manufacturer
 * advertising data into voltage, current, power and state values, byte/hex/binary conversions,
 * locale-independent number formatting, and null-aware value comparisons. parseDeviceInfo chains
 * toInt, byte2HexString, hexString2binaryString and getDecimalFormat, and the module's scan-record
 * check rejects a device whenever it returns null.
 */
package com.renrivo.labs.mokoplug;

import android.bluetooth.le.ScanRecord;
import android.os.Build;
import android.os.ParcelUuid;
import android.text.TextUtils;
import android.util.SparseArray;

import com.renrivo.labs.deviceControlLibrary.Util.BaseUtil;
import com.renrivo.labs.mokoplug.MokoPlugState.MokoPlugAdvertisingData;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MokoplugUtil {
    private static final String TAG = BaseUtil.createTag(MokoplugUtil.class);

    public static final ParcelUuid serviceUuidDevice = ParcelUuid.fromString("0000ffb0-0000-1000-8000-00805f9b34fb");
    public static final ParcelUuid writeCharacteristicDevice = ParcelUuid.fromString("0000ffb1-0000-1000-8000-00805f9b34fb");
    public static final ParcelUuid readCharacteristicDevice = ParcelUuid.fromString("0000ffb0-0000-1000-8000-00805f9b34fb");
    public static final ParcelUuid notifyCharacteristicDevice = ParcelUuid.fromString("0000ffb2-0000-1000-8000-00805f9b34fb");

    /**
     * Double-brace initialisation builds an anonymous ArrayList subclass; startBleScan hands this
     * list, in this order, to the scan together with serviceUuidDevice.
     */
    public static final List<ParcelUuid> notifyCharacteristics = new ArrayList<ParcelUuid>(){{
        this.add(notifyCharacteristicDevice);
        this.add(readCharacteristicDevice);
        this.add(writeCharacteristicDevice);
    }};

    /**
     * Register gson type adapters.
     */
    static void registerGsonTypeAdapters(){
        BaseUtil.rebuildPrettyGson();
    }

    /**
     * Parse the manufacturer specific advertising data of the plug.
     *
     * @param scanRecord
     * @return parsed data, or null if the record does not belong to the plug
     * @throws NullPointerException
     */
    public static MokoPlugAdvertisingData parseDeviceInfo(ScanRecord scanRecord) {
        if (Build.VERSION.SDK_INT >= 21) {
            SparseArray<byte[]> manufacturerSpecificData = scanRecord.getManufacturerSpecificData();
            if (manufacturerSpecificData == null || manufacturerSpecificData.size() == 0) {
                return null;
            }
            // Only the first manufacturer entry is inspected; its id, formatted as four uppercase
            // hex digits, must match case-insensitively or the record is rejected.
            int manufacturerId = manufacturerSpecificData.keyAt(0);
            if(!("20ff").equalsIgnoreCase(String.format("%04X", manufacturerId))) {
                return null;
            }
            byte[] data = manufacturerSpecificData.get(manufacturerId);
            // Only 13-byte payloads pass; bytes 2–3, 4–6 and 7–8 are read as big-endian unsigned
            // counts, and byte 12 is the state byte.
            if(data.length != 13 ) return null;
            byte[] voltageByte = Arrays.copyOfRange(data,2,4);
            byte[] currentByte = Arrays.copyOfRange(data,4,7);
            byte[] electricityByte = Arrays.copyOfRange(data,7,9);
            byte[] deviceStateByte = Arrays.copyOfRange(data,12,data.length);
            // State byte 0x60 becomes "60" and then "01100000"; index 1 gives overload state 1 and
            // index 2 gives on/off state 1.
            String stateStr = hexString2binaryString(byte2HexString(deviceStateByte[0]));
            MokoPlugAdvertisingData deviceAdvertisingData = new MokoPlugAdvertisingData();
            // Raw counts are scaled, so voltage bytes 0x08 0xFC give 2300 × 0.1 = "230"; current
            // uses 0.001 steps with up to three decimals.
            deviceAdvertisingData.setElectricityV(MokoplugUtil.getDecimalFormat("0.#").format(toInt(voltageByte) * 0.1F));
            deviceAdvertisingData.setElectricityC(MokoplugUtil.getDecimalFormat("0.###").format(toInt(currentByte) * 0.001F));
            deviceAdvertisingData.setElectricityP(MokoplugUtil.getDecimalFormat("0.#").format(toInt(electricityByte) * 0.1F));
            if(TextUtils.isEmpty(stateStr)) {
                deviceAdvertisingData.setOverloadState(0);
                deviceAdvertisingData.setOnoff(0);
            }else {
                deviceAdvertisingData.setOverloadState(Integer.parseInt(stateStr.substring(1, 2)));
                deviceAdvertisingData.setOnoff(Integer.parseInt(stateStr.substring(2, 3)));
            }
            return deviceAdvertisingData;
        }
        return null;
    }

    public static Double toDouble(String str){
        // A null or empty string yields null instead of a parse error, but other non-numeric text
        // still throws NumberFormatException.
        if(str == null || str.length() <= 0) return null;
        return Double.parseDouble(str);
    }


    public static int toInt(byte[] bytes) {
        int n = 0;
        for (int i = 0, j = bytes.length; i < j; i++) {
            // Big-endian accumulation: {0x01, 0x02} gives (1 << 8) + 2 = 258, and masking with
            // 0xFF keeps negative bytes from sign-extending.
            n += (bytes[i] & 0x000000FF) << (j - 1 - i) * 8;
        }
        return n;
    }

    /**
     * Round given value to max 3 floating point position.
     * @param val
     * @return
     */
    public static Double roundThreeDecimals(Double val){
        if(val == null) return null;
        // Scales by 1000 and rounds: 1.23456 → 1234.56 → 1235 → 1.235.
        return Math.round(val * 1000d) / 1000d;
    }

    /**
     * Get decimal format instance for given number format.
     * @param numberFormat a.e. '0.#'
     * @return Decimalformat instance
     */
    public static DecimalFormat getDecimalFormat(String numberFormat) {
        DecimalFormat decimalFormat = new DecimalFormat(numberFormat);
        DecimalFormatSymbols symbolsDecimal = new DecimalFormatSymbols();
        // Forcing '.' keeps output independent of the default locale, so 230.5 formats as "230.5"
        // rather than "230,5".
        symbolsDecimal.setDecimalSeparator('.');
        decimalFormat.setDecimalFormatSymbols(symbolsDecimal);
        return decimalFormat;
    }

    public static String byte2HexString(byte b) {
        // A negative byte is formatted as its unsigned value, so -1 prints as "FF".
        return String.format("%02X", b);
    }

    public static String hexString2binaryString(String hexString) {
        // Null or odd-length input returns null; each hex digit becomes exactly four zero-padded
        // bits, so "A3" gives "10100011".
        if (hexString == null || hexString.length() % 2 != 0) return null;
        StringBuilder bString = new StringBuilder();
        for(int i = 0;i < hexString.length();i ++){
            String tmp = "0000" + Integer.toBinaryString(Integer.parseInt(hexString.substring(i,i+1),16));
            bString.append(tmp.substring(tmp.length() - 4));
        }
        return bString.toString();
    }


    /**
     * Every overload applies the same rule: false when the new value is null, true when the old
     * value is null, otherwise plain equals.
     */
    public static boolean valueIsSet(String newValue, String oldValue) {
        if(newValue == null) return false;
        if(oldValue == null) return true;
        return newValue.equals(oldValue);
    }

    public static boolean valueIsSet(Integer newValue, Integer oldValue) {
        if(newValue == null) return false;
        if(oldValue == null) return true;
        return newValue.equals(oldValue);
    }

    public static boolean valueIsSet(Byte newValue, Byte oldValue) {
        if(newValue == null) return false;
        if(oldValue == null) return true;
        return newValue.equals(oldValue);
    }

    public static boolean valueIsSet(Double newValue, Double oldValue) {
        if(newValue == null) return false;
        if(oldValue == null) return true;
        return newValue.equals(oldValue);
    }
}
