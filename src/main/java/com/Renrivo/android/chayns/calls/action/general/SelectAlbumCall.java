package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONOptionalRequired;

/**
 * Selects the album with the given id or, if no id is given, the album with the given name.
 */
public class SelectAlbumCall extends BaseChaynsCall {

	// --------------- CLASS FIELDS -----------------------------------------------------------------
	@JSONOptionalRequired
	private long   id   = -1;
	@JSONOptionalRequired
	private String name;
	// --------------- OVERRIDDEN FUNCTIONS ---------------------------------------------------------

	@Override
	public void call(BaseCallsInterface bci) {
		// The id takes precedence and -1 means unset, so 0 is a valid id; the name is used only
		// when the id is negative.
		if (this.id > -1) {
			bci.getCallInterface().selectAlbumById(this.id);
		}
		else if (this.name != null) {
			bci.getCallInterface().selectAlbumByName(this.name);
		}
	}
}
