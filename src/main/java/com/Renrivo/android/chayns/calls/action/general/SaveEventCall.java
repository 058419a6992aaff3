/*
 * Saves a calendar event through the call interface only after checking that all three strings are
 * present and that the time range is positive and ordered.
 */
package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired;

/**
 * Calls for saving a given event to the local calendar.
 * All parameters are necessary.
 */
public class SaveEventCall extends BaseChaynsCall {

	// --------------- CLASS FIELDS -----------------------------------------------------------------
	@JSONRequired
	private String name;
	@JSONRequired
	private String description;
	@JSONRequired
	private int startTime;
	@JSONRequired
	private String location;
	@JSONRequired
	private int endTime;
	// --------------- OVERRIDDEN FUNCTIONS ---------------------------------------------------------

	@Override
	public void call(final BaseCallsInterface bci) {
		// startTime must be above zero and no later than endTime. For example, 100 to 200 and 100
		// to 100 pass, while 200 to 100 or 0 to 50 are silently dropped.
		if (this.name != null && this.location != null && this.description != null
			&& this.startTime <= this.endTime && this.startTime > 0) {
			// Location comes before description here, unlike the field order.
			bci.getCallInterface().saveEvent(this.name, this.location, this.description, this.startTime, this.endTime);
		}
	}
}
