package com.Renrivo.android.FTL.next;

import android.content.Context;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Handler;

import com.Renrivo.android.FTL.FTL_EVENT;

/**
 * Watches every Settings.System change, since it is registered on the whole URI, and re-reads the
 * music stream volume on each change, whether or not the volume itself moved.
 */
public class AudioSettingObserver extends ContentObserver{
	private AudioManager audioManager;
	private int previousVolume;
	private int deviceMaxVolume;
	private OnFTLEventListener eventListener;
	
	public AudioSettingObserver(Context context, Handler handler, OnFTLEventListener eventListener) {
		super(handler);
		this.eventListener = eventListener;
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		previousVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		deviceMaxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
	}
	
	@Override
	public void onChange(boolean selfChange) {
		super.onChange(selfChange);
		int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		previousVolume = currentVolume;
		if( currentVolume == 0 ){
			eventListener.onEvent(FTL_EVENT.FTL_SPEAKER_MUTE);
		} else {
			// Truncated percentage: with a max of 15 and a current of 7, 7 / 15 * 100 = 46.67
			// becomes 46.
			int percentage = (int) ((currentVolume / (float) deviceMaxVolume) * 100);
			eventListener.onVolumeEvent(FTL_EVENT.FTL_SPEAKER_VOLUME, percentage);
		}
	}

}
