package com.Renrivo.android.chayns.calls.factories;

import android.content.Intent;

import com.Renrivo.android.chayns.calls.data.Callback;

import java.util.ArrayList;

/**
 * This interface represents every call that plays or records audio
 */
public interface AudioFactory {

	/**
	 * Completion is reported through the callback. For Void the value is null.
	 */
	void playSound(String source, boolean ignoreRingMode, Callback<Void> callback);

	boolean isPlayingRadioStream();

	void startRadioStream();

	void stopRadioStream();

	void setRadioStreamUrl(String url);

	void setRadioStreamBackgroundPlaying(boolean isBackgroundAllowed);

	void showRadioStreamButton();

	void hideRadioStreamButton();

	boolean isSpeechRecognitionAvailable();

	/**
	 * The caller builds the intent. The results arrive as a list of strings.
	 */
	void startSpeechRecognition(Intent intent, Callback<ArrayList<String>> callback);

	int getAudioRingerMode();

	/**
	 * Both parameters are strings, so swapping them still compiles.
	 */
	void startTextToSpeech(String languageCode, String text);
}
