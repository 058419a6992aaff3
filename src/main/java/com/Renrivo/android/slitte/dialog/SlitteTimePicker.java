/*
 * Opens a SlittePeriodTimeDialog seeded from a given time and returns the chosen time through an
 * IValueCallback as seconds since the epoch, or -1 on cancel. The constructor works out optional
 * hour and minute bounds, checks the minute interval, then builds and shows the dialog. The
 * dialog's listener writes the hour and minute into m_calendar, whose date part comes from the
 * seed time, or from the epoch day when the seed is negative. onTimeChanged compares each change
 * with the bounds and pushes the accepted values back into the dialog, so it needs the dialog
 * field that the constructor sets.
 */
package com.Renrivo.android.slitte.dialog;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.widget.TimePicker;

import com.Renrivo.android.slitte.utils.callbacks.IValueCallback;
import com.renrivo.utilities.logger.Log;
import com.renrivo.utilities.logger.LogData;

import java.util.Arrays;
import java.util.Calendar;

public class SlitteTimePicker implements TimePickerDialog.OnTimeSetListener
		, TimePicker.OnTimeChangedListener{

	private static final String TAG = SlitteTimePicker.class.getName();

	private IValueCallback<Long> m_callback;
	private Calendar m_calendar;
	/**
	 * Each bound field stays at -1 when no bound is given, or when its pair is dropped as
	 * inverted.
	 */
	private int m_minHour = -1;
	private int m_maxHour = -1;
	private int m_minMinute = -1;
	private int m_maxMinute = -1;
	private int m_currentHour = -1;
	private int m_currentMinute = -1;
    private SlittePeriodTimeDialog slittePeriodTimeDialog;


	public SlitteTimePicker(final Activity p_activity
			, long p_currentTime
			, IValueCallback<Long> p_callback
			, boolean p_is24HourView
			, long p_minTime
			, long p_maxTime
			, String p_title
			, String p_subTitle
			, int p_minuteInterval) {

		m_callback = p_callback;
		m_calendar = Calendar.getInstance();
		if (p_currentTime >= 0) {
			// Set the current time
			m_calendar.setTimeInMillis(p_currentTime);
			int hour = m_calendar.get(Calendar.HOUR_OF_DAY);
			int minute = m_calendar.get(Calendar.MINUTE);
			m_calendar.set(Calendar.HOUR_OF_DAY, hour);
			m_calendar.set(Calendar.MINUTE, minute);
		} else {
			// For a negative seed the date part is the epoch day and the time is the current hour
			// and minute.
			m_calendar.setTimeInMillis(0);

			m_calendar.set(Calendar.HOUR_OF_DAY, Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
			m_calendar.set(Calendar.MINUTE, Calendar.getInstance().get(Calendar.MINUTE));
		}
		if (p_minTime > 0) {
			Calendar minCalendar = Calendar.getInstance();
			minCalendar.setTimeInMillis(p_minTime);
			m_minHour = minCalendar.get(Calendar.HOUR_OF_DAY);
			m_minMinute = minCalendar.get(Calendar.MINUTE);
		}
		if (p_maxTime > 0) {
			Calendar maxCalendar = Calendar.getInstance();
			maxCalendar.setTimeInMillis(p_maxTime);
			m_maxHour = maxCalendar.get(Calendar.HOUR_OF_DAY);
			m_maxMinute = maxCalendar.get(Calendar.MINUTE);
		}
		// Hours and minutes are checked separately. With a minimum of 09:50 and a maximum of
		// 10:20, the hours stay 9 to 10, but both minute bounds are dropped because 20 < 50.
		if (m_maxHour < m_minHour) {
			m_maxHour = -1;
			m_minHour = -1;
		}
		if (m_maxMinute < m_minMinute) {
			m_maxMinute = -1;
			m_minMinute = -1;
		}

        m_currentHour = m_calendar.get(Calendar.HOUR_OF_DAY);
        m_currentMinute = m_calendar.get(Calendar.MINUTE);

        // binarySearch needs this array sorted in ascending order, as it is. Each listed value
        // divides 60, and any other interval falls back to 1.
        final int[] allowedValues = {2, 3, 4, 5, 6, 10, 12, 15, 20, 30};
        if (Arrays.binarySearch(allowedValues, p_minuteInterval) < 0) {
            p_minuteInterval = 1;
        }


        slittePeriodTimeDialog = new SlittePeriodTimeDialog(p_activity
                , new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(final TimePicker p_picker, final int hourOfDay, final int minute) {
                Log.v(TAG, "SlitteTimePicker - onTimeSet");
                // Reports the same way as onTimeSet below: only while the picker is shown, and in
                // seconds.
                if (m_callback != null && p_picker.isShown()) {
                    m_calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                    m_calendar.set(Calendar.MINUTE, minute);
                    m_callback.callback(m_calendar.getTimeInMillis() / 1000);
                }
            }
        }, m_currentHour, m_currentMinute, true, p_minuteInterval);


        slittePeriodTimeDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (m_callback != null) {
                    m_callback.callback(-1L);
                }
            }
        });


        if(p_title != null){
            slittePeriodTimeDialog.setTitle(p_title);
        }
        if(p_subTitle != null){
            slittePeriodTimeDialog.setMessage(p_subTitle);
        }
        slittePeriodTimeDialog.show();



	}

	@Override
	public void onTimeSet(final TimePicker p_picker,
						  final int hourOfDay,
						  final int minute) {

		Log.v(TAG,"onTimeSet", new LogData().add("hourOfDay", hourOfDay).add("minute", minute));
		if (m_callback != null && p_picker.isShown()) {
			m_calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
			m_calendar.set(Calendar.MINUTE, minute);
			m_callback.callback(m_calendar.getTimeInMillis()/1000);
		}
	}

	@Override
	public void onTimeChanged(TimePicker p_picker,
							  final int hourOfDay,
							  final int minute) {


		Log.v(TAG,"onTimeChanged", new LogData().add("hourOfDay", hourOfDay).add("minute", minute));
		boolean good = true;
		// With bounds of 08:30 to 17:15, a time of 08:20 fails here because the hour equals the
		// minimum and 20 < 30.
		if (hourOfDay < m_minHour || (hourOfDay == m_minHour && minute < m_minMinute)) {
			good = false;
		}
		if (hourOfDay > m_maxHour || (hourOfDay == m_maxHour && minute > m_maxMinute)) {
			good = false;
		}
		if(good){
			m_currentHour = hourOfDay;
			m_currentMinute = minute;
		}

        // Runs for accepted and rejected changes alike, so a rejected change is followed by the
        // last accepted hour and minute.
        slittePeriodTimeDialog.updateTime(m_currentHour, m_currentMinute);
	}
}
