package com.Renrivo.android.chayns.calls.factories;

import com.Renrivo.android.chayns.calls.action.general.FTLPlaySoundCall;
import com.Renrivo.android.chayns.calls.action.general.FTLStartCall;
import com.Renrivo.android.chayns.calls.data.Callback;

/**
 * This interface represents every call of the FTL game
 */
public interface FTLFactory {

	boolean isFTLRegistered();

	void playSound(FTLPlaySoundCall.FTLSounds ftlSounds);

	/**
	 * The start result comes through the callback. stopFTLGame reports nothing.
	 */
	void startFTLGame(Callback<FTLStartCall.FTLStartCallResponse> callback);

	void stopFTLGame();

	void setFTLVolume(float volume);
}
