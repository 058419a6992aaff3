/*
 * Keeps the latest known state of an iWeech bike and decodes each BLE read notification into that
 * state. update() casts the incoming command and finds its characteristic's config by UUID. It
 * then switches on the config's command id to one private decoder, which overwrites only the
 * fields that payload carries. Every field except the auth flag starts as null, so callers can
 * tell "never received" apart from a real value. Each field keeps its last value until a later
 * payload of the same kind replaces it.
 */
package com.renrivo.labs.iweechlibrary.IWeechState;

import com.renrivo.labs.deviceControlLibrary.DeviceCmd.BleReadCommand;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceData;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.Exception.DeviceException;
import com.renrivo.labs.deviceControlLibrary.Util.BaseUtil;
import com.renrivo.labs.deviceControlLibrary.Util.LogUtil;
import com.renrivo.labs.iweechlibrary.IWeechCmd.IWeechBleReadCommand;
import com.renrivo.labs.iweechlibrary.IWeechCmd.IWeechCmdConfig;

public class IWeechData extends DeviceData
{
    private static final String TAG = BaseUtil.createTag(IWeechData.class);

    // --- BLE AUTH ---
    private boolean bleAuthOk = false;
    /**
     * A primitive flag, so it reads false, not null, until an auth payload arrives.
     */
    public  boolean isBleAuthOk(){ return bleAuthOk; }

    // --- LOCK ---
    private Boolean unlocked = null;
    public Boolean isUnlocked(){ return unlocked; }
    /**
     * Returns the same field as isUnlocked(); the two getters cannot disagree.
     */
    public Boolean getUnlocked() { return unlocked; }

    private Boolean stolen = null;
    public Boolean isStolen(){ return stolen; }

    // --- BAT_VAL ---
    private Byte batVal = null;
    public Byte getBatVal(){ return batVal; }

    // --- MOTOR_TEMPERATURE ---
    private Double motorTemperature = null;
    public Double getMotorTemperature(){ return motorTemperature; }

    // --- LIGHTS ---
    private Boolean lightsOn = null;
    public Boolean isLightsOn(){ return lightsOn; }

    private Boolean lightModeAuto = null;
    public Boolean isLightModeAuto(){ return lightModeAuto; }

    // --- BIKE_SERIAL ---
    private String bikeSerial = null;
    public String getBikeSerial(){ return bikeSerial; }

    // --- BRAIN_VERSION ---
    private String brainVersion = null;
    public String getBrainVersion(){ return brainVersion; }

    // --- BRAIN_DESTINATION ---
    private String brainDestination = null;
    public String getBrainDestination(){ return brainDestination; }

    // --- GATT_SERVER_VERSION ---
    private String gattServerVersion = null;
    public String getGattServerVersion(){ return gattServerVersion; }

    // --- SPEED ---
    private Integer speed = null;
    public Integer getSpeed(){ return speed; }

    // --- RIDE_MODE ---
    private Byte rideMode = null;
    public Byte getRideMode(){ return rideMode; }

    // --- TREADLE_POWER ---
    private Double treadlePower = null;
    public Double getTreadlePower(){ return treadlePower; }

    // --- GPS_POSITION ---
    private Double longitude = null;
    public Double getLongitude(){ return longitude; }

    private Double latitude = null;
    public Double getLatitude(){ return latitude; }

    // --- WRITE_STATUS ---
    private String writeStatus = null;
    public String getWriteStatus(){ return writeStatus; }

    // --- WIFI_STATUS ---
    private String wlanSsid = null;
    public String getWlanSsid(){ return wlanSsid; }

    private Boolean updateServerReachableOverWlan = null;
    public Boolean isUpdateServerReachableOverWlan(){ return updateServerReachableOverWlan; }

    private Boolean wlanConnected = null;
    public Boolean getWlanConnected(){ return wlanConnected; }

    private Boolean wlanConfigured = null;
    public Boolean isWlanConfigured(){ return wlanConfigured; }

    private String rawWlanStatus = null;
    public String getRawWlanStatus(){ return rawWlanStatus; }

    // --- READ_STATUS ---
    private String readStatus = null;
    public String getReadStatus(){ return readStatus; }


    
    
    /************************************************* METHODS ********************************************************/

    @Override
    public boolean update( BleReadCommand notifiedCommand) throws DeviceException
    {
        // A command of any other subclass fails this cast with a ClassCastException before any
        // state changes.
        IWeechBleReadCommand command = (IWeechBleReadCommand)notifiedCommand;
        byte[] data = command.getData();
        // Every decoder reads data[0] or more, so this check keeps the one-byte decoders from
        // throwing ArrayIndexOutOfBoundsException on an empty payload.
        if( data.length == 0 )
        {
            LogUtil.w( TAG, "update iWeech data, data.length == 0" );
            return false;
        }

        // An unknown UUID yields null here, and the notification is reported as not handled.
        IWeechCmdConfig iweechCmdCfg = IWeechCmdConfig.getByCharUuid(command.getCharacteristicUuid());
        if( iweechCmdCfg == null )
        {
            LogUtil.w( TAG, "update iWeech data, unknown read characteristic" );
            return false;
        }
        
        // cmdIds of IWeechCmdConfig
        switch( iweechCmdCfg.getCmdId() )
        {
            // A true result only means a decoder ran, not that a field changed: for example, a
            // two-byte speed payload reaches updateSpeed, is skipped by its length check, and
            // update still returns true.
            case 0:
                updateBleAuth( data );
                break;
                
            case 5:
                updateLockMode( data );
                break;

            case 8:
                updateBatVal( data );
                break;

            case 7:
                updateMotorTemperature( data );
                break;

            case 6:
                updateLightStatus( data );
                break;

            case 16:
                updateBikeSerial( data );
                break;

            case 18:
                updateBrainVersion( data );
                break;

            case 23:
                updateBrainDestination( data );
                break;

            case 19:
                updateGattServerVersion( data );
                break;
                
            case 9:
                updateSpeed( data );
                break;

            case 10:
                updateRideMode( data );
                break;

            case 11:
                updateTreadlePower( data );
                break;

            case 13:
                updateLongitude( data );
                break;

            case 12:
                updateLatitude( data );
                break;

            case 34:
                updateWifiStatus( data );
                break;

            case 1:
                updateWriteStatus( data );
                break;

            case 2:
                updateReadStatus( data );
                break;

            // Also reached when the UUID is known but its command id has no decoder in this
            // switch.
            default:
                // unknown characteristic
                return false;
        }

        return true;
    }



    private void updateBleAuth( byte[] data )
    {
        LogUtil.d( TAG, "updateBleAuth: " + data[0], LogUtil.createLogData( "data: " + BaseUtil.getPrettyString( data ) ) );
        // Only a first byte of exactly 1 counts as authenticated; 0, 2 or any other value sets the
        // flag to false, and later bytes are only logged.
        bleAuthOk = data[0] == 1;
    }

    private void updateLockMode( byte[] data )
    {
        // state: 2 = unlocked, 3 = stolen
        unlocked = data[0] == 2;
        // Both flags are recomputed from one byte: 2 gives unlocked=true, stolen=false; 3 gives
        // stolen=true, unlocked=false; any other value clears both.
        stolen = data[0] == 3;
    }

    private void updateBatVal( byte[] data )
    {
        // Java bytes are signed, so a raw value above 127 comes back negative, for example 0xC8
        // reads as -56.
        batVal = data[0];
    }

    /**
     * The payload must have at least four bytes; with one to three bytes, the previous temperature
     * stays. A raw value of 2534 becomes 2534 × 0.01 = 25.34.
     */
    private void updateMotorTemperature( byte[] data )
    {
        // less than 4 byte is not possible within updateMotorTemperature characteristic
        if( data.length > 3 )
        {
            // convert: uint8 to uint32 and divide by 100 because of the 2 digits after the single precision floating point
            motorTemperature = BaseUtil.getUInt( data[0], data[1], data[2], data[3] ) * Math.pow(10.0, -2.0);
        }
    }

    private void updateLightStatus( byte[] data )
    {
        // state: 1 = on, 2 = auto, 3 = on and auto
        lightsOn = data[0] == 1 || data[0] == 3;
        // A state of 3 sets both flags, 1 only lightsOn and 2 only lightModeAuto; 0 or any other
        // value clears both.
        lightModeAuto = data[0] == 2 || data[0] == 3;
    }

    private void updateBikeSerial( byte[] data )
    {
        // The whole payload is decoded with the platform default charset, so any padding or
        // trailing bytes become part of the serial text.
        bikeSerial = new String( data );
    }

    private void updateBrainVersion( byte[] data )
    {
        brainVersion = new String( data );
    }

    private void updateBrainDestination( byte[] data )
    {
        brainDestination = new String( data );
    }

    private void updateGattServerVersion( byte[] data )
    {
        gattServerVersion = new String( data );
    }

    /**
     * Unlike the other four-byte values, speed is stored unscaled, exactly as BaseUtil.getUInt
     * assembles it.
     */
    private void updateSpeed( byte[] data )
    {
        // less than 4 byte is not possible within speed characteristic
        if( data.length > 3 )
        {
            // convert: uint8 to uint32
            speed = BaseUtil.getUInt( data[0], data[1], data[2], data[3] );
        }
    }

    private void updateRideMode( byte[] data )
    {
        // state
        rideMode = data[0];
    }

    /**
     * Three implied decimals: a raw value of 12345 becomes 12.345. Short payloads leave the
     * previous power value unchanged.
     */
    private void updateTreadlePower( byte[] data )
    {
        // less than 4 byte is not possible within treadle power characteristic
        if( data.length > 3 )
        {
            // convert: uint8 to uint32 and divide by 1.000 because of the 3 digits after the single precision floating point
            treadlePower = BaseUtil.getUInt( data[0], data[1], data[2], data[3] ) * Math.pow(10.0, -3.0);
        }
    }

    /**
     * Seven implied decimals: a raw value of 134000000 becomes 13.4 degrees. The latitude decoder
     * below uses the same scaling.
     */
    private void updateLongitude( byte[] data )
    {
        // less than 4 byte is not possible within longitude characteristic
        if( data.length > 3 )
        {
            // convert: uint8 to uint32 and divide by 10.000.000 (10^-7) for decoding the position
            longitude = BaseUtil.getUInt( data[0], data[1], data[2], data[3] ) * Math.pow(10.0, -7.0);
        }
    }

    private void updateLatitude( byte[] data )
    {
        // less than 4 byte is not possible within latitude characteristic
        if( data.length > 3 )
        {
            // convert: uint8 to uint32 and divide by 10.000.000 (10^-7) for decoding the position
            latitude = BaseUtil.getUInt( data[0], data[1], data[2], data[3] ) * Math.pow(10.0, -7.0);
        }
    }


    /**
     * The text is read as colon-separated fields "type:reachable:ssid". For example, "1:1:HomeNet"
     * sets configured, connected and reachable to true and the SSID to HomeNet. Each field is
     * parsed on its own, so a bad field leaves only its own values unchanged.
     */
    private void updateWifiStatus( byte[] data )
    {
        rawWlanStatus = new String( data );

        if( rawWlanStatus.length() > 0 )
        {
            // String.split drops trailing empty strings, so "1:0:" yields two parts and takes the
            // no-SSID branch below.
            String[] splittedWlanStatus = rawWlanStatus.split( ":" );
            if( splittedWlanStatus.length > 0 )
            {
                try
                {
                    int wlanConnectionTypeInt = Integer.parseInt( splittedWlanStatus[ 0 ] );

                    // Any type of 0 or higher counts as configured, but only 1 as connected: "0"
                    // gives configured=true, connected=false, and "-1" clears both.
                    wlanConfigured = wlanConnectionTypeInt > -1;
                    wlanConnected = wlanConnectionTypeInt == 1;
                }
                catch( Exception e )
                {
                    LogUtil.w( TAG, e, "failed to parse block_0 of wifiStatus" );
                }
            }

            if( splittedWlanStatus.length > 1 )
            {
                try
                {
                    // Any number other than 1 means unreachable; text that is not a number keeps
                    // the previous value and is logged.
                    updateServerReachableOverWlan = Integer.parseInt( splittedWlanStatus[ 1 ] ) == 1;
                }
                catch( Exception e )
                {
                    LogUtil.w( TAG, e, "failed to parse block_1 of wifiStatus" );
                }
            }

            if( splittedWlanStatus.length > 2 )
            {
                String ssid = splittedWlanStatus[ 2 ];
                // An empty middle field, as in "1:0::x", keeps the previously stored SSID rather
                // than clearing it.
                if( ssid.length() > 0 )
                    wlanSsid = ssid;
            }
            else
            {
                // With fewer than three parts the SSID is cleared to an empty string, not null, so
                // it differs from "never received".
                wlanSsid = "";
            }
        }
    }

    private void updateWriteStatus( byte[] data )
    {
        // Stored as raw text with no parsing; the read status below is handled the same way.
        writeStatus = new String( data );
    }

    private void updateReadStatus( byte[] data ){ readStatus = new String( data ); }
}
