package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired;
import com.Renrivo.android.chayns.calls.data.Callback;

/**
 * Diese Rufannahme liefert einen Status, Data und die StreamUrl des aktuell abgespielten Radiostreams
 */
public class GetRadioInfoCall extends BaseChaynsCall {

	@JSONRequired
	private String callback;

	/**
	 * The numbers are explicit rather than ordinals, and 3 is unused.
	 */
	public enum ERROR_TYPE {
		SOURCE_ERROR(1), // Client kann nicht die Source parsen
		TIMEOUT_REACHED(2), // Client ist nicht mit dem Netzwerk verbunden
		FATAL_ERROR(4); // Ein unfassungsfehler ist aufgetreten

		private int value;

		ERROR_TYPE(int value) {
			this.value = value;
		}

		public int getValue() {
			return this.value;
		}
	}

	/**
	 * PLAY_ERROR -1 is the status that the error constructor always sets.
	 */
	public enum PLAY_TYPE {
		PLAY_ERROR(-1), // Fehler
		PLAY_START(1), // Laden
		PLAY_STOP(2), // Stop
		PLAY_UPDATE_DATA(3), // Data Update ohne das Was sich geändert hat
		QUEUEING(4), // Befindet sich im Buffering
		PLAYING(5), // Spielt gerade ab
		FINISHING(6),// Befindet sich im Stop
		IDLE(7), // Befindet sich im Wartezustand
		PLAY_ENDED(8);//ENDE

		private int value;

		PLAY_TYPE(int value) {
			this.value = value;
		}

		public int getValue() {
			return this.value;
		}
	}

	public static class GetRadioInfoError {

		private Integer type = null;
		private String description = null;

		public GetRadioInfoError(Integer type, String description) {
			this.description = description;
			this.type = type;
		}

	}

	public static class GetRadioInfoRetValue {
		private Integer status = null;
		private String streamUrl = null;
		private String data = null;
		private GetRadioInfoError error = null;

		/**
		 * Constructing with null literals is ambiguous with the (String, Integer, String) form
		 * below.
		 */
		public GetRadioInfoRetValue(String streamURL, Integer status) {
			this.streamUrl = streamURL;
			this.status = status;
		}

		/**
		 * This form carries metadata and leaves error null.
		 */
		public GetRadioInfoRetValue(String streamURL, String metaData, Integer status) {
			this.streamUrl = streamURL;
			this.status = status;
			this.data = metaData;
		}


		/**
		 * An error always comes with status -1, so status alone tells the page whether error is
		 * set.
		 */
		public GetRadioInfoRetValue(String streamURL, Integer errorType, String descFormat) {
			this.streamUrl = streamURL;
			this.status = PLAY_TYPE.PLAY_ERROR.getValue();
			this.error = new GetRadioInfoError(errorType, descFormat);
		}
	}

	@Override
	public void call(final BaseCallsInterface bci) {
		// Unlike most calls here, the info is requested without checking that callback is set.
		bci.getCallInterface().getRadioInfo(new Callback<GetRadioInfoRetValue>() {
			@Override
			public void callback(GetRadioInfoRetValue getRadioInfoRetValue) {
				injectJavascript(bci, callback, getRadioInfoRetValue);
			}
		});
	}
}
