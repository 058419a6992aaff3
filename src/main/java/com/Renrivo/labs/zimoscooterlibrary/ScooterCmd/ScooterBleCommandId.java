/*
 * Lists the one-byte command ids that go into the CMD position of a scooter BLE package. They are
 * grouped into device reset, configuration values, ride controls and status reads. Values spread
 * over several packages get one id per part, numbered _1 to _4 or marked H and L. All ids are
 * distinct, but the groups are not in numeric order.
 */
package com.renrivo.labs.zimoscooterlibrary.ScooterCmd;

/**
 * Command ids of the scooter BLE protocol.
 * */

public abstract class ScooterBleCommandId {
    public static final int RESTORE_FACTORY_SETTINGS = 0x06;
    public static final int RESTART_DEVICE = 0x07;

    public static final int BLUETOOTH_NAME = 0x01;
    public static final int MQTT_NAME_1 = 0x08;
    public static final int MQTT_NAME_2 = 0x09;
    public static final int MQTT_NAME_3 = 0x0A;
    public static final int MQTT_NAME_4 = 0x0B;
    public static final int MQTT_PASSWORD_1 = 0x0C;
    public static final int MQTT_PASSWORD_2 = 0x0D;
    public static final int MQTT_PASSWORD_3 = 0x0E;
    public static final int MQTT_PASSWORD_4 = 0x0F;
    public static final int MQTT_ID_1 = 0x1C;
    public static final int MQTT_ID_2 = 0x1D;
    public static final int MQTT_ID_3 = 0x1E;
    public static final int MQTT_ID_4 = 0x1F;
    public static final int ICCID_H = 0x20;
    public static final int ICCID_L = 0x21;
    /**
     * Ids of 0x80 and above, like 0xA0 here, turn negative when cast to a byte. Compare received
     * commands through ScooterBleCommand.getCmd, which masks to 0..255.
     */
    public static final int IMEI_1 = 0xA0;
    public static final int IMEI_2 = 0xA1;
    public static final int SERVER_IP_1 = 0x10;
    public static final int SERVER_IP_2 = 0x11;
    public static final int SERVER_IP_3 = 0x12;
    public static final int SERVER_PORT = 0x13;
    public static final int APN_NAME_1 = 0x14;
    public static final int APN_NAME_2 = 0x15;
    public static final int APN_NAME_3 = 0x16;
    public static final int GPRS_USER_1 = 0x18;
    public static final int GPRS_USER_2 = 0x19;
    public static final int GPRS_PASSWORD_1 = 0x1A;
    public static final int GPRS_PASSWORD_2 = 0x1B;
    /**
     * Takes 0x17, the gap between the APN and GPRS ids.
     */
    public static final int COMMUNICATION_INTERVAL = 0x17;
    public static final int BLE_SECRET_KEY_1 = 0xAB;
    public static final int BLE_SECRET_KEY_2 = 0xAC;

    public static final int POWER = 0x31;
    public static final int LIGHT = 0x32;
    public static final int ALARM = 0x33;
    public static final int LOCK = 0x34;
    public static final int RIDE_SET = 0x35;

    public static final int VERSION_INFO = 0x22;
    public static final int GPS_INFO1 = 0x23;
    public static final int GPS_INFO2 = 0x24;
    public static final int CELLULAR_NETWORKINFO = 0x25;

    public static final int VEHICLE_INFO1 = 0x26;

    public static final int VEHICLE_INFO2 = 0x27;
    /**
     * The cell voltage ids 0x2A and 0x2B follow the battery info ids 0x28 and 0x29 numerically,
     * though they are listed before them.
     */
    public static final int VEHICLE_CELL_VOLTAGE1 = 0x2A;
    public static final int VEHICLE_CELL_VOLTAGE2 = 0x2B;
    public static final int BAT_INFO1 = 0x28;
    public static final int BAT_INFO2 = 0x29;
    public static final int BATTERY_LOCK = 0xC0;


    public static final int IOT_TOPIC_CUSTOMER_NAME_1 = 0xAE;
    public static final int IOT_TOPIC_CUSTOMER_NAME_2 = 0xAF;
    public static final int IOT_TOPIC_CUSTOMER_NAME_3 = 0xB0;
    public static final int IOT_TOPIC_CUSTOMER_NAME_4 = 0xB1;

}
