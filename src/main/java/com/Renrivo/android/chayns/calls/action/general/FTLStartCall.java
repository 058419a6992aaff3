package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired;
import com.Renrivo.android.chayns.calls.data.Callback;

/**
 * Über diesen Rufannahme wird das Starten und Stoppen des "Löwenkönigs" angestoßen
 */
public class FTLStartCall extends BaseChaynsCall {

	@JSONRequired
	private boolean enabled;

	@JSONRequired
	private String callback;

	@Override
	public void call(final BaseCallsInterface bci) {
		// When disabled, the game is stopped and the callback is never answered.
		if (enabled) {
			// The start result reaches the page only through this callback, named by the callback
			// field.
			bci.getCallInterface().startFTLGame(new Callback<FTLStartCallResponse>() {
				@Override
				public void callback(FTLStartCallResponse value) {
					injectJavascript(bci, callback, value);
				}
			});
		} else {
			bci.getCallInterface().stopFTLGame();
		}
	}

	/**
	 * code:
	 * 1 - Beendet, bereit für neues Spiel
	 * 2 - Spiel bereits gestartert
	 * 3 - Gerät unterstützt das Spiel nicht
	 * 5 - Ein Feature der App ist bereits in Verwendung (zB ein anderes Spiel). Beendet das Feature und Spiel beginnt
	 */
	public static class FTLStartCallResponse {
		/**
		 * Code and description are nested under event rather than placed directly on the response.
		 */
		private class FTLStatus {
			private int code;

			private String description;

			public FTLStatus(int code, String description) {
				this.code = code;
				this.description = description;
			}
		}

		private FTLStatus event;

		/**
		 * Code takes the values listed in the comment above.
		 */
		public FTLStartCallResponse(int code, String description) {
			this.event = new FTLStatus(code, description);
		}
	}
}
