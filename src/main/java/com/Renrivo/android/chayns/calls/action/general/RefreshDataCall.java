/*
 * Asks the host call interface to refresh data of a given type and reports the refreshed data type
 * to a JavaScript callback. call forwards the int type to refreshData only when callback is set.
 * Each DATA_TYPE that comes back is turned into a RefreshDataCallResponse holding that constant's
 * int value.
 */
package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired;
import com.Renrivo.android.chayns.calls.data.Callback;

public class RefreshDataCall extends BaseChaynsCall {

    /**
     * A primitive int, so it is 0 unless set, and 0 matches none of the DATA_TYPE values.
     */
    private int type;

    @JSONRequired
    private String callback;

    public RefreshDataCall() {}

    public static class RefreshDataCallResponse {
        private int type;

        public RefreshDataCallResponse(int _type) {
            type = _type;
        }
    }

    /**
     * Each value is a distinct power of two, so an OR of several can still be taken apart; for
     * example, LOCATION_DATA | USER_DATA is 1 | 4 = 5.
     */
    public enum DATA_TYPE {
        LOCATION_DATA(1), // LocationData
        DEVICE_DATA(2), // DeviceData
        USER_DATA(4), // LocationUserData
        TAPPS(8), // Apps
        BEACONS(16), // Beacons
        CHAYNS_ID(32), // ChaynsIdData
        CHAYNS_ID_CONTENT(64), // ChaynsIdData with current page content
        RENEW_TOKEN(128); // Refresh user token

        private int value;

        DATA_TYPE(int _value) {
            value = _value;
        }

        public int getValue() {
            return value;
        }
    }

    @Override
    public void call(final BaseCallsInterface _requestHandler) {
        if (this.callback != null) {
            _requestHandler.getCallInterface().refreshData(type, new Callback<DATA_TYPE>() {
                @Override
                public void callback(DATA_TYPE _data) {
                    // Sends the constant's numeric code, not its name; for example, TAPPS is sent
                    // as 8.
                    injectJavascript(_requestHandler, callback, new RefreshDataCallResponse(_data.getValue()));
                }
            });
        }
    }
}
