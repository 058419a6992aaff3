package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.api.models.Tapp;
import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Calls for the selection of another tapp. Can be the current tapp also. The tapp selection can be
 * done either via its id, internal name, display name, position in tapp configuration or via selected
 * tapp directly. Dynamic tapps can also handle parameters which have to be in a string format.
 */
public class SelectTappCall extends BaseChaynsCall {

	// --------------- CLASS FIELDS -----------------------------------------------------------------
	private String internalName;
	private String showName;
	private int    id       = -1;
	private int    position = -1;
	private Tapp   tapp;
	private Object params;
	// --------------- OVERRIDDEN FUNCTIONS ---------------------------------------------------------

	@Override
	public void call(BaseCallsInterface bci) {
		// List parameters are joined with "&", e.g. ["a=1", "b=2"] becomes "a=1&b=2". An empty
		// list leaves the builder null, so null is passed on.
		StringBuilder paramBuilder = null;
		if (this.params != null) {
			if (this.params instanceof String[]) {
				List<String> paramsList = Arrays.asList((String[]) this.params);
				if (paramsList.size() > 0) {
					paramBuilder = new StringBuilder();
					for (int i = 0; i < paramsList.size(); i++) {
						paramBuilder.append(i == 0 ? "" : "&").append(paramsList.get(i));
					}
				}
			}
			else if (this.params instanceof ArrayList) {
				// Any exception while joining is printed and the parameters are dropped.
				try {
					ArrayList<Object> paramsList = (ArrayList<Object>) this.params;
					// The list is joined only when its first element is a String; later elements
					// are converted with String.valueOf.
					if (!paramsList.isEmpty() && paramsList.get(0) instanceof String) {
						paramBuilder = new StringBuilder();
						for (int i = 0; i < paramsList.size(); i++) {
							String param = String.valueOf(paramsList.get(i));
							paramBuilder.append(i == 0 ? "" : "&").append(param);
						}
					}
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
			else if (this.params instanceof String) {
				// A plain string is used as it is; parameters of any other type are ignored.
				paramBuilder = new StringBuilder((String) this.params);
			}
		}

		// Selectors are tried in this order: id, internal name, display name, position, tapp. The
		// first that is set wins, and -2 is accepted as an id as well.
		if (this.id > -1 || this.id == -2) {
			bci.getCallInterface().selectTappById(this.id, paramBuilder != null ? paramBuilder.toString() : null);
		}
		else if (this.internalName != null) {
			bci.getCallInterface().selectTappByName(
					this.internalName, paramBuilder != null ? paramBuilder.toString() : null
			);
		}
		else if (this.showName != null) {
			bci.getCallInterface().selectTappByShowName(
					this.showName, paramBuilder != null ? paramBuilder.toString() : null
			);
		}
		else if (this.position > -1) {
			bci.getCallInterface().selectTappByPositition(
					this.position, paramBuilder != null ? paramBuilder.toString() : null
			);
		}
		else if (this.tapp != null) {
			bci.getCallInterface().selectTapp(this.tapp, paramBuilder != null ? paramBuilder.toString() : null);
		}
	}
}
