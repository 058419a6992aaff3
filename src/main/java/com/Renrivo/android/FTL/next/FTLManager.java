package com.Renrivo.android.FTL.next;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;

import com.Renrivo.android.FTL.FTL_EVENT;
import com.Renrivo.android.FTL.R;

import java.io.IOException;

public class FTLManager {

	private static FTLManager INSTANCE;
	
	/**
	 * Tone frequencies in Hz. The player sends LEFT on the left channel and RIGHT on the right,
	 * and the recorder accepts a reading within ±100 Hz of either one.
	 */
	public static int FREQUENCY_LEFT = 2198;
	public static int FREQUENCY_RIGHT = 4135;
	
	private PlayStreamThread playStreamThread;
	private RecordStreamThread recordStreamThread;
	private AudioSettingObserver audioSettingObserver;
	private HeadsetStateReceiver headsetStateReceiver;
	private StrangeMinVolumeTask strangeMinVolumeTask;
	private Context context;

	private static boolean isDebug;
	private boolean isRunning;
	
	public FTLManager(){
	}
	
	public static FTLManager getINSTANCE() {
		if( INSTANCE == null )
			INSTANCE = new FTLManager();
		return INSTANCE;
	}
	
	public static void setDebug(boolean debug) {
		isDebug = debug;
	}
	
	public static boolean isDebug() {
		return isDebug;
	}
	
	/**
	 * A second start while running does nothing. The threads are created here but not started;
	 * resumeThreads starts them once the headset listener reports FTL_HEADSET_FOUND.
	 */
	public void start(Context context, final OnFTLEventListener eventListener){
		if( isRunning )
			return;
		
		this.context = context;
		isRunning = true;
		
		audioSettingObserver = new AudioSettingObserver(context, new Handler(context.getMainLooper()), eventListener);
		context.getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, audioSettingObserver);
		playStreamThread = new PlayStreamThread();
		recordStreamThread = new RecordStreamThread(eventListener);
		strangeMinVolumeTask = new StrangeMinVolumeTask(recordStreamThread);
		// Must come after isRunning is set, or setVolume's guard returns without doing anything.
		setVolume(0.5f);
		headsetStateReceiver = new HeadsetStateReceiver(new OnFTLEventListener() {
			@Override
			public void onVolumeEvent(FTL_EVENT volumeEvent, int volume) {
				eventListener.onVolumeEvent(volumeEvent, volume);
			}
			
			@Override
			public void onEvent(FTL_EVENT event) {
				// Wraps the caller's listener so a plug or unplug pauses or resumes the threads
				// before the event is forwarded.
				if( event == FTL_EVENT.FTL_HEADSET_NOT_FOUND){
					pauseThreads();
				} else if(event == FTL_EVENT.FTL_HEADSET_FOUND ){
					resumeThreads();
				}
				eventListener.onEvent(event);
			}
		});
		// ACTION_HEADSET_PLUG is a sticky broadcast, so the current plug state is delivered as
		// soon as the receiver is registered.
		context.registerReceiver(headsetStateReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
	}
	
	public void stop(){
		if( !isRunning )
			return;
		
		context.getContentResolver().unregisterContentObserver(audioSettingObserver);
		audioSettingObserver = null;
		context.unregisterReceiver(headsetStateReceiver);
		headsetStateReceiver = null;
		// interrupt clears each thread's running flag, so its loop ends and releases its audio
		// resources.
		playStreamThread.interrupt();
		recordStreamThread.interrupt();
		playStreamThread = null;
		recordStreamThread = null;
		strangeMinVolumeTask.cancel(true);
		strangeMinVolumeTask = null;
		
		isRunning = false;
	}
	
	public void playCheeringSound(){
		if( !isRunning )
			return;
		MediaPlayer mediaPlayer = new MediaPlayer();
		// Uses the alarm stream, so this sound does not follow the music volume set by setVolume.
		// A new MediaPlayer is made on each call and starts once prepareAsync completes.
		mediaPlayer.setAudioStreamType( AudioManager.STREAM_ALARM );
		try {
			mediaPlayer.setDataSource( context , Uri.parse( "android.resource://" + context.getPackageName() + "/" + R.raw.tor_jubel));
		} catch (IOException e) {
			e.printStackTrace();
		}
		mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				mp.start();
			}
		});
		mediaPlayer.prepareAsync();
	}
	
	public void playGoalSound(){
		if( !isRunning )
			return;
		MediaPlayer mediaPlayer = new MediaPlayer();
		mediaPlayer.setAudioStreamType( AudioManager.STREAM_ALARM );
		try {
			mediaPlayer.setDataSource( context , Uri.parse( "android.resource://" + context.getPackageName() + "/" + R.raw.goal));
		} catch (IOException e) {
			e.printStackTrace();
		}
		mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				mp.start();
			}
		});
		mediaPlayer.prepareAsync();
	}
	
	public void playKickoffSound(){
		if( !isRunning )
			return;
		MediaPlayer mediaPlayer = new MediaPlayer();
		mediaPlayer.setAudioStreamType( AudioManager.STREAM_ALARM );
		try {
			mediaPlayer.setDataSource( context , Uri.parse( "android.resource://" + context.getPackageName() + "/" + R.raw.schiedsrichterpfiff));
		} catch (IOException e) {
			e.printStackTrace();
		}
		mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				mp.start();
			}
		});
		mediaPlayer.prepareAsync();
	}
	
	private void pauseThreads(){
		if( !isRunning )
			return;
		playStreamThread.onPause();
		recordStreamThread.onPause();
	}
	
	private void resumeThreads(){
		if( !isRunning )
			return;
		// Thread.start may be called only once per thread, so this branch relies on a thread that
		// is not paused never having been started.
		if( !playStreamThread.isPaused() ){
			playStreamThread.start();
		} else {
			playStreamThread.onResume();
		}
		
		if( !recordStreamThread.isPaused() ){
			recordStreamThread.start();
			// The threshold calibration is run each time the recording thread is started.
			strangeMinVolumeTask.cancel(true);
			strangeMinVolumeTask.execute();
		} else {
			recordStreamThread.onResume();
		}
	}
	
	public void setVolume(float volume) {
		if( !isRunning )
			return;
		if( context == null )
			return;
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// The result is truncated: with volume 0.5 and a max of 15, the stream is set to 7.
		// FLAG_SHOW_UI shows the system volume panel.
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) (maxVolume * volume), AudioManager.FLAG_SHOW_UI);
	}

}
