/*
 * Maps iWeech action type codes to the BLE command ids of IWeechCmdConfig, and decides whether a
 * command's result has arrived. The codes are grouped as 1xx read/write, 2xx read-only and 3xx
 * write-only. getFittingBleCommandIds picks the ids to send. notifiedDataFitsToOriginalCmd matches
 * an incoming notification id to a pending action. responseExpected and isExpectedResponseReceived
 * decide whether to wait and whether the state that IWeechData.update decoded now shows the
 * requested value. isReadAction splits reads from writes: a read is a negative value, or a null
 * string for string-valued types.
 */
package com.renrivo.labs.iweechlibrary.IWeechCmd.Enum;

import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceAction;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceActionType;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceCommand;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.Exception.DeviceException;
import com.renrivo.labs.deviceControlLibrary.Util.BaseUtil;
import com.renrivo.labs.deviceControlLibrary.Util.LogUtil;
import com.renrivo.labs.iweechlibrary.IWeechCmd.IWeechBleWriteCommand;
import com.renrivo.labs.iweechlibrary.IWeechState.IWeechData;

import java.util.ArrayList;
import java.util.List;

public class IWeechActionType extends DeviceActionType
{
    private static final String   TAG                     = BaseUtil.createTag(IWeechActionType.class);


    /*** READ, WRITE ***/
    public static final int LOCK                            = 100;
    public static final int LIGHTS                          = 101;

    /*** READ-ONLY ***/
    public static final int BATTERY_VALUE                   = 200;
    public static final int MOTOR_TEMPERATURE               = 201;
    public static final int BIKE_SERIAL                     = 202;
    public static final int BRAIN_VERSION                   = 203;
    public static final int GATT_SERVER_VERSION             = 204;
    public static final int SPEED                           = 205;
    public static final int RIDE_MODE                       = 206;
    public static final int TREADLE_POWER                   = 207;
    public static final int GPS_POSITION                    = 208;
    public static final int BRAIN_DESTINATION               = 209;
    public static final int WIFI_STATUS                     = 210;

    /**
     * getFittingBleCommandIds has no case for WRITE_STATUS, so it yields an empty list;
     * notifiedDataFitsToOriginalCmd matches it to id 1.
     */
    public static final int WRITE_STATUS                    = 211;
    public static final int READ_STATUS                     = 212;


    /*** WRITE-ONLY ***/
    public static final int SET_BLE_AUTH_KEY                = 300;
    /**
     * SET_WLAN_SSID and SET_WLAN_PSK are string-valued (see mustUseStringValue) and are both
     * matched against the wifi status notification, id 34.
     */
    public static final int SET_WLAN_SSID                   = 301;
    public static final int SET_WLAN_PSK                    = 302;


    /*********************************************************************************************************************
     * Methods
     ********************************************************************************************************************/
    public IWeechActionType( int numVal )
    {
        // The numeric code passed here is what getNumVal returns, and every switch below branches
        // on it.
        super( numVal );
    }


    /**
     * Should return all bleCommandIds (see IWeechCmdConfig.cmdId) which will cause the device
     * to do something according this action.
     *
     * @param action    important if this type has different handling for read and write
     * @param index     important if different cmds in array (which can have the same type) could
     *                  look different
     *
     * @return the list of bleCommandIds which would be needed to process this action type
     */
    @Override
    public List<Integer> getFittingBleCommandIds( DeviceAction action, int index )
    {
        // Types without a case below, such as WRITE_STATUS, SET_BLE_AUTH_KEY or an unknown code,
        // return this empty list; index is not used.
        List<Integer> result = new ArrayList<>();

        // the added values are cmdIds of IWeechCmdConfig
        switch( getNumVal() )
        {
            case BATTERY_VALUE:
                result.add( 8 );
                break;

            case BRAIN_DESTINATION:
                result.add( 23 );
                break;

            case BIKE_SERIAL:
                result.add( 16 );
                break;

            case BRAIN_VERSION:
                result.add( 18 );
                break;

            case GATT_SERVER_VERSION:
                result.add( 19 );
                break;

            case LIGHTS:
            {
                // A null action counts as a read. Example: value -1 maps to read id 6, while
                // IWeechLightMode.ON (1) or OFF (0) maps to write id 15.
                if( action == null || isReadAction( action ) )
                {
                    result.add( 6 );
                }
                else
                {
                    result.add( 15 );
                }

                break;
            }

            case LOCK:
            {
                // Same split as LIGHTS: a null action or a read maps to id 5, and a write maps to
                // id 14.
                if( action == null || isReadAction( action ) )
                {
                    result.add( 5 );
                }
                else
                {
                    result.add( 14 );
                }

                break;
            }

            case MOTOR_TEMPERATURE:
                result.add( 7 );
                break;

            case READ_STATUS:
                result.add( 2 );
                break;

            case RIDE_MODE:
                result.add( 10 );
                break;

            case SET_WLAN_PSK:
                result.add( 36 );
                break;

            case SET_WLAN_SSID:
                result.add( 35 );
                break;

            case SPEED:
                result.add( 9 );
                break;

            case TREADLE_POWER:
                result.add( 11 );
                break;

            case WIFI_STATUS:
                result.add( 34 );
                break;

            // GPS is the only type needing two ids; IWeechData.update decodes id 13 into longitude
            // and id 12 into latitude.
            case GPS_POSITION:
                // longitude, latitude
                result.add( 13 );
                result.add( 12 );
                break;
        }

        return result;
    }


    /**
     * Should return all bleCommands which have to be done to complete this action.
     * In general it might be that it should return the same list as
     * getFittingBleCommandIds but in some cases it would be
     * enough to complete one of the commands to finish this action.
     *
     * @return the list of bleCommandIds which would be needed to process this action type
     */
    @Override
    public List<Integer> getNecessaryBleCommandIds( DeviceAction action, int index )
    {
        // Since both lists are equal, a GPS action completes only after both 13 and 12 are done.
        return getFittingBleCommandIds( action, index );
    }
    

    /**
     * Branches on action.getType() rather than on this object's code, so the result depends only
     * on the action. For LOCK and LIGHTS only the read ids 5 and 6 match, so write ids 14 and 15
     * never complete an action here. Unknown types give false.
     */
    public boolean notifiedDataFitsToOriginalCmd( DeviceAction action, int receivedCommandId )
    {
        int type = action.getType();

        switch( type )
        {
            case IWeechActionType.LOCK:
                return receivedCommandId == 5;

            case IWeechActionType.LIGHTS:
                return receivedCommandId == 6;

            case IWeechActionType.BATTERY_VALUE:
                return receivedCommandId == 8;

            case IWeechActionType.BIKE_SERIAL:
                return receivedCommandId == 16;

            case IWeechActionType.BRAIN_DESTINATION:
                return receivedCommandId == 23;

            case IWeechActionType.BRAIN_VERSION:
                return receivedCommandId == 18;

            case IWeechActionType.GATT_SERVER_VERSION:
                return receivedCommandId == 19;

            case IWeechActionType.MOTOR_TEMPERATURE:
                return receivedCommandId == 7;

            case IWeechActionType.RIDE_MODE:
                return receivedCommandId == 10;

            case IWeechActionType.SPEED:
                return receivedCommandId == 9;

            case IWeechActionType.TREADLE_POWER:
                return receivedCommandId == 11;

            case IWeechActionType.GPS_POSITION:
                // Either GPS notification alone counts as fitting, unlike
                // getNecessaryBleCommandIds, which lists both.
                return receivedCommandId == 13 || receivedCommandId == 12;

            case IWeechActionType.WIFI_STATUS:
                return receivedCommandId == 34;

            case IWeechActionType.WRITE_STATUS:
                return receivedCommandId == 1;

            case IWeechActionType.READ_STATUS:
                return receivedCommandId == 2;

            case SET_WLAN_SSID:
            case SET_WLAN_PSK:
                // Both wlan settings are confirmed through the wifi status notification, which
                // IWeechData parses into ssid and connection flags.
                return receivedCommandId == 34;

            default:
                return false;
        }
    }

    /**
     * Read actions and write actions of LOCK and LIGHTS expect a response
     */
    @Override
    public boolean responseExpected( DeviceAction action, int receivedCommandId )
    {
        // The base class can veto first; only when it allows a response does the type-specific
        // rule below apply.
        if( !super.responseExpected( action, receivedCommandId) )
            return false;

        // write action?
        if( action != null && !isReadAction( action ) )
        {
            // For writes, only LIGHTS and LOCK wait for a response; writes of any other type,
            // including the wlan settings, reach the final false.
            switch( getNumVal() )
            {
                case LIGHTS:
                case LOCK:
                    return true;
            }
        }
        else
        {
            // Reads, and a null action, always expect a response.
            return true;
        }

        return false;
    }


    /**
     * Compares the requested value with state that IWeechData.update already decoded, so it must
     * run after the matching notification was applied. Reads return true at once. The action must
     * not be null, because isReadAction reads its values without a null check.
     */
    public boolean isExpectedResponseReceived(DeviceCommand writeCommand, DeviceAction action, IWeechData iweechData )
            throws DeviceException
    {
        // read action => response received
        if( isReadAction( action ) )
        {
            return true;
        }

        // response received?
        switch( action.getType() )
        {
            case LIGHTS:
            {
                // A null field in IWeechData means the state was not reported yet and gives false.
                // Example: OFF is requested and the light status byte was 2; lightsOn is false, so
                // OFF counts as reached even though auto mode is on.
                if( action.getValue() == null )
                    return false;
                else if( action.getValue() == IWeechLightMode.ON )
                    return iweechData.isLightsOn() != null && iweechData.isLightsOn();
                else if( action.getValue() == IWeechLightMode.OFF )
                    return iweechData.isLightsOn() != null && !iweechData.isLightsOn();
                else if( action.getValue() == IWeechLightMode.AUTO )
                    return iweechData.isLightModeAuto() != null && iweechData.isLightModeAuto();

                return false;
            }

            case LOCK:
            {
                if( action.getValue() == null )
                    return false;

                // Only LOCKED and UNLOCKED can succeed; any other mode returned by the conversion
                // gives false. A notified stolen state (3) sets unlocked to false, so it satisfies
                // a LOCKED request.
                byte lockMode = IWeechBleWriteCommand.getIWeechLockModeByActionValue( action.getValue() );
                return ( lockMode == IWeechLockMode.UNLOCKED && iweechData.getUnlocked() != null && iweechData.getUnlocked() )
                       || ( lockMode == IWeechLockMode.LOCKED && iweechData.getUnlocked() != null && !iweechData.getUnlocked() );
            }

            // Both settings are verified through the SET_WLAN_SSID action of the same
            // writeCommand. So a command without that action, or with a null ssid string, never
            // returns true. The device must report wlanConnected true and the same ssid.
            case SET_WLAN_SSID:
            case SET_WLAN_PSK:
            {
                // New ssid was set?
                if( iweechData.getWlanConnected() != null && iweechData.getWlanConnected() )
                {
                    // check new wlan ssid
                    DeviceAction wlanSsidAction = writeCommand.getAction( IWeechActionType.SET_WLAN_SSID );
                    if( wlanSsidAction != null && wlanSsidAction.getStringValue() != null )
                    {
                        String wlanSsid = iweechData.getWlanSsid();
                        if( wlanSsid != null && wlanSsid.equals( wlanSsidAction.getStringValue() ) )
                            return true;

                        // A mismatch only logs and falls through to false, so the caller keeps
                        // waiting.
                        LogUtil.w( TAG, "wlan ssid: " + wlanSsidAction.getStringValue() + " was not set, ssid set on iWeech: " + wlanSsid );
                    }
                }

                return false;
            }
        }

        // Write types with no case above never report their response as received.
        return false;
    }

    @Override
    public boolean isSupported()
    {
        // Base class types come first; after that, all 18 codes declared in this class are
        // supported, and any other code is not.
        if( super.isSupported() )
            return true;
        
        switch( getNumVal() )
        {
            case LOCK:
            case LIGHTS:
            case BATTERY_VALUE:
            case MOTOR_TEMPERATURE:
            case BIKE_SERIAL:
            case BRAIN_VERSION:
            case GATT_SERVER_VERSION:
            case SPEED:
            case RIDE_MODE:
            case TREADLE_POWER:
            case GPS_POSITION:
            case BRAIN_DESTINATION:
            case WIFI_STATUS:
            case WRITE_STATUS:
            case READ_STATUS:
            case SET_BLE_AUTH_KEY:
            case SET_WLAN_SSID:
            case SET_WLAN_PSK:
                return true;
        }
        
        return false;
    }

    @Override
    public boolean mustUseStringValue()
    {
        // These three types carry their payload in getStringValue instead of the numeric value,
        // which changes how isReadAction tells a read from a write.
        switch( getNumVal() )
        {
            case SET_BLE_AUTH_KEY:
            case SET_WLAN_PSK:
            case SET_WLAN_SSID:
                return true;
        }

        return false;
    }

    @Override
    public boolean isReadAction( DeviceAction action )
    {
        // For string types, a null string means read. For numeric types, any negative value means
        // read and zero or more means write. Zero cannot mark a read because it is
        // IWeechLightMode.OFF. Example: LIGHTS with -1 reads, and with 0 writes OFF.
        if( mustUseStringValue() )
        {
            if( action.getStringValue() == null )
                return true;
            else
                return false;
        }
        else
        {
            // -1 is used for the read action!
            if( action.getValue() >= 0 )
            {
                return false;
            }

            // read action: we need -1 for the read action because 0 is already used for the lightmode off!
            return true;
        }
    }
}
