package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired;
import com.Renrivo.android.chayns.calls.data.Callback;

public class WatchdogCall extends BaseChaynsCall {

    @JSONRequired
    private WatchDogOptions options;

    @Override
    public void call(BaseCallsInterface bci) {
        // Without options nothing changes, so an absent object neither enables nor disables the
        // watchdog.
        if (options != null) {
            bci.getCallInterface().setWatchDog(options);
        }
    }

    /**
     * Fields that are not set stay false, 0 or null. interval is passed on without unit
     * conversion.
     */
    public static class WatchDogOptions {
        private boolean enabled;
        private boolean ongoing;
        private long interval;
        private String fallbackUrl;

        public boolean isEnabled() {
            return enabled;
        }

        public boolean isOngoing() {
            return ongoing;
        }

        public long getInterval() {
            return interval;
        }

        public String getFallbackUrl() {
            return fallbackUrl;
        }
    }
}
