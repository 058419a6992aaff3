/*
 * Starts the app's lock assembly flow for a lock id and name with a calling code, and forwards
 * each result the interface reports to the page's callback. A result carries unlock and auth keys,
 * a numeric progress type and, on failure, a lock exception.
 */
package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired;
import com.Renrivo.android.chayns.calls.data.Callback;

public class AssembleViansLockCall extends BaseChaynsCall {
    private String lockId;
    private String lockName;
    private String callingCode;
    @JSONRequired
    private String callback;

    @Override
    public void call(final BaseCallsInterface _requestHandler) {
        //noinspection unchecked
        (_requestHandler.getCallInterface()).assembleViansLock(new Callback<AssembleViansLockResult>() {
            @Override
            public void callback(AssembleViansLockResult _data) {
                injectJavascript(_requestHandler, callback, _data);
            }
        }, callingCode, lockId, lockName);
    }

    /**
     * No constructor is declared, so instances start with all fields null and are filled through
     * the setters.
     */
    public static class AssembleViansLockResult {
        private String unlockKey;
        private String authKey;
        /**
         * Stores a ProgressType code. Here the codes match the ordinals, from 0 for ERROR to 6 for
         * COMMAND_EXECUTED, and differ from the beacon call's codes for similar names: CONNECTED
         * is 5 here and 4 there.
         */
        private Integer progressType;
        private BleLockException lockException;

        public enum ProgressType {
            ERROR(0), LOCK_CREATED(1), SEARCHING(2), FOUND(3), CONNECTING(4), CONNECTED(5), COMMAND_EXECUTED(6);

            private int value;

            ProgressType(int _value) {
                value = _value;
            }

            public int getValue() {
                return value;
            }
        }

        public String getUnlockKey() {
            return unlockKey;
        }

        public void setUnlockKey(String _unlockKey) {
            unlockKey = _unlockKey;
        }

        public String getAuthKey(){
            return authKey;
        }

        public void setAuthKey(String _authKey) {
            authKey = _authKey;
        }

        public Integer getProgressType() {
            return progressType;
        }

        public void setProgressType(Integer _progressType) {
            progressType = _progressType;
        }

        public BleLockException getLockException() {
            return lockException;
        }

        public void setLockException(BleLockException _lockException) {
            lockException = _lockException;
        }

        /**
         * Failure detail with a numeric exception type and a message, both fixed at construction.
         */
        public static class BleLockException {
            private Integer exceptionType;
            private String message;

            public BleLockException(Integer _exceptionType, String _message) {
                exceptionType = _exceptionType;
                message = _message;
            }

            public Integer getExceptionType() {
                return exceptionType;
            }

            public String getMessage() {
                return message;
            }
        }
    }
}
