/*
 * Shows a system date picker dialog seeded from a given time and reports the chosen date through
 * an IValueCallback as seconds since the epoch, or -1 when the dialog is cancelled. The
 * constructor builds and shows the dialog at once, with this object as its date listener.
 * onDateSet then writes the year, month and day into the shared m_calendar and keeps the time of
 * day it was seeded with.
 */
package com.Renrivo.android.slitte.dialog;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.widget.DatePicker;

import com.Renrivo.android.slitte.utils.callbacks.IValueCallback;
import com.renrivo.utilities.logger.Log;

import java.util.Calendar;

public class SlitteDatePicker implements DatePickerDialog.OnDateSetListener{

	private static final String TAG = SlitteDatePicker.class.getName();

	private IValueCallback<Long> m_callback;
	/**
	 * Holds the seed time. A date set changes only its date fields, so the hour and minute carry
	 * through to the result.
	 */
	private Calendar m_calendar;
    private int m_currentHour = -1;
    private int m_currentMinute = -1;


	public SlitteDatePicker(final Activity p_activity
			, long p_currentTime
			, IValueCallback<Long> p_callback
			, long p_minTime
			, long p_maxTime
			, String p_title
			, String p_subTitle) {

		m_callback = p_callback;
		m_calendar = Calendar.getInstance();
		// A zero or negative time keeps the calendar at the current moment.
		if (p_currentTime > 0) {
			m_calendar.setTimeInMillis(p_currentTime);
		}
		int year = m_calendar.get(Calendar.YEAR);
		int month = m_calendar.get(Calendar.MONTH);
		int day = m_calendar.get(Calendar.DAY_OF_MONTH);
        m_currentHour = m_calendar.get(Calendar.HOUR_OF_DAY);
        m_currentMinute = m_calendar.get(Calendar.MINUTE);


		DatePickerDialog dpd = new DatePickerDialog(p_activity
				, this
				, year
				, month
				, day);

		// setMinDate and setMaxDate on the inner DatePicker are only called on API level 11 and
		// above.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			if (p_minTime > 0) {
				Calendar newCalendar = null;
				newCalendar = Calendar.getInstance();
				newCalendar.setTimeInMillis(p_minTime);
				newCalendar.set(Calendar.HOUR, 0);
				newCalendar.set(Calendar.MINUTE, 0);
				newCalendar.set(Calendar.SECOND, 0);
				newCalendar.set(Calendar.MILLISECOND, 0);
				dpd.getDatePicker().setMinDate(newCalendar.getTimeInMillis());
			} 
			// A maximum earlier than the minimum is skipped, which leaves the picker without an
			// upper bound.
			if (p_maxTime > 0 && p_maxTime >= p_minTime) {
				Calendar newCalendar = null;
				newCalendar = Calendar.getInstance();
				newCalendar.setTimeInMillis(p_maxTime);
				newCalendar.set(Calendar.HOUR, 0);
				newCalendar.set(Calendar.MINUTE, 0);
				newCalendar.set(Calendar.SECOND, 0);
				newCalendar.set(Calendar.MILLISECOND, 0);
				dpd.getDatePicker().setMaxDate(newCalendar.getTimeInMillis());
			}
		}
		if (p_title != null) {
			dpd.setTitle(p_title);
		}
		if (p_subTitle != null) {
			dpd.setMessage(p_subTitle);
		}

        dpd.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Puts the seeded hour and minute back before reporting -1 to the callback.
                if (m_callback != null) {
                    m_calendar.set(Calendar.HOUR_OF_DAY, m_currentHour);
                    m_calendar.set(Calendar.MINUTE, m_currentMinute);
                    m_callback.callback(-1L);
                }
            }
        });

		dpd.show();

	}

	public void onDateSet(DatePicker p_picker
			, int p_year
			, int p_month
			, int p_day){

		Log.v(TAG, "onDateSet");
		// Results are reported only while the picker view is shown. Example: seeded at 14:30 on 5
		// January, picking 2 March yields 2 March 14:30 as milliseconds divided by 1000.
		if (m_callback != null && p_picker.isShown()) {
			m_calendar.set(Calendar.YEAR, p_year);
			m_calendar.set(Calendar.MONTH, p_month);
			m_calendar.set(Calendar.DAY_OF_MONTH, p_day);
			m_callback.callback(m_calendar.getTimeInMillis() / 1000);
		}
	}



}
