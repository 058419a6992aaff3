/*
 * Shows a native date, time or combined picker and injects the chosen timestamp into the page's
 * callback. The incoming dates are in seconds and are scaled to milliseconds first. type is
 * matched to DatePickerType by its integer value and falls back to dateTime. For dateTime the date
 * dialog runs first, and a non-negative result opens a time dialog whose result is what the page
 * receives; a negative date result goes straight back.
 */
package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired;
import com.Renrivo.android.chayns.calls.data.Callback;

public class DateTimePickerCall extends BaseChaynsCall {
    @JSONRequired
    private String callback;
    /**
     * Compared with the DatePickerType values 1, 2 and 4; any other number selects dateTime.
     */
    @JSONRequired
    private int type;
    private String title;
    private String message;

    /**
     * Passed unchanged to every dialog and defaults to 0 when absent.
     */
    private int minuteInterval;

    /**
     * Seconds since the epoch as received; like minDate and maxDate it stays 0 if the JSON omits
     * it.
     */
    private long selectedDate;
    private long minDate;
    private long maxDate;

    /**
     * Gives the injected object a single selectedDate field holding whatever the dialog returned.
     */
    private class DateTimePickerCallResponse {
        private long selectedDate;

        public DateTimePickerCallResponse(long selectedDate) {
            this.selectedDate = selectedDate;
        }
    }

    @Override
    public void call(final BaseCallsInterface _requestHandler) {
        /**
         * das *1000 ist nötig ,da wir Sekundengram (Unix) bekommen, java aber Millisekundengram. (Multiplikation mit 1000)**
         */
        long _selectedDate;

        try {
            // For example, 1700000000 seconds becomes 1700000000000 milliseconds.
            _selectedDate = selectedDate * 1000;
        } catch (Exception e) {
            e.printStackTrace();
            _selectedDate = -1;
        }
        long _minDate;
        try {
            _minDate = minDate * 1000;
        } catch (Exception e) {
            e.printStackTrace();
            _minDate = -1;
        }

        long _maxDate;
        try {
            _maxDate = maxDate * 1000;
        } catch (Exception e) {
            e.printStackTrace();
            _maxDate = -1;
        }

        // _minDate and _maxDate are assigned in both try and catch, so they are not effectively
        // final. These copies let the nested dateTime callback read them.
        final long finalMinDate = _minDate;
        final long finalMaxDate = _maxDate;
        switch (getType()) {
            case date:

                // Date-only dialog whose result goes straight back to the page.
                _requestHandler.getCallInterface().showDateDialog(_selectedDate, _minDate, _maxDate
                        , title, message, new Callback<Long>() {
                            @Override
                            public void callback(Long selectedDate) {

                                injectJavascript(_requestHandler, callback, new DateTimePickerCallResponse(selectedDate));
                            }
                        }, minuteInterval);
                break;
            case time:

                // Time-only dialog opened with true, whereas the second step of dateTime passes
                // false.
                _requestHandler.getCallInterface().showTimeDialog(_selectedDate, _minDate, _maxDate, true
                        , title, message, new Callback<Long>() {
                            @Override
                            public void callback(Long selectedDate) {

                                injectJavascript(_requestHandler, callback, new DateTimePickerCallResponse(selectedDate));
                            }
                        }, minuteInterval);
                break;
            case dateTime:

                _requestHandler.getCallInterface().showDateDialog(_selectedDate, _minDate, _maxDate
                        , title, message, new Callback<Long>() {
                            @Override
                            public void callback(Long selectedDate) {
                                // A negative date result skips the time step and is reported
                                // unchanged.
                                if (selectedDate >= 0) {
                                    // The date result is scaled by 1000, the same way as the
                                    // incoming fields, before it seeds the time dialog. The
                                    // original bounds are reused.
                                    _requestHandler.getCallInterface().showTimeDialog(selectedDate * 1000, finalMinDate,
                                            finalMaxDate, false, title, message, new Callback<Long>() {
                                                @Override
                                                public void callback(Long selectedDate) {
                                                    // For dateTime, only this second result reaches the
                                                    // page.
                                                    injectJavascript(_requestHandler, callback, new DateTimePickerCallResponse(selectedDate));
                                                }
                                            }, minuteInterval);
                                } else {
                                    injectJavascript(_requestHandler, callback, new DateTimePickerCallResponse(selectedDate));
                                }
                            }
                        }, minuteInterval);
                break;
        }
    }

    private enum DatePickerType {
        date(1),
        time(2),
        dateTime(4);

        private int value;

        DatePickerType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Linear scan over the enum. For example, type 2 returns time, while 3 or 0 matches nothing
     * and keeps the dateTime default.
     */
    private DatePickerType getType() {
        DatePickerType returnType = DatePickerType.dateTime;
        for (int i = 0; i < DatePickerType.values().length; i++) {
            if (DatePickerType.values()[i].getValue() == type) {
                returnType = DatePickerType.values()[i];
                break;
            }
        }
        return returnType;

    }
}
