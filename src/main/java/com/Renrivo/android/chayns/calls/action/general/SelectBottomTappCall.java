package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;

/**
 * If the bottom bar navigation is included in the site the given bottom tapp will be highlighted.
 * Either the tapp id or the position on the bottom bar has to be provided.
 */
public class SelectBottomTappCall extends BaseChaynsCall {

	// --------------- CLASS FIELDS -----------------------------------------------------------------
	private int     id         = -1;
	private int     position   = -1;
	private boolean screenOnly;
	// --------------- OVERRIDDEN FUNCTIONS ---------------------------------------------------------

	@Override
	public void call(BaseCallsInterface bci) {
		// -1 marks an id or position that was not given; both are forwarded and the choice between
		// them is left to selectBottomTapp.
		bci.getCallInterface().selectBottomTapp(this.id, this.position, this.screenOnly);
	}
}
