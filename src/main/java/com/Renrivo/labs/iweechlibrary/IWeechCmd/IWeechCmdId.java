/*
 * Names every command id as a byte constant. As compile-time constants they can serve as switch
 * labels in the other classes. All values are distinct, which keeps those switches and
 * IWeechCmdConfig.get unambiguous.
 */
package com.renrivo.labs.iweechlibrary.IWeechCmd;

public class IWeechCmdId {
    public static final byte AUTH = 0x00;
    public static final byte WRITE_STATUS = 0x01;
    public static final byte READ_STATUS = 0x02;
    public static final byte USER_ID = 0x03;
    public static final byte USER_MNGMT = 0x04;
    public static final byte LOCK_STATUS = 0x05;
    public static final byte SET_LOCK = 0x0E;
    public static final byte LIGHT_STATUS = 0x06;
    public static final byte SET_LIGHT = 0x0F;
    public static final byte MOTOR_TEMPERATURE = 0x07;
    public static final byte BATTERY_PERCENTAGE = 0x08;
    public static final byte SPEED = 0x09;
    public static final byte RIDE_MODE = 0x0A;
    public static final byte TREADLE_POWER = 0x0B;
    public static final byte LATITUDE = 0x0C;
    public static final byte LONGITUDE = 0x0D;
    public static final byte BIKE_SERIAL = 0x10;
    /**
     * MCU_VERSION and GRAPHOPPER_VERSION have no entry in the IWeechCmdConfig table, so
     * IWeechCmdConfig.get returns null for them.
     */
    public static final byte MCU_VERSION = 0x11;
    public static final byte BRAIN_VERSION = 0x12;
    public static final byte GATT_SERVER_VERSION = 0x13;
    public static final byte GRAPHOPPER_VERSION = 0x14;
    public static final byte WRITE_PHONE_GPS = 0x15;
    public static final byte BRAIN_DESTINATION = 0x17;
    public static final byte WRITE_USER_DESTINATION = 0x16;

    public static final byte WIFI_STATUS = 0x22;
    public static final byte WRITE_WIFI_SSID = 0x23;
    public static final byte WRITE_WIFI_PSK = 0x24;

    /**
     * None of the S_ ids, nor WIFI_LIST and WRITE_WIFI_DELETE below, appear in the IWeechCmdConfig
     * table either.
     */
    public static final byte S_4G = 0x21;
    public static final byte S_NFC = 0x20;
    public static final byte S_BARO = 0x18;
    public static final byte S_MAG = (byte)0x19;
    public static final byte S_HUM = (byte)0x1A;
    public static final byte S_CAN = (byte)0x1B;
    public static final byte S_IMU = (byte)0x1C;
    public static final byte S_GPS = (byte)0x1D;
    public static final byte S_ILS = (byte)0x1E;
    public static final byte S_LUM = (byte)0x1F;

    public static final byte WIFI_LIST = 0x26;
    public static final byte WRITE_WIFI_DELETE = 0x25;
}
