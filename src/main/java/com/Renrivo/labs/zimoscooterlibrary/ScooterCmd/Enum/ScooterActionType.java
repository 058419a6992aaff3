/*
 * Maps scooter action codes to the BLE command ids that carry them, and sorts each code into
 * groups used when sending it. A ScooterActionType wraps one int code taken from the constants
 * below, and every other method switches on getNumVal(). getFittingBleCommandIds returns the full
 * ordered id list for the code. getNecessaryBleCommandIds trims that list to as many ids as a
 * string value needs, at eight characters per command, and isRideSetCommand and
 * isCommunicationInterval search the list for a shared id. The other predicates decide whether an
 * action is supported, is a read or a write, takes a string value, or expects a response.
 */
package com.renrivo.labs.zimoscooterlibrary.ScooterCmd.Enum;

import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceAction;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceActionType;

import java.util.ArrayList;
import java.util.List;

public class ScooterActionType extends DeviceActionType {

    /**
     * The codes fall into three numeric groups: 100 to 120, 300 to 304 and 200 to 214. The
     * switches below match on the values alone, so each constant must stay unique across all
     * groups. Two constants with the same value would give duplicate case labels and stop the
     * class from compiling.
     */
    public static final int POWER = 100;
    public static final int LOCK = 101;
    public static final int LIGHT = 102;
    public static final int ALARM = 103;
    public static final int MAX_SPEED = 104;
    public static final int SKATE_START_NECESSARY = 105;
    public static final int DRIVE_MODE = 106;
    public static final int CRUISE_ENABLE = 107;
    public static final int THREE_GEAR_ENABLE = 108;
    public static final int MQTT_NAME = 109;
    public static final int MQTT_PASSWORD = 110;
    public static final int SERVER_IP = 111;
    public static final int SERVER_PORT = 112;
    public static final int APN_NAME = 113;
    public static final int PING_INTERVAL = 114;
    public static final int GPRS_USER = 115;
    public static final int GPRS_PASSWORD = 116;
    public static final int MQTT_ID = 117;
    public static final int IOT_TOPIC_CUSTOMER_NAME = 118;
    public static final int IOT_INTERVAL_WHILE_UNLOCKED = 119;
    public static final int IOT_INTERVAL_WHILE_LOCKED = 120;

    /**
     * SET_BLE_SECRET_KEY has no case in getFittingBleCommandIds or isSupported. It therefore maps
     * to an empty list and counts as supported only when the parent class says so.
     */
    public static final int REBOOT = 300;
    public static final int RESTORE_FACTORY_SETTINGS = 301;
    public static final int BLUETOOTH_NAME = 302;
    public static final int SET_BLE_SECRET_KEY = 303;
    public static final int BATTERY_LOCK = 304;

    public static final int VERSION_INFO = 200;
    public static final int BATTERY_VALUE_VEHICLE = 201;
    public static final int BATTERY_VALUE_IOT = 202;
    public static final int BATTERY_DETAILS_VEHICLE = 203;
    public static final int CHARGING_STATUS_VEHICLE = 204;
    public static final int E_ABS_BRAKE_STATUS = 205;
    public static final int ON_SIDE_STATUS = 206;
    public static final int CONTROL_CHECK = 207;
    public static final int TRIP_INFO = 208;
    public static final int TOTAL_TRIP_INFO = 209;
    public static final int SPEED = 210;
    public static final int TEMPERATURE_ECU_AND_MOTOR = 211;
    public static final int GPS_DATA = 212;
    public static final int NETWORK_INFO = 213;
    public static final int IMEI = 214;





    /**
     * Any int is accepted here. A code with no case in a switch maps to an empty id list and to
     * false in the predicates, apart from whatever the parent returns.
     */
    public ScooterActionType(int numVal) {
        super(numVal);
    }

    /**
     * Builds a new list on each call from getNumVal() alone, because neither action nor
     * valueLength is read; this is what lets the predicates below pass null and 0. Order matters
     * because getNecessaryBleCommandIds keeps a prefix of this list; for MQTT_NAME the ids 8, 9,
     * 10 and 11 are used from first to last. A code with no case yields an empty list.
     */
    @Override
    public List<Integer> getFittingBleCommandIds(DeviceAction action, int valueLength) {

        List<Integer> resultCommands = new ArrayList<>();

        switch (this.getNumVal()) {
            case POWER:
                resultCommands.add(49);
                break;
            case LOCK:
                resultCommands.add(52);
                break;
            case LIGHT:
                resultCommands.add(50);
                break;
            case ALARM:
                resultCommands.add(51);
                break;
            // These five codes share id 53, which is 0x35, the value isRideSetCommand searches
            // for.
            case MAX_SPEED:
            case SKATE_START_NECESSARY:
            case DRIVE_MODE:
            case CRUISE_ENABLE:
            case THREE_GEAR_ENABLE:
                resultCommands.add(53);
                break;
            case REBOOT:
                resultCommands.add(7);
                break;
            case RESTORE_FACTORY_SETTINGS:
                resultCommands.add(6);
                break;
            case BLUETOOTH_NAME:
                resultCommands.add(1);
                break;
            // A string value is spread over consecutive ids. The number of ids listed here
            // therefore caps how many commands getNecessaryBleCommandIds returns for this code,
            // four in this case.
            case MQTT_NAME:
                resultCommands.add(8);
                resultCommands.add(9);
                resultCommands.add(10);
                resultCommands.add(11);
                break;
            case MQTT_PASSWORD:
                resultCommands.add(12);
                resultCommands.add(13);
                resultCommands.add(14);
                resultCommands.add(15);
                break;
            case SERVER_IP:
                resultCommands.add(16);
                resultCommands.add(17);
                resultCommands.add(18);
                break;
            case SERVER_PORT:
                resultCommands.add(19);
                break;
            case APN_NAME:
                resultCommands.add(20);
                resultCommands.add(21);
                resultCommands.add(22);
                break;
            // PING_INTERVAL and both IoT intervals share id 23, which is 0x17, the value
            // isCommunicationInterval searches for.
            case PING_INTERVAL:
                resultCommands.add(23);
                break;
            case IOT_INTERVAL_WHILE_LOCKED:
                resultCommands.add(23);
                break;
            case IOT_INTERVAL_WHILE_UNLOCKED:
                resultCommands.add(23);
                break;
            case GPRS_USER:
                resultCommands.add(24);
                resultCommands.add(25);
                break;
            case GPRS_PASSWORD:
                resultCommands.add(26);
                resultCommands.add(27);
                break;
            case MQTT_ID:
                resultCommands.add(28);
                resultCommands.add(29);
                resultCommands.add(30);
                resultCommands.add(31);
                break;
            case IOT_TOPIC_CUSTOMER_NAME:
                resultCommands.add(174);
                resultCommands.add(175);
                resultCommands.add(176);
                resultCommands.add(177);
                break;

            case BATTERY_LOCK:
                resultCommands.add(192);
                break;

            case VERSION_INFO:
                resultCommands.add(34);
                break;

            // These three codes share id 39.
            case BATTERY_VALUE_VEHICLE:
            case BATTERY_VALUE_IOT:
            case TOTAL_TRIP_INFO:
                resultCommands.add(39);
                break;

            case BATTERY_DETAILS_VEHICLE:
                resultCommands.add(40);
                resultCommands.add(41);
                break;

            // Uses only id 40, the first of the two ids returned for BATTERY_DETAILS_VEHICLE.
            case CHARGING_STATUS_VEHICLE:
                resultCommands.add(40);
                break;

            case E_ABS_BRAKE_STATUS:
            case ON_SIDE_STATUS:
            case TRIP_INFO:
            case SPEED:
            case TEMPERATURE_ECU_AND_MOTOR:
                resultCommands.add(38);
                break;

            case CONTROL_CHECK:
                resultCommands.add(38);
                break;

            case GPS_DATA:
                resultCommands.add(35);
                resultCommands.add(36);
                break;

            // The ids are listed as 37, 32, 33, not in numeric order, so a caller taking a prefix
            // gets 37 first.
            case NETWORK_INFO:
                resultCommands.add(37);
                resultCommands.add(32);
                resultCommands.add(33);
                break;

            case IMEI:
                resultCommands.add(160);
                resultCommands.add(161);
                break;
        }

        return resultCommands;
    }

    /**
     * Needs a non-null action, because its string value is read before anything else. Numeric
     * actions, and empty or null strings, get every fitting id.
     */
    @Override
    public List<Integer> getNecessaryBleCommandIds(DeviceAction action, int valueLength) {
        final String stringValue = action.getStringValue();
        List<Integer> fittingIds = getFittingBleCommandIds(action, valueLength);
        if (stringValue == null || stringValue.length() == 0) return fittingIds;
        // one command per started block of 8 characters
        int neededCommands = stringValue.length() / 8 + (stringValue.length() % 8 == 0 ? 0 : 1);
        // Example: a 20-character MQTT_NAME needs 2 + 1 = 3 commands and gets [8, 9, 10]. A
        // 40-character one needs 5, but only four ids exist, so index 4 is skipped and the result
        // is [8, 9, 10, 11]. BLUETOOTH_NAME has one id, so any length yields [1].
        List<Integer> result = new ArrayList<Integer>();
        for (int commandId = 0; commandId < neededCommands; commandId++) {
            if (commandId < fittingIds.size()) {
                result.add(fittingIds.get(commandId));
            }
        }

        return result;
    }

    /**
     * REBOOT never expects a reply; every other code follows the parent's rule.
     */
    @Override
    public boolean responseExpected(DeviceAction action, int valueLength) {
        if (this.getNumVal() == REBOOT) return false;
        return super.responseExpected(action, valueLength);
    }

    /**
     * True only for MAX_SPEED, SKATE_START_NECESSARY, DRIVE_MODE, CRUISE_ENABLE and
     * THREE_GEAR_ENABLE, the codes whose list contains 0x35 (53). Passing null works because the
     * mapping does not read the action.
     */
    public boolean isRideSetCommand() {
        List<Integer> necessaryBleCommandIds = getFittingBleCommandIds(null, 0);
        boolean necessary = false;
        for (int bleId : necessaryBleCommandIds) {
            if (bleId == 0x35) {
                necessary = true;
                break;
            }
        }
        return necessary;
    }

    /**
     * True only for PING_INTERVAL, IOT_INTERVAL_WHILE_LOCKED and IOT_INTERVAL_WHILE_UNLOCKED, the
     * codes mapped to 0x17 (23).
     */
    public boolean isCommunicationInterval() {
        List<Integer> necessaryBleCommandIds = getFittingBleCommandIds(null, 0);
        boolean necessary = false;
        for (int bleId : necessaryBleCommandIds) {
            if (bleId == 0x17) {
                necessary = true;
                break;
            }
        }
        return necessary;
    }

    /**
     * A true answer from the parent wins. Otherwise a code is supported only if it is listed here,
     * which covers every constant that has a case in getFittingBleCommandIds.
     */
    @Override
    public boolean isSupported() {
        if (super.isSupported()) return true;
        switch (this.getNumVal()) {
            case POWER:
            case LOCK:
            case LIGHT:
            case ALARM:
            case MAX_SPEED:
            case SKATE_START_NECESSARY:
            case DRIVE_MODE:
            case CRUISE_ENABLE:
            case THREE_GEAR_ENABLE:
            case REBOOT:
            case RESTORE_FACTORY_SETTINGS:
            case BLUETOOTH_NAME:
            case MQTT_NAME:
            case MQTT_PASSWORD:
            case SERVER_IP:
            case SERVER_PORT:
            case APN_NAME:
            case PING_INTERVAL:
            case GPRS_USER:
            case GPRS_PASSWORD:
            case MQTT_ID:
            case IOT_TOPIC_CUSTOMER_NAME:
            case IOT_INTERVAL_WHILE_LOCKED:
            case IOT_INTERVAL_WHILE_UNLOCKED:

            case BATTERY_LOCK:

            case VERSION_INFO:

            case BATTERY_VALUE_VEHICLE:
            case BATTERY_VALUE_IOT:
            case TOTAL_TRIP_INFO:

            case BATTERY_DETAILS_VEHICLE:
            case CHARGING_STATUS_VEHICLE:

            case E_ABS_BRAKE_STATUS:
            case ON_SIDE_STATUS:
            case TRIP_INFO:
            case SPEED:
            case TEMPERATURE_ECU_AND_MOTOR:

            case CONTROL_CHECK:

            case GPS_DATA:

            case NETWORK_INFO:

            case IMEI:
                return true;
            default:
                return false;
        }
    }

    /**
     * Exactly the twelve codes from MQTT_NAME (109) through IOT_INTERVAL_WHILE_LOCKED (120), that
     * is, the upper end of the 100 group.
     */
    public boolean isServerSettingCommand() {
        switch (getNumVal()) {
            case MQTT_NAME:
            case MQTT_PASSWORD:
            case SERVER_IP:
            case SERVER_PORT:
            case APN_NAME:
            case PING_INTERVAL:
            case GPRS_USER:
            case GPRS_PASSWORD:
            case MQTT_ID:
            case IOT_TOPIC_CUSTOMER_NAME:
            case IOT_INTERVAL_WHILE_LOCKED:
            case IOT_INTERVAL_WHILE_UNLOCKED:
                return true;
            default:
                return false;
        }
    }

    /**
     * Nine codes carry text. SERVER_PORT, PING_INTERVAL and the two IoT intervals use the numeric
     * value instead. This choice decides which field isReadAction inspects.
     */
    @Override
    public boolean mustUseStringValue() {
        switch (getNumVal()) {
            case BLUETOOTH_NAME:
            case MQTT_NAME:
            case MQTT_PASSWORD:
            case SERVER_IP:
            case APN_NAME:
            case GPRS_USER:
            case GPRS_PASSWORD:
            case MQTT_ID:
            case IOT_TOPIC_CUSTOMER_NAME:
                return true;
            default:
                return false;

        }
    }

    /**
     * A missing value marks a read: a null string for text codes, and a negative number for
     * numeric codes. Example: LOCK with value -1 is a read and with 0 or 1 is a write; an empty
     * SERVER_IP string is non-null and so counts as a write.
     */
    @Override
    public boolean isReadAction(DeviceAction action) {
        if (mustUseStringValue()) {
            return action.getStringValue() == null;
        } else {
            return action.getValue() < 0;
        }
    }
}
