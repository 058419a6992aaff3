/*
 * Result of creating a beacon, holding its major and minor ids. It also declares the callback
 * interface that delivers either this result or a BeaconException, and an enum of error kinds.
 */
package com.Renrivo.android.slitte.data.model;

import com.Renrivo.android.chayns.calls.action.general.AssembleRedBearBeaconCall;
import com.google.gson.annotations.SerializedName;

public class RedBearBeaconCreateResponse {
    /**
     * The serialized names match the field names, so the JSON keys majorId and minorId map here;
     * as primitives, they stay at 0 when the keys are absent.
     */
    @SerializedName("majorId")
    private int majorId;
    @SerializedName("minorId")
    private int minorId;

    public RedBearBeaconCreateResponse(int majorId, int minorId) {
        this.majorId = majorId;
        this.minorId = minorId;
    }

    public int getMajorId() {
        return majorId;
    }

    public int getMinorId() {
        return minorId;
    }

    @Override
    public String toString() {
        return "RedBearBeaconCreateResponse, majorId: " + majorId + ", minorId:" + minorId;
    }

    public interface Callback {
        void onResponseReceived(final RedBearBeaconCreateResponse response);
        void onError(AssembleRedBearBeaconCall.AssembleRedBearBeaconResult.BeaconException beaconException);
    }

    public enum ErrorType {
        UNAUTHORIZED, CHECK_PERMISSION_FAILED, UNKNOWN
    }
}
