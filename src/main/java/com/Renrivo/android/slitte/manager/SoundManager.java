/*
 * Plays one sound at a time from a URL or path through a shared MediaPlayer. initMediaPlayer stops
 * and releases any previous player, then creates a new one and sets its source. playAsync must
 * follow initMediaPlayer; it prepares in the background and starts playback from onPrepared. On
 * completion or error the optional callback runs and the player is released.
 */
package com.Renrivo.android.slitte.manager;

import android.media.AudioManager;
import android.media.MediaPlayer;

import com.Renrivo.android.slitte.utils.callbacks.ICallback;

import java.io.IOException;

public class SoundManager implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener {

    private static SoundManager m_instance;

    private MediaPlayer m_mediaPlayer;
    private ICallback m_completionCallback;

    private String m_dataSource;

    public static SoundManager getInstance() throws IOException {
        if (m_instance == null) {
            m_instance = new SoundManager();
        }
        return m_instance;
    }

    /**
     * Errors while stopping the old player are printed and ignored so that release still happens.
     * If setDataSource throws IOException, the new player exists but has no source.
     */
    public void initMediaPlayer(String soundUrl) throws IOException {
        if (m_mediaPlayer != null) {
            try {
                if (m_mediaPlayer.isPlaying()) {
                    m_mediaPlayer.stop();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            m_mediaPlayer.release();
            m_mediaPlayer = null;
        }
        m_mediaPlayer = new MediaPlayer();
        m_mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        m_dataSource = soundUrl;

        m_mediaPlayer.setDataSource(soundUrl);

        m_mediaPlayer.setOnCompletionListener(this);
        m_mediaPlayer.setOnErrorListener(this);
    }

    public void setCompletionCallback(ICallback callback) {
        m_completionCallback = callback;
    }

    public void playAsync() {
        m_mediaPlayer.setOnPreparedListener(this);
        m_mediaPlayer.prepareAsync();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (m_completionCallback != null) {
            m_completionCallback.callback();
        }
        mp.release();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (m_completionCallback != null) {
            m_completionCallback.callback();
        }
        mp.release();
        return true;
    }
}
