package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired;
import com.Renrivo.android.chayns.calls.data.Callback;

public class StoreIWeechBookingCall extends BaseChaynsCall {

    @JSONRequired
    private IWeechStoredBooking[] bookings;
    private Settings settings;
    private String callback;

    @Override
    public void call(final BaseCallsInterface bci) {
        bci.getCallInterface().storeIWeechBooking(bookings != null ? bookings : new IWeechStoredBooking[0], settings, new Callback<StoreIWeechBookingResponse>() {
            @Override
            public void callback(StoreIWeechBookingResponse response) {
                injectJavascript(bci, StoreIWeechBookingCall.this.callback, response);
            }
        });
    }

    public static class IWeechStoredBooking {
        private String id;
        private String bikeName;
        private String validateBookingUrl;
        private Integer retryUnlockCount;
        private String bleAuthKey;
        private Boolean forceUnlock;
        private Long minBeaconLostTimeMs;
        private String beaconId;
        private Long beginTimestampMs;
        private Long endTimestampMs;

        public String getId() {
            return id;
        }

        public String getBikeName() {
            return bikeName;
        }

        public String getValidateBookingUrl() {
            return validateBookingUrl;
        }

        public Integer getRetryUnlockCount() {
            return retryUnlockCount;
        }

        public String getBleAuthKey() {
            return bleAuthKey;
        }

        public Boolean getForceUnlock() {
            return forceUnlock;
        }

        public Long getMinBeaconLostTimeMs() {
            return minBeaconLostTimeMs;
        }

        public String getBeaconId() {
            return beaconId;
        }

        public Long getBeginTimestampMs() {
            return beginTimestampMs;
        }

        public Long getEndTimestampMs() {
            return endTimestampMs;
        }
    }

    public static class Settings {
        private String pinRequestUrl;
    }

    public static class StoreIWeechBookingResponse {
        private int storedBookings;

        public StoreIWeechBookingResponse(int storedBookings) {
            this.storedBookings = storedBookings;
        }
    }
}
