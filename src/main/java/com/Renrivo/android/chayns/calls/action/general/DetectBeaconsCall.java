/*
 * Passes beacon-detection settings unchanged to detectBeacons. The fields are either assigned
 * after the empty constructor runs or set through the full constructor. The getters expose them
 * without changing them.
 */
package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;

public class DetectBeaconsCall extends BaseChaynsCall {

    /**
     * Handed to the host as this same array. getBeaconIds returns the same reference, so any
     * change made through it is seen by the call.
     */
    private String[] beaconIds;
    private int timeout;
    private boolean cancel;
    private String notificationTitle;
    private String notificationText;

    /**
     * Leaves every field at its Java default: null for the array and strings, 0 for timeout and
     * false for cancel.
     */
    public DetectBeaconsCall(){

    }

    public DetectBeaconsCall(String[] beaconIds, int timeout, boolean cancel, String notificationTitle,
                             String notificationText){
        this.beaconIds = beaconIds;
        this.timeout = timeout;
        this.cancel = cancel;
        this.notificationTitle = notificationTitle;
        this.notificationText = notificationText;
    }

    @Override
    public void call(BaseCallsInterface _requestHandler) {
        _requestHandler.getCallInterface().detectBeacons(beaconIds, timeout, cancel, notificationTitle, notificationText);
    }

    public int getTimeout() {
        return timeout;
    }

    public boolean isCancel() {
        return cancel;
    }

    public String getNotificationTitle() {
        return notificationTitle;
    }

    public String getNotificationText() {
        return notificationText;
    }

    public String[] getBeaconIds() {
        return beaconIds;
    }
}
