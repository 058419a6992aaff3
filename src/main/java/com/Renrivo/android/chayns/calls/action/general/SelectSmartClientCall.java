package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired;

/**
 * Calls for selection of a given subject/customer. all parameters except siteID are optional
 */
public class SelectSmartClientCall extends BaseChaynsCall {

	// --------------- CLASS FIELDS -----------------------------------------------------------------
	@JSONRequired
	String siteId;
	String folderId;
	String mailId;
	String type;
	// --------------- OVERRIDDEN FUNCTIONS ---------------------------------------------------------

	@Override
	public void call(BaseCallsInterface bci) {
		// Only the site id is checked; the folder, mail and type may be null and are forwarded as
		// they are.
		if (this.siteId != null) {
			bci.getCallInterface().selectSmartClient(this.siteId, this.folderId, this.mailId, this.type);
		}
	}
}
