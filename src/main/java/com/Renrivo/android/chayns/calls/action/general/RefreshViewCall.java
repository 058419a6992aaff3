package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired;

/**
 * Calls for refreshing visible content on the app while giving the ability to set flags for different
 * refresh types
 */
public class RefreshViewCall extends BaseChaynsCall {

	// --------------- CLASS FIELDS -----------------------------------------------------------------
	@JSONRequired
	private int mode;
	private boolean clearCache;
	// --------------- OVERRIDDEN FUNCTIONS ---------------------------------------------------------

	@Override
	public void call(BaseCallsInterface bci) {
		// Mode is forwarded as a raw int, so several REFRESH_TYPE values may be combined into it.
		bci.getCallInterface().refreshView(this.mode, this.clearCache);
	}

	// --------------- INTERNAL CLASSES -------------------------------------------------------------
	public enum REFRESH_TYPE {
		/**
		 * The values are powers of two so they can be combined as flags, e.g. RELOAD_TAPP with
		 * ALL_TAPPS_MODIFIER gives 1 | 1024 = 1025.
		 */
		UNKONWN(0),
		RELOAD_TAPP(1),
		RECREATE_TAPP(2),
		RECREATE_APP(4),
		ALL_TAPPS_MODIFIER(1024);

		private int value;

		REFRESH_TYPE(int value) {
			this.value = value;
		}

		public int getValue() {
			return this.value;
		}
	}
}
