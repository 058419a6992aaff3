/*
 * Keeps the latest known state of a scooter by decoding BLE read replies. update picks a parser by
 * the reply's command byte and copies the parsed values into nullable fields, where null means no
 * reply of that kind has been decoded yet. Text settings such as the MQTT credentials, server
 * address and APN arrive in several chunks and are appended into one ServerSettings object; the
 * first chunk of each setting clears the old value. Values split over two replies (ICCID halves,
 * IMEI parts, latitude and longitude, ICCID plus cell data) wait in transient temporaries and are
 * published only once every part is present.
 */
package com.renrivo.labs.zimoscooterlibrary.ScooterState;

import com.renrivo.labs.deviceControlLibrary.DeviceCmd.BleReadCommand;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceData;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.Exception.DeviceException;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.ProgressErrorType;
import com.renrivo.labs.deviceControlLibrary.Util.BaseUtil;
import com.renrivo.labs.deviceControlLibrary.Util.LogUtil;
import com.renrivo.labs.zimoscooterlibrary.Data.Alarm;
import com.renrivo.labs.zimoscooterlibrary.Data.BatInfo1;
import com.renrivo.labs.zimoscooterlibrary.Data.BatInfo2;
import com.renrivo.labs.zimoscooterlibrary.Data.BatteryLock;
import com.renrivo.labs.zimoscooterlibrary.Data.CellularNetworkInfo;
import com.renrivo.labs.zimoscooterlibrary.Data.CommunicationInterval;
import com.renrivo.labs.zimoscooterlibrary.Data.Enum.EcuStatus;
import com.renrivo.labs.zimoscooterlibrary.Data.GpsInfo1;
import com.renrivo.labs.zimoscooterlibrary.Data.GpsInfo2;
import com.renrivo.labs.zimoscooterlibrary.Data.IMEI1;
import com.renrivo.labs.zimoscooterlibrary.Data.IMEI2;
import com.renrivo.labs.zimoscooterlibrary.Data.IccidHalf;
import com.renrivo.labs.zimoscooterlibrary.Data.Light;
import com.renrivo.labs.zimoscooterlibrary.Data.Lock;
import com.renrivo.labs.zimoscooterlibrary.Data.Power;
import com.renrivo.labs.zimoscooterlibrary.Data.RideSet;
import com.renrivo.labs.zimoscooterlibrary.Data.VehicleCellVoltage1;
import com.renrivo.labs.zimoscooterlibrary.Data.VehicleCellVoltage2;
import com.renrivo.labs.zimoscooterlibrary.Data.VehicleInfo1;
import com.renrivo.labs.zimoscooterlibrary.Data.VehicleInfo2;
import com.renrivo.labs.zimoscooterlibrary.Data.VersionInfo;
import com.renrivo.labs.zimoscooterlibrary.ScooterCmd.Enum.AlarmMode;
import com.renrivo.labs.zimoscooterlibrary.ScooterCmd.Enum.DriveMode;
import com.renrivo.labs.zimoscooterlibrary.ScooterCmd.Enum.LightMode;
import com.renrivo.labs.zimoscooterlibrary.ScooterCmd.ScooterBleReadCommand;
import com.renrivo.labs.zimoscooterlibrary.ScooterState.Enum.BatteryTempState;
import com.renrivo.labs.zimoscooterlibrary.ScooterState.Enum.BatteryVoltageState;
import com.renrivo.labs.zimoscooterlibrary.ScooterState.Enum.ChargingState;
import com.renrivo.labs.zimoscooterlibrary.ScooterState.Enum.ChargingTempState;
import com.renrivo.labs.zimoscooterlibrary.ScooterState.Enum.VoltageState;

/**
 * Implements DeviceData's update for scooter replies. rideSet and comInterval start from local
 * defaults, while every other state field starts null.
 */
public class ScooterData extends DeviceData {
    /**
     * Log tag built once for this class and used by the empty-data warning in update.
     */
    private static final String TAG = BaseUtil.createTag(ScooterData.class);

    /**
     * Each status field below stays null until a reply carrying it has been decoded, so callers
     * must treat null as unknown rather than as false or zero.
     */
    private Boolean powerOn = null;
    private Boolean locked = null;
    private Boolean batteryLocked = null;
    private LightMode lightMode = null;
    private AlarmMode alarmMode = null;
    /**
     * Set by updateVehicleInfo1 as the raw speed divided by 100.0, so a raw 1234 is stored as
     * 12.34.
     */
    private Double speed = null;
    private Integer maxSpeed = null;
    private DriveMode driveMode = null;
    private Boolean skateStartNeccessary = null;
    private Integer vehicleBatteryValue = null;
    private Integer iotBatteryValue = null;
    private Boolean vehicleBatteryIsCharging = null;
    private Integer tripTime = null;
    /**
     * Holds ten times the raw trip distance from VehicleInfo1, so raw 57 becomes 570;
     * totalTripDistance is scaled the same way from VehicleInfo2.
     */
    private Integer tripDistance = null;
    private Integer totalTripTime = null;
    private Integer totalTripDistance = null;
    private Integer ecuTemperature = null;
    private Integer motorTemperature = null;
    private EcuStatus ecuStatus = null;
    private Boolean eAbsBrakeActivated = null;
    private Boolean onSide = null;
    private Boolean batteryCheck = null;
    private Boolean iotCheck = null;
    private Boolean controllerCheck = null;
    private Boolean cruiseEnabled = null;
    private Boolean threeGearEnabled = null;
    private Integer throttleSenseValue = null;
    private Boolean throttleSenseAuto = null;
    private Integer ebsSenseValue = null;
    private Boolean ebsSenseAuto = null;

    /**
     * Built by refreshImei from the two IMEI parts, and stays null until both have arrived.
     */
    private String imei = null;


    /**
     * Created on first use by whichever of BatInfo1 or BatInfo2 arrives first and then filled in
     * field by field, so after only one of those replies the other reply's values have not been
     * set.
     */
    private VehicleBatteryDetails vehicleBatteryDetails = null;
    /**
     * Published from tmpNetworkInfo only once both an ICCID and an MCC number are known.
     */
    private NetworkInfo networkInfo = null;
    /**
     * Published from tmpGpsData only once both a latitude and a longitude are known.
     */
    private GpsData gpsData = null;
    private VersionInfo versionInfo = null;

    /**
     * Collects the chunked text settings, the server port and the communication interval; it stays
     * null until the first such reply.
     */
    private ServerSettings serverSettings = null;

    //temp values
    private transient GpsData tmpGpsData = null;
    /**
     * These parts are transient, so Java serialization skips them; they only gather pieces until
     * the matching refresh method publishes a complete value.
     */
    private transient IccidHalf iccid_l = null;
    private transient IccidHalf iccid_h = null;
    private transient IMEI1 imei1 = null;
    private transient IMEI2 imei2 = null;
    /**
     * Shared by the ICCID path and the cellular path. refreshNetworkInfo assigns this same object
     * to networkInfo, so after publication later updates change the published object in place.
     */
    private transient NetworkInfo tmpNetworkInfo = null;

    private transient ServerSettings tmpServerSettings = null;

    /**
     * Fallback ride settings that getRideSet returns until a 0x35 reply replaces them.
     */
    private transient RideSet rideSet = defaultRideSet();
    /**
     * Fallback intervals that getComInterval returns until a 0x17 reply replaces them.
     */
    private transient CommunicationInterval comInterval = defaultCommunictionInterval();


    /**
     * Leaves every status field null and keeps the default ride settings and communication
     * interval from the field initializers.
     */
    public ScooterData()
    {

    }

    /**
     * Starts with ride settings and an interval from the caller instead of the defaults. The field
     * initializers still run first, so the default objects are built and then replaced. Passing
     * null makes getRideSet or getComInterval return null until the matching reply arrives.
     */
    public ScooterData(RideSet rideSet, CommunicationInterval comInterval)
    {
        this.rideSet = rideSet;
        this.comInterval = comInterval;
    }

    /**
     * Builds the fallback ride settings; what each positional argument means is fixed by the
     * RideSet constructor.
     */
    private RideSet defaultRideSet()
    {
        return new RideSet(20, true, DriveMode.FIT, false, false, true);
    }

    /**
     * Builds the fallback intervals, passed positionally to the CommunicationInterval constructor.
     */
    private CommunicationInterval defaultCommunictionInterval()
    {
        return new CommunicationInterval(60,30,15);
    }


    /**
     * Builds a multi-line dump of every flat status field, printing "null" for values not yet
     * received. It then appends the log strings of the nested network, GPS, version and battery
     * objects, each only when present. serverSettings, rideSet and comInterval are not included.
     */
    public String getLogString()
    {
        String logString = "----scooterData-----" + "\n" +
                "powerOn: " + powerOn + "\n" +
                "locked: " + locked + "\n" +
                "batteryLocked: " + batteryLocked + "\n" +
                "lightMode: " + (lightMode != null ? lightMode.toString() : null) + "\n" +
                "alarmMode: " + (alarmMode != null ? alarmMode.toString() : null) + "\n" +
                "speed: " + speed + "\n" +
                "maxSpeed: " + maxSpeed + "\n" +
                "driveMode: " + (driveMode != null ? driveMode.toString() : null) + "\n" +
                "skateStartNeccessary: " + skateStartNeccessary + "\n" +
                "vehicleBatteryValue: " + vehicleBatteryValue + "\n" +
                "iotBatteryValue: " + iotBatteryValue + "\n" +
                "vehicleBatteryIsCharging: " + vehicleBatteryIsCharging + "\n" +
                "tripTime: " + tripTime + "\n" +
                "tripDistance: " + tripDistance + "\n" +
                "totalTripTime: " + totalTripTime + "\n" +
                "totalTripDistance: " + totalTripDistance + "\n" +
                "ecuTemperature: " + ecuTemperature + "\n" +
                "motorTemperature: " + motorTemperature + "\n" +
                "ecuStatus: " + (ecuStatus != null ? ecuStatus.toString() : null) + "\n" +
                "eAbsBrakeActivated: " + eAbsBrakeActivated + "\n" +
                "onSide: " + onSide + "\n" +
                "batteryCheck: " + batteryCheck + "\n" +
                "iotCheck: " + iotCheck + "\n" +
                "controllerCheck: " + controllerCheck + "\n" +
                "cruiseEnabled: " + cruiseEnabled + "\n" +
                "threeGearEnabled: " + threeGearEnabled + "\n" +
                "throttleSenseValue: " + throttleSenseValue + "\n" +
                "throttleSenseAuto: " + throttleSenseAuto + "\n" +
                "ebsSenseValue: " + ebsSenseValue + "\n" +
                "ebsSenseAuto: " + ebsSenseAuto + "\n" +
                "imei: " + imei + "\n" +
                ((networkInfo != null) ? networkInfo.getLogString() + "\n" : "") +
                ((gpsData != null) ? gpsData.getLogString() + "\n" : "") +
                ((versionInfo != null) ? versionInfo.getLogString() + "\n" : "") +
                ((vehicleBatteryDetails != null) ? vehicleBatteryDetails.getLogString() + "\n" : "");
        return logString;
    }


    /**
     * Decodes one reply by its command byte. Returns true when a parser ran, and false when the
     * payload is empty or the command byte is not handled. A parse failure is thrown as
     * DeviceException rather than returned as false.
     */
    @Override
    public boolean update(BleReadCommand command) throws DeviceException {
        // The cast assumes every command passed here is a ScooterBleReadCommand; any other
        // BleReadCommand subtype throws ClassCastException.
        ScooterBleReadCommand scooterCommand = (ScooterBleReadCommand)command;
        byte[] data = scooterCommand.getData();

        // An empty payload is logged and rejected before the switch, so no parser sees zero bytes
        // and no chunked setting is cleared by an empty first chunk.
        if (data.length == 0) {
            LogUtil.w(TAG, "update scooterData, data.length == 0");
            return false;
        }


        switch (scooterCommand.getCmd()) {
            // The first command of each chunked setting has no break: it clears the stored value
            // and then falls through to the append shared with the later chunk commands. For
            // example, 0x08 with "abc" followed by 0x09 with "def" leaves the MQTT name as
            // "abcdef", and the next 0x08 starts over. If serverSettings is still null the clear
            // is skipped and the append creates it.
            case 0x08:
                if(this.serverSettings != null) this.serverSettings.setMqttName("");
            // Continuation chunks only append, so a continuation that arrives without its first
            // chunk adds to whatever value is already stored.
            case 0x09:
            case 0x0A:
            case 0x0B:
                updateMqttName(data);
                break;

            case 0x0C:
                if(this.serverSettings != null) this.serverSettings.setMqttPassword("");
            case 0x0D:
            case 0x0E:
            case 0x0F:
                updateMqttPassword(data);
                break;

            case 0x10:
                if(this.serverSettings != null) this.serverSettings.setServerIp("");
            case 0x11:
            case 0x12:
                updateServerIp(data);
                break;

            // The port arrives in a single reply and replaces the stored port instead of being
            // appended.
            case 0x13:
                updateServerPort(data);
                break;

            case 0x14:
                if(this.serverSettings != null) this.serverSettings.setApnName("");
            case 0x15:
            case 0x16:
                updateApnName(data);
                break;

            case 0x17:
                updateCommunicationInterval(data);
                break;

            case 0x18:
                if(this.serverSettings != null) this.serverSettings.setGprsUser("");
            case 0x19:
                updateGprsUser(data);
                break;

            case 0x1A:
                if(this.serverSettings != null) this.serverSettings.setGprsPassword("");
            case 0x1B:
                updateGprsPassword(data);
                break;

            case 0x1C:
                if(this.serverSettings != null) this.serverSettings.setMqttId("");
            case 0x1D:
            case 0x1E:
            case 0x1F:
                updateMqttId(data);
                break;

            // The two ICCID halves may arrive in either order; refreshIccid joins them only when
            // both are valid.
            case 0x20:
                updateIccidH(data);
                break;

            case 0x21:
                updateIccidL(data);
                break;

            // The IMEI parts also arrive separately and in either order; the imei field is built
            // once both exist.
            case 0xA0:
                updateImei1(data);
                break;

            case 0xA1:
                updateImei2(data);
                break;

            // Latitude (0x23) and longitude (0x24) come in separate replies, and only the
            // longitude reply tries to publish gpsData.
            case 0x23:
                updateGpsInfo1(data);
                break;

            case 0x24:
                updateGpsInfo2(data);
                break;

            case 0x25:
                updateCellularNetworkInfo(data);
                break;

            case 0x26:
                updateVehicleInfo1(data);
                break;

            case 0x27:
                updateVehicleInfo2(data);
                break;

            case 0x28:
                updateBatInfo1(data);
                break;

            case 0x29:
                updateBatInfo2(data);
                break;

            case 0x2A:
                updateVehicleCellVoltage1(data);
                break;

            case 0x2B:
                updateVehicleCellVoltage2(data);
                break;

            // Each of 0x31 to 0x34 and 0xC0 updates a single flag or mode.
            case 0x31:
                updatePower(data);
                break;

            case 0x32:
                updateLight(data);
                break;

            case 0x33:
                updateAlarm(data);
                break;

            case 0x34:
                updateLock(data);
                break;

            case 0xC0:
                updateBatteryLock(data);
                break;

            case 0x35:
                updateRideSet(data);
                break;

            case 0x22:
                updateVersionInfo(data);
                break;

            // Same clear-then-append pattern for IotTopicCustumerName, spread over 0xAE to 0xB1.
            case 0xAE:
                if(this.serverSettings != null) this.serverSettings.setIotTopicCustumerName("");
            case 0xAF:
            case 0xB0:
            case 0xB1:
                updateIotTopicCustomerName(data);
                break;

            // Unhandled command bytes return false and leave all state untouched.
            default:
                return false;
        }
        return true;
    }


    /**
     * Appends one chunk to the MQTT name, creating serverSettings on first use and treating a null
     * stored name as empty. The bytes are decoded with new String(data), which uses the platform
     * default charset, and passed through BaseUtil.removeNullChars before being appended. The
     * other text update methods follow the same steps for their own setting.
     */
    private void updateMqttName(byte[] data) throws DeviceException {
        if(this.serverSettings == null) {
            this.serverSettings = new ServerSettings();
        }
        String mqttName = this.serverSettings.getMqttName();
        if(mqttName == null) mqttName = "";
        this.serverSettings.setMqttName(mqttName + BaseUtil.removeNullChars(new String(data)));
    }

    /**
     * Chunked append for the MQTT password, which only command 0x0C clears.
     */
    private void updateMqttPassword(byte[] data) throws DeviceException {
        if(this.serverSettings == null) {
            this.serverSettings = new ServerSettings();
        }
        String mqttPw = this.serverSettings.getMqttPassword();
        if(mqttPw == null) mqttPw = "";
        this.serverSettings.setMqttPassword(mqttPw + BaseUtil.removeNullChars(new String(data)));
    }


    /**
     * Chunked append for the server IP, cleared by 0x10 and continued by 0x11 and 0x12.
     */
    private void updateServerIp(byte[] data) throws DeviceException {
        if(this.serverSettings == null) {
            this.serverSettings = new ServerSettings();
        }
        String serverIp = this.serverSettings.getServerIp();
        if(serverIp == null) serverIp = "";
        this.serverSettings.setServerIp(serverIp + BaseUtil.removeNullChars(new String(data)));
    }

    /**
     * Parses the whole payload as one decimal port, so "1883" stores 1883. Any text that
     * Integer.parseInt rejects, such as letters, an empty string or a value outside the int range,
     * becomes a DeviceException of type PARSE_DATA_ERROR that wraps the cause. serverSettings is
     * created before parsing, so it exists even when the parse fails.
     */
    private void updateServerPort(byte[] data) throws DeviceException {
        if(this.serverSettings == null) {
            this.serverSettings = new ServerSettings();
        }
        try {
            this.serverSettings.setServerPort(Integer.parseInt(BaseUtil.removeNullChars(new String(data))));
        }catch (Exception ex){
            // The message quotes new String(data) without the removeNullChars step.
            throw new DeviceException(ProgressErrorType.PARSE_DATA_ERROR, "unable to parse serverPort: " + new String(data), ex);
        }
    }

    /**
     * Chunked append for the APN name, cleared by 0x14 and continued by 0x15 and 0x16.
     */
    private void updateApnName(byte[] data) throws DeviceException {
        if(this.serverSettings == null) {
            this.serverSettings = new ServerSettings();
        }
        String apnName = this.serverSettings.getApnName();
        if(apnName == null) apnName = "";
        this.serverSettings.setApnName(apnName + BaseUtil.removeNullChars(new String(data)));
    }

    /**
     * Chunked append for the GPRS user: 0x18 first, then 0x19.
     */
    private void updateGprsUser(byte[] data) throws DeviceException {
        if(this.serverSettings == null) {
            this.serverSettings = new ServerSettings();
        }
        String gprsUser = this.serverSettings.getGprsUser();
        if(gprsUser == null) gprsUser = "";
        this.serverSettings.setGprsUser(gprsUser + BaseUtil.removeNullChars(new String(data)));
    }

    /**
     * Chunked append for the GPRS password: 0x1A first, then 0x1B.
     */
    private void updateGprsPassword(byte[] data) throws DeviceException {
        if(this.serverSettings == null) {
            this.serverSettings = new ServerSettings();
        }
        String gprsPw = this.serverSettings.getGprsPassword();
        if(gprsPw == null) gprsPw = "";
        this.serverSettings.setGprsPassword(gprsPw + BaseUtil.removeNullChars(new String(data)));
    }

    /**
     * Chunked append for the MQTT id, cleared by 0x1C and continued by 0x1D to 0x1F.
     */
    private void updateMqttId(byte[] data) throws DeviceException {
        if(this.serverSettings == null) {
            this.serverSettings = new ServerSettings();
        }
        String mqttId = this.serverSettings.getMqttId();
        if(mqttId == null) mqttId = "";
        this.serverSettings.setMqttId(mqttId + BaseUtil.removeNullChars(new String(data)));
    }

    /**
     * Chunked append for IotTopicCustumerName, cleared by 0xAE and continued by 0xAF to 0xB1.
     */
    private void updateIotTopicCustomerName(byte[] data) throws DeviceException {
        if(this.serverSettings == null) {
            this.serverSettings = new ServerSettings();
        }
        String iotTc = this.serverSettings.getIotTopicCustumerName();
        if(iotTc == null) iotTc = "";
        this.serverSettings.setIotTopicCustumerName(iotTc + BaseUtil.removeNullChars(new String(data)));
    }




    /**
     * Parses the reply before touching serverSettings, so if the CommunicationInterval constructor
     * throws, nothing changes. It copies the ping time and the unlocked and locked intervals into
     * serverSettings, then replaces comInterval, so getComInterval stops returning the default.
     */
    private void updateCommunicationInterval(byte[] data) throws DeviceException {
        CommunicationInterval communicationInterval = new CommunicationInterval(data);
        if(this.serverSettings == null) {
            this.serverSettings = new ServerSettings();
        }

        this.serverSettings.setPingInterval(communicationInterval.getPingTime());
        this.serverSettings.setIotIntervalWhileUnlocked(communicationInterval.getUnlockStateInterval());
        this.serverSettings.setIotIntervalWhileLocked(communicationInterval.getLockStateInterval());

        comInterval = communicationInterval;
    }

    /**
     * Stores the high ICCID half, overwriting any earlier one, and tries to assemble the full
     * value.
     */
    private void updateIccidH(byte[] data) throws DeviceException {
        iccid_h = new IccidHalf(data);
        refreshIccid();
    }

    /**
     * Stores the low ICCID half, overwriting any earlier one, and tries to assemble the full
     * value.
     */
    private void updateIccidL(byte[] data) throws DeviceException {
        iccid_l = new IccidHalf(data);
        refreshIccid();
    }

    /**
     * Needs both halves to be non-null and valid; a half that is present but invalid blocks
     * assembly until a valid one replaces it. The high half comes first, so halves "AAAA" and
     * "BBBB" give "AAAABBBB". tmpNetworkInfo is created here if no cellular reply came first, and
     * refreshNetworkInfo still waits for an MCC number.
     */
    private void refreshIccid()
    {
        if(iccid_h != null && iccid_h.isValid() && iccid_l != null && iccid_l.isValid())
        {
            if(tmpNetworkInfo == null) tmpNetworkInfo = new NetworkInfo();
            String iccid = iccid_h.getIccidHalf() + iccid_l.getIccidHalf();
            tmpNetworkInfo.setIccid(iccid);
            refreshNetworkInfo();
        }
    }


    private void updateImei1(byte[] data) throws DeviceException {
        imei1 = new IMEI1(data);
        refreshImei();
    }

    private void updateImei2(byte[] data) throws DeviceException {
        imei2 = new IMEI2(data);
        refreshImei();
    }

    private void refreshImei()
    {
        // the imei is only set once both parts have been received
        if(imei1 != null && imei2 != null)
        {
            // Part one leads the string, and a later reply for either part rebuilds the whole
            // value from the latest pair.
            this.imei = imei1.getImei1() + imei2.getImei2();
        }
    }


    /**
     * Publishes only when tmpNetworkInfo has both an ICCID and an MCC number; MNC, roaming and
     * signal intensity are not checked. Both the ICCID path and the cellular path call this, so
     * whichever completes second triggers publication.
     */
    private void refreshNetworkInfo()
    {
        if( tmpNetworkInfo != null && tmpNetworkInfo.getIccid() != null && tmpNetworkInfo.getMccNumber() != null )
        {
            // Assigns the same object rather than a copy, so later changes to tmpNetworkInfo show
            // through networkInfo at once, without another check.
            this.networkInfo = tmpNetworkInfo;
        }
    }


    /**
     * Each version reply replaces the whole VersionInfo.
     */
    private void updateVersionInfo(byte[] data) throws DeviceException {
        this.versionInfo = new VersionInfo(data);
    }

    /**
     * Stores latitude, location validity and satellite count in tmpGpsData but never calls
     * refreshGpsData. A first latitude therefore only becomes visible after the next longitude
     * reply.
     */
    private void updateGpsInfo1(byte[] data) throws DeviceException {
        GpsInfo1 gpsInfo = new GpsInfo1(data);
        Double latitude = BaseUtil.toDouble(gpsInfo.getLatitude());
        if(this.tmpGpsData == null) {
            this.tmpGpsData = new GpsData();
        }

        this.tmpGpsData.setLatitude(latitude);
        this.tmpGpsData.setLocationValid(gpsInfo.isLocationValid());
        this.tmpGpsData.setNumberOfSatellites(gpsInfo.getNumberOfSatellites());

    }

    /**
     * Stores the longitude and then tries to publish. The order latitude then longitude publishes
     * on the second reply, while longitude then latitude waits for another longitude reply.
     */
    private void updateGpsInfo2(byte[] data) throws DeviceException {
        GpsInfo2 gpsInfo = new GpsInfo2(data);
        Double longitude = BaseUtil.toDouble(gpsInfo.getLongitude());
        if(this.tmpGpsData == null) {
            this.tmpGpsData = new GpsData();
        }

        this.tmpGpsData.setLongitude(longitude);
        refreshGpsData();
    }


    private void refreshGpsData()
    {
        if(tmpGpsData != null && tmpGpsData.getLatitude() != null  && tmpGpsData.getLongitude() != null )
        {
            // gpsData becomes the same object as tmpGpsData, so from then on every latitude or
            // longitude reply changes the published data directly, including a new latitude that
            // has no matching longitude yet.
            gpsData = tmpGpsData;
        }
    }



    /**
     * Copies MCC, MNC, roaming and signal intensity into tmpNetworkInfo, creating it if no ICCID
     * half has arrived yet, then tries to publish; publication still waits for a complete ICCID.
     */
    private void updateCellularNetworkInfo(byte[] data) throws DeviceException {
        CellularNetworkInfo cellularNetworkInfo = new CellularNetworkInfo(data);

        if(this.tmpNetworkInfo == null) {
            this.tmpNetworkInfo = new NetworkInfo();
        }

        this.tmpNetworkInfo.setMccNumber(cellularNetworkInfo.getMccNumber());
        this.tmpNetworkInfo.setMncNumber(cellularNetworkInfo.getMncNumber());
        this.tmpNetworkInfo.setRoaming(cellularNetworkInfo.getRoaming());
        this.tmpNetworkInfo.setSignalIntensity(cellularNetworkInfo.getSignalIntensity());
        refreshNetworkInfo();
    }

    /**
     * Maps VehicleInfo1 onto the flat status fields. Trip distance is multiplied by 10 and speed
     * is divided by 100.0, so raw 2550 becomes 25.5; trip time, temperatures, ECU status and the
     * check flags are copied as decoded.
     */
    private void updateVehicleInfo1(byte[] data) throws DeviceException {
        VehicleInfo1 vehicleInfo = new VehicleInfo1(data);
        this.ecuStatus = vehicleInfo.getEcuStatus();
        this.tripDistance = vehicleInfo.getTripDistance()*10;
        this.tripTime = vehicleInfo.getTripTime();
        this.speed = vehicleInfo.getSpeed() / 100.0;
        this.ecuTemperature = vehicleInfo.getEcuTemp();
        this.motorTemperature = vehicleInfo.getMotorTemp();
        this.ecuStatus = vehicleInfo.getEcuStatus();
        this.eAbsBrakeActivated = vehicleInfo.isEabsBrakeActivated();
        this.onSide = vehicleInfo.isOnSide();
        this.batteryCheck = vehicleInfo.isBatteryCheck();
        this.iotCheck = vehicleInfo.isIotCheck();
        this.controllerCheck = vehicleInfo.isControllerCheck();
    }

    /**
     * Total distance is multiplied by 10 like the trip distance, so raw 1200 becomes 12000; total
     * time and both battery values are copied as decoded.
     */
    private void updateVehicleInfo2(byte[] data) throws DeviceException {
        VehicleInfo2 vehicleInfo = new VehicleInfo2(data);
        this.totalTripDistance = vehicleInfo.getTotalTripDistance()*10;
        this.totalTripTime = vehicleInfo.getTotalTripTime();
        this.iotBatteryValue = vehicleInfo.getIotBatteryValue();
        this.vehicleBatteryValue = vehicleInfo.getVehicleBatteryValue();
    }

    /**
     * Fills the voltage and temperature states, the output alarm flag, the total capacity and the
     * scaled electrical readings into vehicleBatteryDetails, creating it on first use.
     */
    private void updateBatInfo1(byte[] data) throws DeviceException {
        BatInfo1 batInfo1 = new BatInfo1(data);
        if(this.vehicleBatteryDetails == null) {
            this.vehicleBatteryDetails = new VehicleBatteryDetails();
        }

        this.vehicleBatteryDetails.setVoltageState(VoltageState.parse(batInfo1.isOvervoltage(), batInfo1.isUndervoltage()));
        this.vehicleBatteryDetails.setBatTempState(BatteryTempState.parse(batInfo1.isBatTempToHigh(), batInfo1.isBatTempToLow()));
        this.vehicleBatteryDetails.setBatOffAndOutputAlarm(batInfo1.isBatOffAndOutputAlarm());
        this.vehicleBatteryDetails.setTotalCapacity(batInfo1.getTotalCapacity());
        // Voltage is divided by 100.0, and current and temperature by 10.0: raw voltage 3650 gives
        // 36.5, raw current 125 gives 12.5, and raw temperature 253 gives 25.3.
        this.vehicleBatteryDetails.setBatteryVoltage(batInfo1.getBatteryVoltage() / 100.0);
        this.vehicleBatteryDetails.setBatteryCurrent(batInfo1.getBatteryCurrent() / 10.0);
        this.vehicleBatteryDetails.setBatteryTemperature(batInfo1.getBatteryTemperature() / 10.0);

        // The charging flag is kept on ScooterData itself rather than in vehicleBatteryDetails,
        // and getVehicleBatteryCharging reads it from here.
        this.vehicleBatteryIsCharging = batInfo1.isCharging();
    }

    /**
     * Adds remaining capacity, cycle count and charging time, plus three summary states. Each
     * state is built by that enum's parse method from the flags passed to it.
     */
    private void updateBatInfo2(byte[] data) throws DeviceException {
        BatInfo2 batInfo2 = new BatInfo2(data);
        if(this.vehicleBatteryDetails == null) {
            this.vehicleBatteryDetails = new VehicleBatteryDetails();
        }

        this.vehicleBatteryDetails.setRemainingCapacity(batInfo2.getRemainingCapacity());
        this.vehicleBatteryDetails.setCycleCount(batInfo2.getCycleCount());
        this.vehicleBatteryDetails.setChargingState(ChargingState.parse(batInfo2.isDischarging(),
                batInfo2.isDischargingOverCurrent(), batInfo2.isCharging(), batInfo2.isChargingOverCurrent()));
        this.vehicleBatteryDetails.setBatVoltageState(BatteryVoltageState.parse(batInfo2.isUndervoltageProtect(),
                batInfo2.isUndervoltageWarning(), batInfo2.isOvervoltageProtect(), batInfo2.isOvervoltageWarning()));
        this.vehicleBatteryDetails.setChargingTempState(ChargingTempState.parse(batInfo2.isDischargeLowTempProtect(),
                batInfo2.isDischargeLowTempWarning(), batInfo2.isDischargeOverTempProtect(), batInfo2.isDischargeOverTempWarning(),
                batInfo2.isChargeLowTempProtect(), batInfo2.isChargeLowTempWarning(), batInfo2.isChargeOverTempProtect(),
                batInfo2.isChargeOverTempWarning()));
        this.vehicleBatteryDetails.setChargingTime(batInfo2.getChargingTime());
    }

    /**
     * A DeviceException from parsing still propagates out of update, so a malformed 0x2A reply
     * fails instead of returning true.
     */
    private void updateVehicleCellVoltage1(byte[] data) throws DeviceException {
        // parsed only; the cell voltages are not stored
        new VehicleCellVoltage1(data);
    }

    /**
     * As with 0x2A, a malformed 0x2B reply fails through the parse instead of returning true.
     */
    private void updateVehicleCellVoltage2(byte[] data) throws DeviceException {
        // parsed only; the cell voltages are not stored
        new VehicleCellVoltage2(data);
    }

    /**
     * A power reply sets only powerOn.
     */
    private void updatePower(byte[] data) throws DeviceException {
        Power power = new Power(data);
        this.powerOn = power.isPowerOn();
    }

    /**
     * A light that is off always gives LightMode.OFF. When it is on, flash mode 0 means steady ON
     * and 1 to 3 map to the three flash modes. Any other flash mode leaves lightMode at its
     * previous value, which is null if no light reply has been decoded yet.
     */
    private void updateLight(byte[] data) throws DeviceException {
        Light light = new Light(data);

        if(light.isLightOn())
        {

            switch (light.getFlashMode())
            {
                case 0:
                    lightMode = LightMode.ON;
                    break;
                case 1:
                    lightMode = LightMode.FLASH_MODE_1;
                    break;
                case 2:
                    lightMode = LightMode.FLASH_MODE_2;
                    break;
                case 3:
                    lightMode = LightMode.FLASH_MODE_3;
                    break;
            }
        }
        else
        {
            lightMode = LightMode.OFF;
        }
    }

    /**
     * Same mapping as updateLight: off gives AlarmMode.OFF, mode 0 gives ON, and 1 to 3 give the
     * three alarm modes. Any other mode leaves alarmMode unchanged.
     */
    private void updateAlarm(byte[] data) throws DeviceException {
        Alarm alarm = new Alarm(data);

        if(alarm.isAlarmOn())
        {
            switch (alarm.getAlarmMode())
            {
                case 0:
                    alarmMode = AlarmMode.ON;
                    break;
                case 1:
                    alarmMode = AlarmMode.ALARM_MODE_1;
                    break;
                case 2:
                    alarmMode = AlarmMode.ALARM_MODE_2;
                    break;
                case 3:
                    alarmMode = AlarmMode.ALARM_MODE_3;
                    break;
            }
        }
        else
        {
            alarmMode = AlarmMode.OFF;
        }
    }

    private void updateLock(byte[] data) throws DeviceException {
        Lock lock = new Lock(data);
        this.locked = lock.isLocked();
    }

    /**
     * Handles command 0xC0; batteryLocked is kept apart from the ride lock set by 0x34.
     */
    private void updateBatteryLock(byte[] data) throws DeviceException {
        BatteryLock batteryLock = new BatteryLock(data);
        this.batteryLocked = batteryLock.isBatteryLocked();
    }

    /**
     * Copies max speed, drive mode and the start, cruise, gear and sensitivity settings into flat
     * fields. It then keeps the parsed RideSet itself, so getRideSet returns the reported settings
     * instead of the default. The local variable shadows the field, which is why the last
     * assignment needs this.
     */
    private void updateRideSet(byte[] data) throws DeviceException {
        RideSet rideSet = new RideSet(data);
        this.maxSpeed = rideSet.getMaxSpeed();
        this.driveMode = rideSet.getDriveMode();
        this.skateStartNeccessary = rideSet.isSkateStartNecessary();
        this.cruiseEnabled = rideSet.isCruiseEnabled();
        this.threeGearEnabled = rideSet.isThreeGearEnable();
        this.throttleSenseAuto = rideSet.isThrottleSenseAuto();
        this.throttleSenseValue = rideSet.getThrottleSense();
        this.ebsSenseAuto = rideSet.isEbsSenseAuto();
        this.ebsSenseValue = rideSet.getEbsSense();

        this.rideSet = rideSet;
    }


    /**
     * These boxed getters return null until the reply carrying the value has been decoded.
     */
    public Boolean isPowerOn() {
        return powerOn;
    }

    public Boolean isLocked() {
        return locked;
    }

    public LightMode getLightMode() {
        return lightMode;
    }

    public AlarmMode getAlarmMode() {
        return alarmMode;
    }

    /**
     * Already divided by 100.0 from the raw reading.
     */
    public Double getSpeed() {
        return speed;
    }

    public Integer getMaxSpeed() {
        return maxSpeed;
    }

    public DriveMode getDriveMode() {
        return driveMode;
    }

    public Boolean isSkateStartNeccessary() {
        return skateStartNeccessary;
    }

    public Integer getVehicleBatteryValue() {
        return vehicleBatteryValue;
    }

    public Integer getIotBatteryValue() {
        return iotBatteryValue;
    }

    /**
     * Comes from the BatInfo1 reply (0x28), not from VehicleInfo2.
     */
    public Boolean getVehicleBatteryCharging() {
        return vehicleBatteryIsCharging;
    }

    public Integer getTripTime() {
        return tripTime;
    }

    /**
     * Already ten times the raw reading.
     */
    public Integer getTripDistance() {
        return tripDistance;
    }

    public Integer getEcuTemperature() {
        return ecuTemperature;
    }

    public Integer getMotorTemperature() {
        return motorTemperature;
    }

    public EcuStatus getEcuStatus() {
        return ecuStatus;
    }

    public Boolean isEAbsBrakeActivated() {
        return eAbsBrakeActivated;
    }

    public Boolean isOnSide() {
        return onSide;
    }

    public Boolean isBatteryCheck() {
        return batteryCheck;
    }

    public Boolean isIotCheck() {
        return iotCheck;
    }

    public Boolean isControllerCheck() {
        return controllerCheck;
    }

    public Boolean isCruiseEnabled() {
        return cruiseEnabled;
    }

    public Boolean isThreeGearEnabled() {
        return threeGearEnabled;
    }

    public Boolean isThrottleSenseAuto() {
        return throttleSenseAuto;
    }

    public Integer getThrottleSenseValue() {
        return throttleSenseValue;
    }

    public Boolean isEbsSenseAuto() {
        return ebsSenseAuto;
    }

    public Integer getEbsSenseValue() {
        return ebsSenseValue;
    }

    /**
     * After only one of the BatInfo1 and BatInfo2 replies, only that reply's values are filled in.
     */
    public VehicleBatteryDetails getVehicleBatteryDetails() {
        return vehicleBatteryDetails;
    }

    /**
     * Null until both an ICCID and an MCC number are known; the returned object keeps changing
     * with later updates.
     */
    public NetworkInfo getNetworkInfo() {
        return networkInfo;
    }

    /**
     * Null until both a latitude and a longitude are known; later GPS replies change the returned
     * object in place.
     */
    public GpsData getGpsData() {
        return gpsData;
    }

    public VersionInfo getVersionInfo() {
        return versionInfo;
    }

    /**
     * Returns the default from defaultRideSet, or the constructor argument, until a 0x35 reply
     * replaces it.
     */
    public RideSet getRideSet()
    {
        return rideSet;
    }


    /**
     * Returns the default or the constructor argument until a 0x17 reply replaces it.
     */
    public CommunicationInterval getComInterval()
    {
        return comInterval;
    }

}
