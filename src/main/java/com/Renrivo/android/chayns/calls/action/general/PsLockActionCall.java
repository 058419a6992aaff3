/*
 * Sends a lock action for a booking to the host call interface and returns the outcome to a
 * JavaScript callback. call passes booking and lockActions to sendPsLockAction, and each
 * PsLockActionResult delivered to the Callback is injected under callback. PsLockActions,
 * PsLockAdminSettings, PsLockBooking and PsLockSdkSettings hold the request data and expose it
 * only through getters. PsLockActionResult and PsLockActionStateResult shape the response.
 */
package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired;
import com.Renrivo.android.chayns.calls.data.Callback;

import java.util.ArrayList;

public class PsLockActionCall extends BaseChaynsCall {
    @Override
    public void call(final BaseCallsInterface _requestHandler) {
        // booking and lockActions are forwarded as they stand, and call tests neither them nor
        // callback before use.
        _requestHandler.getCallInterface().sendPsLockAction(this.booking, this.lockActions, new Callback<PsLockActionResult>() {
            @Override
            public void callback(PsLockActionResult _result) {
                injectJavascript(_requestHandler, callback, _result);
            }
        });
    }

    @JSONRequired
    private PsLockActions lockActions;

    @JSONRequired
    private PsLockBooking booking;

    @JSONRequired
    private String callback;

    public PsLockActionCall() {}

    public static class PsLockActionResult {
        /**
         * The result stores state as an Integer rather than as State, so whoever builds it passes
         * the numeric code; for example, CONNECTED.getValue() is 4.
         */
        public enum State {
            SEARCHING(1),
            FOUND(2),
            CONNECTING(3),
            CONNECTED(4),
            COMMAND_EXCECUTED(5);

            private int value;

            State(int _value) {
                value = _value;
            }

            public int getValue() {
                return value;
            }
        }

        private Integer state;
        /**
         * final fixes the list reference at construction, but its contents are not copied and can
         * still change.
         */
        private final ArrayList<PsLockActionStateResult> lockInfos;
        /**
         * Typed as Object, so the builder may put any value here, including null.
         */
        private Object lockException;

        public PsLockActionResult(Integer state, ArrayList<PsLockActionStateResult> lockInfos, Object lockException) {
            this.state = state;
            this.lockInfos = lockInfos;
            this.lockException = lockException;
        }
    }

    public static class PsLockActionStateResult {
        private Boolean doorClosed;
        private Boolean locked;
        private String lockName;
        /**
         * A Byte holds -128 to 127, which covers a percentage from 0 to 100.
         */
        private Byte batteryPercentage;
        private Integer openTime;

        public PsLockActionStateResult(String lockName, Boolean doorClosed, Boolean locked, Byte batteryPercentage, Integer openTime) {
            this.doorClosed = doorClosed;
            this.locked = locked;
            this.lockName = lockName;
            this.batteryPercentage = batteryPercentage;
            this.openTime = openTime;
        }
    }

    /**
     * Has no setters and no constructor arguments, so every field is filled from outside. unlock
     * starts as null, so an absent flag can be told apart from false.
     */
    public class PsLockActions {
        private PsLockSdkSettings initSdk;
        private String unlockKey;
        private Boolean unlock = null;
        private PsLockAdminSettings adminSettings;

        public PsLockSdkSettings getInitSdk() {
            return this.initSdk;
        }
        public Boolean getUnlock() {
            return this.unlock;
        }
        public String getUnlockKey() {
            return this.unlockKey;
        }
        public PsLockAdminSettings getAdminSettings() {
            return this.adminSettings;
        }
    }

    /**
     * All fields are Strings or boxed, so each getter returns null for a setting that was not
     * given.
     */
    public class PsLockAdminSettings {
        private String adminKey;
        private String newUnlockKey;
        private String newAdminKey;
        private String newName;
        private Integer newOpenTime;

        public String getAdminKey() {
            return this.adminKey;
        }
        public String getNewUnlockKey() {
            return this.newUnlockKey;
        }
        public String getNewAdminKey() {
            return this.newAdminKey;
        }
        public String getNewName() {
            return this.newName;
        }
        public Integer getNewOpenTime() {
            return this.newOpenTime;
        }
    }

    /**
     * The timestamps are primitive longs, so a missing value reads as 0 rather than null.
     */
    public class PsLockBooking {
        private String lockName;
        private long beginTimestampMs;
        private long endTimestampMs;

        public String getLockName() {
            return this.lockName;
        }
        public long getBeginTimestampMs() {
            return this.beginTimestampMs;
        }
        public long getEndTimestampMs() {
            return this.endTimestampMs;
        }
    }

    /**
     * All fields are boxed, so each getter returns null for a setting that was not supplied, and
     * callers must check before unboxing.
     */
    public class PsLockSdkSettings {
        private Integer authenticationTimeoutMs;
        private Integer scanTimeoutMs;
        private Integer connectTimeoutMs;
        private Integer actionTimeoutMs;
        private Integer actionPauseMs;
        private Integer scanMode;
        private Integer matchMode;
        private Integer maxCommandQueueSize;
        private Boolean forceAuthentication;
        private Integer fallbackCommandExecutionTimeout;
        private String validateBookingUrl;

        public Integer getFallbackCommandExecutionTimeout() {
            return this.fallbackCommandExecutionTimeout;
        }
        public String getValidateBookingUrl() {
            return this.validateBookingUrl;
        }
        public Integer getAuthenticationTimeoutMs() {
            return this.authenticationTimeoutMs;
        }
        public Integer getScanTimeoutMs() {
            return this.scanTimeoutMs;
        }
        public Integer getConnectTimeoutMs() {
            return this.connectTimeoutMs;
        }
        public Integer getActionTimeoutMs() {
            return this.actionTimeoutMs;
        }
        public Integer getActionPauseMs() {
            return this.actionPauseMs;
        }
        public Integer getScanMode() {
            return this.scanMode;
        }
        public Integer getMatchMode() {
            return this.matchMode;
        }
        public Integer getMaxCommandQueueSize() {
            return this.maxCommandQueueSize;
        }
        public Boolean getForceAuthentication() {
            return this.forceAuthentication;
        }
    }
}
