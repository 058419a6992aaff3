package com.Renrivo.android.slitte.service;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import com.renrivo.utilities.logger.Log;

/**
 * Plays the app's start sound (raw resource "appstart") once and stops.
 */
public class AppStartAudioService extends Service {

    private static final String TAG = AppStartAudioService.class.getSimpleName();

    private MediaPlayer mediaPlayer;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // 0 means the app has no such sound.
        int soundId = getResources().getIdentifier("appstart", "raw", getPackageName());
        // With no sound, or a player already present, the service stops at once.
        if (soundId == 0 || mediaPlayer != null) {
            stopSelf();
            return START_NOT_STICKY;
        }

        mediaPlayer = MediaPlayer.create(this, soundId);
        if (mediaPlayer == null) {
            Log.w(TAG, "start sound could not be played");
            stopSelf();
            return START_NOT_STICKY;
        }
        // Finishing playback ends the service; onDestroy then releases the player.
        mediaPlayer.setOnCompletionListener(mp -> stopSelf());
        mediaPlayer.start();
        // Not sticky: once stopped or killed, the system does not restart the service.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
