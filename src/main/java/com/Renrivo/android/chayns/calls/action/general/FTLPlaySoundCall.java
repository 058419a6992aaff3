/*
 * Plays one of the three FTLSounds through the call interface, and only while isFTLRegistered
 * reports true. The type from the JSON request is matched against each constant's ordinal. The
 * matched constant is then passed to playSound.
 */
package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired;

/**
 * Diese Rufannahme spielt einen von 3 möglichen Sounds ab
 */
public class FTLPlaySoundCall extends BaseChaynsCall {

	/**
	 * 0 - Standard
	 * 1 - Jubel
	 * 2 - Anpfiff
	 */
	@JSONRequired
	private int type = -1;

	@Override
	public void call(final BaseCallsInterface bci) {
		if (bci.getCallInterface().isFTLRegistered()) {
			// STANDARD is the starting value, so it is what plays when no ordinal matches but the
			// guard below lets the call go on.
			FTLSounds sound = FTLSounds.STANDARD;
			boolean isOk = false;

			for (int i = 0; i < FTLSounds.values().length; i++) {
				if (type == FTLSounds.values()[i].ordinal()) {
					isOk = true;
					sound = FTLSounds.values()[i];
					break;
				}
			}

			// An unmatched type at or below 2 can only be negative, such as the -1 default, and
			// ends the call silently. An unmatched type such as 5 is above 2 and continues with
			// STANDARD.
			if (!isOk && type <= FTLSounds.values().length - 1) {
				return;
			}

			switch (sound) {
				case STANDARD:
					bci.getCallInterface().playSound(FTLSounds.STANDARD);
					break;

				case JUBEL:
					bci.getCallInterface().playSound(FTLSounds.JUBEL);
					break;

				case ANPFIFF:
					bci.getCallInterface().playSound(FTLSounds.ANPFIFF);
					break;

				default:
					new VibrateCall(new long[]{1000}).call(bci);
					break;
			}
		}
	}

	public enum FTLSounds {
		STANDARD,
		JUBEL, ANPFIFF
	}
}
