/*
 * Bridges audio requests from pages to Android. This covers a radio stream run by
 * AudioStreamService through start and stop intents, stored stream preferences, and a play/pause
 * button toggled by events on the app EventBus. It also covers sound playback through
 * SoundManager, speech recognition and text to speech. The web view serves two purposes: its
 * Activity starts services and the recognizer, and its callback registry holds the speech result
 * callback until the activity result comes back. The other calls use the application context from
 * SlitteApp.
 */
package com.Renrivo.android.slitte.web.call;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.speech.SpeechRecognizer;

import com.Renrivo.android.chayns.calls.data.Callback;
import com.Renrivo.android.chayns.calls.factories.AudioFactory;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.events.OnShowPlayPauseButton;
import com.Renrivo.android.slitte.manager.SettingsManager;
import com.Renrivo.android.slitte.manager.SoundManager;
import com.Renrivo.android.slitte.manager.TextToSpeechManager;
import com.Renrivo.android.slitte.service.AudioStreamService;
import com.Renrivo.android.slitte.service.SingletonServiceManager;
import com.Renrivo.android.slitte.utils.Preferences;
import com.Renrivo.android.slitte.utils.callbacks.ICallback;
import com.Renrivo.android.slitte.utils.callbacks.IValueCallback;
import com.Renrivo.android.slitte.utils.events.EventBus;
import com.Renrivo.android.slitte.web.ChaynsWebViewCallback;
import com.Renrivo.android.slitte.web.IChaynsWebView;

import java.util.ArrayList;
import java.util.Locale;

public class ChaynsAudioFactory implements AudioFactory{
	/**
	 * Used for its Activity and for its callback registry.
	 */
	private IChaynsWebView webView;
	public ChaynsAudioFactory(IChaynsWebView webView) {
		this.webView = webView;

	}

	@Override
	public boolean isPlayingRadioStream() {
		return SlitteApp.Companion.isPlayStream();
	}

	@Override
	public void startRadioStream() {
		String streamUrl = null;
		// Goes on only when at least one of the two URLs is set; if neither is set, nothing is
		// sent. The intent carries the SettingsManager URL, or null when that one is unset.
		if(Preferences.getPreference(SlitteApp.Companion.getAppContext(), "PREF_PLAYBACK_CONTROL_STREAMURL",(String) null) != null || SettingsManager.getINSTANCE(webView.getActivity()).getStreamURL() != null) {
			if (SettingsManager.getINSTANCE(webView.getActivity()).getStreamURL() != null) {
				streamUrl = SettingsManager.getINSTANCE(webView.getActivity()).getStreamURL();
			}

			Intent audioIntent = new Intent(webView.getActivity(), AudioStreamService.class);
			audioIntent.setAction("com.Renrivo.android.slitte.START_STREAM");
			audioIntent.putExtra("INTENT_EXTRA_STREAM_URL", streamUrl);
			// The action string and the extra are all the data the service gets from this call.
			webView.getActivity().startService(audioIntent);

			SingletonServiceManager.INSTANCE.setAudioStreamService(true);
		}
	}

	@Override
	public void stopRadioStream() {

		// Stopping also goes through startService, with the STOP_STREAM action and the extra set
		// to the literal "stop". It is sent whether or not a stream is playing.
		Intent audioIntent = new Intent(webView.getActivity(), AudioStreamService.class);
		audioIntent.setAction("com.Renrivo.android.slitte.STOP_STREAM");
		audioIntent.putExtra("INTENT_EXTRA_STREAM_URL", "stop");
		webView.getActivity().startService(audioIntent);

		SingletonServiceManager.INSTANCE.setAudioStreamService(true);
	}

	@Override
	public void setRadioStreamUrl(String url) {
		// Only stores the URL under the key that startRadioStream checks for null; it does not
		// start anything.
		Preferences.setPreference(SlitteApp.Companion.getAppContext(), "PREF_PLAYBACK_CONTROL_STREAMURL", url);

	}

	@Override
	public void setRadioStreamBackgroundPlaying(boolean isBackgroundAllowed) {
		// Stores the flag only; nothing in this class reads it back.
		Preferences.setPreference(SlitteApp.Companion.getAppContext(), "PREF_AUDIO_PLAY_IN_BACKGROUND", isBackgroundAllowed);
	}

	@Override
	public void showRadioStreamButton() {
		// Nothing is drawn here: an OnShowPlayPauseButton event with true, or false in
		// hideRadioStreamButton, goes to whatever subscribers the app EventBus has.
		EventBus.getInstance().post(new OnShowPlayPauseButton(true));
	}

	@Override
	public void hideRadioStreamButton() {
		EventBus.getInstance().post(new OnShowPlayPauseButton(false));
	}

	@Override
	public void playSound(final String source, final boolean ignoreRingMode, final Callback<Void> callback) {

		final AudioManager manager = (AudioManager) SlitteApp.Companion.getAppContext().getSystemService(Context.AUDIO_SERVICE);

		// The sound plays when ignoreRingMode is set or the ringer is normal. In silent or vibrate
		// mode the callback is answered at once without playing. Every path leads to the callback
		// with null: playback completion, an exception, or the else branch.
		if(ignoreRingMode || manager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL){
			try {
				SoundManager soundManager = SoundManager.getInstance();

				soundManager.initMediaPlayer(source);
				// The completion callback is set before playAsync, so it is in place before
				// playback starts.
				soundManager.setCompletionCallback(new ICallback() {

					@Override
					public void callback() {
						callback.callback(null);
					}
				});
				soundManager.playAsync();
			} catch (Exception e) {
				// A failure while preparing or starting playback still answers the page.
				callback.callback(null);
				e.printStackTrace();
			}
		}else {
			callback.callback(null);
		}
	}

	@Override
	public boolean isSpeechRecognitionAvailable() {
		return SpeechRecognizer.isRecognitionAvailable(SlitteApp.Companion.getAppContext());
	}
	@Override
	public void startSpeechRecognition(Intent intent, final Callback<ArrayList<String>> callback) {
		// The page's Callback is wrapped and stored under SPEECH_TO_TEXT before the activity
		// starts, so it is in place when the result is handled.
		webView.setCallback(ChaynsWebViewCallback.SPEECH_TO_TEXT, new IValueCallback<ArrayList<String>>() {

			@Override
			public void callback(ArrayList<String> parameter) {
				callback.callback(parameter);
			}
		});

		// The result returns to the Activity with request code 684 from
		// INTENT_ACTIVITY_RESULT_SPEECH2TEXT, so the result handling must check for this same
		// constant.
		webView.getActivity().startActivityForResult(intent, ChaynsAudioFactory.INTENT_ACTIVITY_RESULT_SPEECH2TEXT);
	}

	public static final int INTENT_ACTIVITY_RESULT_SPEECH2TEXT = 684 ;

	@Override
	public int getAudioRingerMode() {
		final AudioManager manager = (AudioManager) SlitteApp.Companion.getAppContext().getSystemService(Context.AUDIO_SERVICE);

		// Returns the raw AudioManager constant, e.g. RINGER_MODE_NORMAL, with no mapping.
		return manager.getRingerMode();
	}

	@Override
	public void startTextToSpeech(final String languageCode, final String text) {
		final TextToSpeechManager m_textToSpeechManager = TextToSpeechManager.getInstance(SlitteApp.Companion.getAppContext().getApplicationContext());
		// Speaking is deferred into the callback set here: language and text are applied only when
		// the manager invokes it, and nothing is spoken directly in this method.
		m_textToSpeechManager.setInitCallback(new ICallback() {
			@Override
			public void callback() {
				if (languageCode != null) {
					m_textToSpeechManager.setLanguage(languageCode);
				} else {
					// Without a language code the default locale's toString is used, e.g. de_DE
					// for a German device locale.
					m_textToSpeechManager.setLanguage(Locale.getDefault().toString());
				}
				m_textToSpeechManager.speakMessage(text);
			}
		});
	}
}
