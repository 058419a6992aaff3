/*
 * Time picker dialog whose minute spinner moves in fixed steps. The spinner holds an index:
 * minutes are divided by the interval going in and multiplied by it coming out. onAttachedToWindow
 * finds the platform TimePicker and reshapes its minute spinner. mTimePicker is set only there, so
 * updateTime and onClick need the dialog to be attached first.
 */
package com.Renrivo.android.slitte.dialog;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.widget.NumberPicker;
import android.widget.TimePicker;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class SlittePeriodTimeDialog extends TimePickerDialog {

	/**
	 * Kept here because the superclass is given null as its listener, and onClick calls this one
	 * instead.
	 */
	private final OnTimeSetListener mTimeSetListener;
	private TimePicker mTimePicker;
    private int TIME_PICKER_INTERVAL;

	public SlittePeriodTimeDialog(final Context p_context
			, final OnTimeSetListener p_callBack
			, int p_hour
			, int p_minute
			, final boolean is24HourView
			, final int p_quaterCount) {

		// The minute is passed as a spinner index, so 30 with an interval of 15 becomes 2. An
		// interval of zero throws ArithmeticException.
		super(p_context, THEME_HOLO_DARK, null, p_hour, p_minute/p_quaterCount, is24HourView);
		mTimeSetListener = p_callBack;
        TIME_PICKER_INTERVAL = p_quaterCount;
	}

	@Override
	public void updateTime(int hourOfDay, int minutOfHour) {
		mTimePicker.setCurrentHour(hourOfDay);
		mTimePicker.setCurrentMinute(minutOfHour/ TIME_PICKER_INTERVAL);
	}

	/* Manual call of the onTimeSet, converting the spinner index back to minutes */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch (which) {
			case DialogInterface.BUTTON_NEGATIVE:
				cancel();
				break;
			case DialogInterface.BUTTON_POSITIVE:
				if (mTimeSetListener != null) {
					// Turns the index back into minutes, so index 3 with an interval of 15 reports
					// 45.
					mTimeSetListener.onTimeSet(mTimePicker, mTimePicker.getCurrentHour(), mTimePicker.getCurrentMinute() * TIME_PICKER_INTERVAL);
				}
				break;
		}
	}




	/**
	 * called at the time the view is attached to a window
	 * Looks up the internal TimePicker and restricts the minute spinner to the interval steps
	 */
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		try {
			Resources systemResources = Resources.getSystem();
			mTimePicker = (TimePicker) findViewById(
					systemResources.getIdentifier("timePicker", "id", "android"));

			NumberPicker mMinuteSpinner = (NumberPicker)
					mTimePicker.findViewById(systemResources.getIdentifier("minute", "id", "android"));
			mMinuteSpinner.setMinValue(0);
			// With an interval of 15 the range is 0 to 3 and the labels are 00, 15, 30, 45.
			mMinuteSpinner.setMaxValue((60/TIME_PICKER_INTERVAL) - 1);
			List<String> displayedValues = new ArrayList<String>();
			for(int i = 0; i < 60; i+= TIME_PICKER_INTERVAL) {
				displayedValues.add(String.format("%02d", i));
			}
			mMinuteSpinner.setDisplayedValues(displayedValues.toArray(new String[displayedValues.size()]));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
