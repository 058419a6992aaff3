/*
 * Asks the call interface to change a beacon's transmit power and relays every
 * SetBeaconTxPowerResult it reports to the page's callback. The mac, majorId, minorId,
 * scanDuration and newTxPower fields are passed through untouched. A result can carry a
 * progressType code, an exception with its own type and message, or both, because the two fields
 * are set independently.
 */
package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired;
import com.Renrivo.android.chayns.calls.data.Callback;

public class SetBeaconTxPowerCall extends BaseChaynsCall
{
    @JSONRequired
    private String callback;
    private String mac;
    private int majorId;
    private int minorId;
    private int newTxPower;
    private int scanDuration;

    @Override
    public void call(final BaseCallsInterface bci)
    {
        // The last two arguments are scanDuration then newTxPower, the reverse of the field order,
        // so keep them aligned with setBeaconTxPower's parameter order when editing.
        bci.getCallInterface().setBeaconTxPower(
            new Callback<SetBeaconTxPowerResult>() {
                @Override
                public void callback(SetBeaconTxPowerResult result)
                {
                    // Each result is forwarded unchanged; this call does not separate progress
                    // reports from errors.
                    injectJavascript(bci, callback, result);
                }
            },
            mac,
            majorId,
            minorId,
            scanDuration,
            newTxPower
        );
    }

    public static class SetBeaconTxPowerResult
    {
        private SetBeaconTxPowerException exception;
        /**
         * Boxed, so it stays null until setProgressType is called.
         */
        private Integer progressType;

        public Integer getProgressType()
        {
            return progressType;
        }

        public void setProgressType(Integer progressType)
        {
            this.progressType = progressType;
        }

        public SetBeaconTxPowerException getException()
        {
            return exception;
        }

        public void setException(SetBeaconTxPowerException exception)
        {
            this.exception = exception;
        }

        public static class SetBeaconTxPowerException
        {
            private Integer type;
            private String message;

            public SetBeaconTxPowerException(Integer type, String message)
            {
                this.type = type;
                this.message = message;
            }

            public Integer getType()
            {
                return type;
            }

            public String getMessage()
            {
                return message;
            }
        }

        /**
         * Integer codes exposed through getValue(). COMMAND_FINISHED is 100, not its ordinal 6, so
         * store or compare getValue() and never ordinal().
         */
        public enum ProgressType
        {
            ERROR(0),
            CHECK_AUTH(1),
            SEARCHING(2),
            FOUND(3),
            CONNECTING(4),
            CONNECTED(5),
            COMMAND_FINISHED(100);

            private int value;

            ProgressType(int value)
            {
                this.value = value;
            }

            public int getValue()
            {
                return value;
            }
        }
    }
}
