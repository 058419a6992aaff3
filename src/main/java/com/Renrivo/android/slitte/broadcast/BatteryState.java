/*
 * Takes a snapshot of the device battery from the sticky battery-changed broadcast and exposes it
 * through getters. The constructor reads the snapshot once, and calling getBatteryState again
 * refreshes the fields. Most getters return the raw broadcast values, while voltage and
 * temperature are rescaled when read. From Android M on, the charging state is asked live from
 * BatteryManager.
 */
package com.Renrivo.android.slitte.broadcast;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;

public class BatteryState{

    static final String TAG = BatteryState.class.getName();

    private Context mContext;

    /**
     * Holds the raw broadcast value in millivolts until getVoltage first rescales it to volts in
     * place.
     */
    private float mVoltage;		//3.978
    private float mCurrent;		//not supported by Android API
    /**
     * Raw broadcast value in tenths of a degree Celsius; getTemperature divides it by 10.
     */
    private float mTemperature;	//33
    private int mLevel;			//79
    private int mScale;			//100
    private int mPlugged;		//1 AC, 2 USB, 4 Wireless
    private int mStatus;		//2 CHARGING, 3 DISCHARGING, 1 UNKNOWN, 4 NOT_CHARGING, 5 FULL
    private boolean mChargingEnabled; // false
    private String mBatteryStatus;

    /**
     * Constructor
     */
    @SuppressWarnings("ResourceType")
    public BatteryState(Context pContext) {
        mContext = pContext;

        // Reads the battery snapshot at once so the getters hold data right after construction.
        getBatteryState();
    }


    public void getBatteryState(){
        // Passing a null receiver registers nothing and just returns the last sticky battery
        // intent, or null if there is none.
        Intent i = mContext.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        // With no sticky intent every field keeps its previous value, which is zero after
        // construction; a missing extra becomes -1.
        if(i != null){
            mStatus = i.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            mPlugged = i.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
            mVoltage  = i.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1);
            mTemperature = i.getIntExtra(BatteryManager.EXTRA_TEMPERATURE,-1);
            mLevel = i.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            mScale = i.getIntExtra(BatteryManager.EXTRA_SCALE,-1);
            // Must run after mStatus is set, since getStatusString reads it.
            mBatteryStatus = getStatusString();
        }
    }

    public int getStatus(){
        return mStatus;
    }

    public String getStatusString(){
        String s = "";
        // Any status outside the five known constants, such as -1 from a missing extra, yields an
        // empty string.
        switch( mStatus){
            case BatteryManager.BATTERY_STATUS_CHARGING:
                s = "CHARGING";
                break;
            case BatteryManager.BATTERY_STATUS_DISCHARGING:
                s = "DISCHARGING";
                break;
            case BatteryManager.BATTERY_STATUS_FULL:
                s = "FULL";
                break;
            case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
                s = "NOT CHARGING";
                break;
            case BatteryManager.BATTERY_STATUS_UNKNOWN:
                s = "UNKNOWN";
                break;
        }
        return s;
    }

    public int getPlugged(){
        return mPlugged;
    }

    public float getVoltage(){
        // Values above 1000 are taken as millivolts and truncated to one decimal place in volts:
        // 3978 becomes 39.78, then 39, then 3.9. The field is overwritten, so later calls skip
        // this step and return 3.9.
        if(mVoltage > 1000){
            mVoltage = ((int)((mVoltage / 1000f) * 10f)) / 10f;
        }
        return mVoltage;
    }

    public float getTemperature(){
        // Float division turns tenths of a degree into degrees, for example 330 becomes 33.0.
        return mTemperature / 10;
    }

    public int getLevel(){
        return mLevel;
    }

    public int getScale(){
        return mScale;
    }
    public boolean getChargingEnabled()
    {

        BatteryManager bm = (BatteryManager) mContext.getSystemService(Context.BATTERY_SERVICE);

        // BatteryManager.isCharging exists only from Android M; below that the stored flag is
        // returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return bm.isCharging();

        } else {
            return mChargingEnabled;
        }
    }



    public String getPluggedType()
    {
        final int plugType = getPlugged();
        final boolean isUsb = plugType == BatteryManager.BATTERY_PLUGGED_USB;
        final boolean isAc = plugType == BatteryManager.BATTERY_PLUGGED_AC;
        final boolean isWireless = plugType == BatteryManager.BATTERY_PLUGGED_WIRELESS;

        System.out.println("");

        String pluggedType = "";
        // Plug types other than USB, AC or wireless, including 0 for unplugged and -1 for a
        // missing extra, give an empty string.
        if (isUsb)
        {
            pluggedType = "USB";
        }
        else if (isAc)
        {
            pluggedType = "AC";
        }
        else if (isWireless)
        {
            pluggedType = "WIRELESS";
        }
        return pluggedType;
    }

    public float getCurrent() {
        // Reports -1 on every call, and the field is reset each time.
        mCurrent = -1;
        return mCurrent;
    }
    /**
     *  Candidate sysfs files holding the battery current on various devices.
     */
    private static final String[] currentFilePaths = {
                                                        "/sys/class/power_supply/battery/current_now",
                                                        "/sys/class/power_supply/battery/current_avg",
                                                        "/sys/class/power_supply/battery/chg_current_adc",
                                                        "/sys/class/power_supply/smb347-battery/current_now",
                                                        "/sys/class/power_supply/battery/batt_current",
                                                        "/sys/class/power_supply/battery/BatteryAverageCurrent",
                                                        "/sys/class/power_supply/battery/input_current_settled",
                                                    };
}
