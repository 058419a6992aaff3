/*
 * Plays an internet audio stream in a background service that is controlled by intents and reports
 * its state as events on the app's event bus. A play intent takes the stream URL, preferring the
 * stored preference over the intent extra. A background task expands playlist URLs into a queue,
 * and on the main thread init then builds a MediaPlayer and prepares it asynchronously. The
 * prepared, error, audio-focus and connectivity paths share the player, the Wi-Fi lock, the queue
 * and the status value. Each of these paths moves the status between starting, playing and
 * stopped, and posts the change so listeners stay in sync.
 */
package com.Renrivo.android.slitte.service;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.Renrivo.android.chayns.calls.action.general.GetRadioInfoCall.ERROR_TYPE;
import com.Renrivo.android.chayns.calls.action.general.GetRadioInfoCall.PLAY_TYPE;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteActivity;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.events.OnAudioStreamStatusChangedEvent;
import com.Renrivo.android.slitte.events.OnRadioInfoRequest;
import com.Renrivo.android.slitte.utils.Preferences;
import com.Renrivo.android.slitte.utils.events.EventBus;
import com.Renrivo.android.utils.thread.TaskExecutor;
import com.squareup.otto.Subscribe;
import com.renrivo.utilities.logger.Log;
import com.renrivo.utilities.logger.LogData;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.PriorityQueue;
import java.util.Queue;

public class AudioStreamService extends Service
implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, AudioManager.OnAudioFocusChangeListener {
	// for intent
	public static final String ACTION_PLAY = "com.Renrivo.android.slitte.START_STREAM";
	public static final String ACTION_STOP = "com.Renrivo.android.slitte.STOP_STREAM";
	public static final String ACTION_RADIO_INFO = "com.Renrivo.android.slitte.RADIO_INFO";
	public static final String INTENT_EXTRA_STREAM_URL = "INTENT_EXTRA_STREAM_URL";

	// log id
	private final String TAG = AudioStreamService.class.getName();

	/**
	 * Created by init and dropped when playback stops; it is null before the first play and after
	 * a failed init or error.
	 */
	private MediaPlayer m_mediaPlayer = null;

	private WifiManager.WifiLock m_wifiLock = null;

	/**
	 * The resolved stream URL, after playlist expansion. It is reported in every status event and
	 * reused when audio focus comes back.
	 */
	private String m_strStreamURL = null;

	/**
	 * Holds a PLAY_TYPE value. PLAY_START and PLAYING both count as active, so repeated play
	 * intents and focus regains leave an active stream alone.
	 */
	private Integer m_status = PLAY_TYPE.PLAY_STOP.getValue();

	/**
	 * Extra stream URLs from a playlist that onError tries in turn; PriorityQueue polls them in
	 * ascending string order rather than the order they appear in the file.
	 */
	private Queue<String> m_streamURLQueue = null;

	/**
	 * The pending notification runnable; it is kept so a later onPrepared or onError can cancel it
	 * before it runs.
	 */
	private StatusTask m_statusTask = null;

	private Handler m_handler = null;
	private static final int NOTIFICATION_ID = 771177;

	public AudioStreamService() {
		Log.v(TAG, "AudioStreamService");
		this.m_streamURLQueue = new PriorityQueue<String>();
		// The Handler uses the main looper, so StatusTask runs on the main thread whichever thread
		// schedules it.
		this.m_handler = new Handler(SlitteApp.Companion.getAppContext().getMainLooper());

		try {
			// Registering subscribes onRadioInfoRequest to OnRadioInfoRequest events; onDestroy
			// unregisters.
			EventBus.getInstance().register(this);
		} catch (Exception ex) {
			ex.printStackTrace();
			Log.e(TAG, "AudioStreamService", new LogData().add("ex_message", ex.getMessage()));
		}
	}

	@Override
	public IBinder onBind(Intent arg0) {
		Log.v(TAG, "onBind");
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flag, int startId) {
		Log.v(TAG, "onStartCommand", new LogData().add("flag", flag).add("startId", startId));

		if(intent!=null && !TextUtils.isEmpty(intent.getAction())){
			// Get streamURL aus Preferences
			String streamURL = Preferences.getPreference(SlitteApp.Companion.getAppContext(), "PREF_PLAYBACK_CONTROL_STREAMURL", null);
			// A stored preference URL wins over the intent extra and is copied into the intent.
			// The extra is read only when no preference exists.
			if(streamURL != null){
                intent.putExtra(INTENT_EXTRA_STREAM_URL, streamURL);
            }else if(intent.hasExtra(INTENT_EXTRA_STREAM_URL)){
				streamURL = intent.getStringExtra(INTENT_EXTRA_STREAM_URL);
			}

			AudioManager audioManager = (AudioManager)(getSystemService(Context.AUDIO_SERVICE));

			// case: stream start
			if(intent.getAction().equals(ACTION_PLAY) && streamURL != null && m_status != PLAY_TYPE.PLAY_START.getValue() && m_status != PLAY_TYPE.PLAYING.getValue()) {
                audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
				final String tmp = streamURL;
				TaskExecutor.executeAsyncTask(new AsyncTask<Void, Void, String>(){
					@Override
					protected String doInBackground(Void... params) {
						// Runs off the main thread because parsePlaylist may download the playlist
						// over the network.
						m_strStreamURL = parsePlaylist(tmp);
						return m_strStreamURL;
					}

					@Override
					protected void onPostExecute(String result) {

						try {
							// onPostExecute runs on the main thread. init may receive null when
							// the playlist yielded no URL.
							init(m_strStreamURL);
						} catch (Exception ex) {
							ex.printStackTrace();
							Log.e(TAG, "onStartCommand", new LogData().add("ex_messgae", ex.getMessage()));
							// Undoes whatever part of init succeeded, so a failed start leaves the
							// service stopped and any Wi-Fi lock that was taken is let go.
							m_status = PLAY_TYPE.PLAY_STOP.getValue();
							if(m_mediaPlayer != null) {
								m_mediaPlayer.release();
								m_mediaPlayer = null;
							}
							if(m_wifiLock != null && m_wifiLock.isHeld()) {
								m_wifiLock.release();
							}
						}

					}
				});
			} //case: stream stopped
			else if(intent.getAction().equals(ACTION_STOP)) {
				if(m_mediaPlayer != null) {
					try {
						m_mediaPlayer.stop();
						m_mediaPlayer.release();
					} catch (RuntimeException e) {
						Log.e(TAG, "MediaPlayer error", new LogData().add("ex_message", e.getMessage()));
					}
					stopForeground(true);
					m_status = PLAY_TYPE.PLAY_STOP.getValue();
				}

				// Clearing the queue keeps a later error from falling back to URLs from the
				// stopped stream.
				if(m_streamURLQueue != null) {
					m_streamURLQueue.clear();
				}
				if(m_wifiLock != null) {
					try {
                        m_wifiLock.release();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        Log.e(TAG, ex, "m_wifiLock error 1");
                    }
				}
				// Requests focus with a null listener, so this service no longer receives focus
				// callbacks.
				audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
				stopSelf();
			} else if(intent.getAction().equals(ACTION_RADIO_INFO)) {
				// Answers a status query by posting the current status and URL without changing
				// playback.
				EventBus.getInstance().post(getCurrentStatus());
			} else if(intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                // Acts only when the Wi-Fi-only preference is on. For example, a change to a
                // mobile network, or Wi-Fi reported as not connected, stops playback and ends the
                // service.
                if(intent.hasExtra(ConnectivityManager.EXTRA_NETWORK_INFO) && Preferences.getPreference(getApplicationContext(), "PREF_AUDIO_ONLY_ON_WIFI", false)) {
                    NetworkInfo mNetworkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                    if((mNetworkInfo.getType() != ConnectivityManager.TYPE_WIFI)
                            || (mNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI && !mNetworkInfo.isConnected())) {
                        if(m_mediaPlayer != null) {
                            m_mediaPlayer.stop();
                            m_mediaPlayer.release();
                            stopForeground(true);
                            m_status = PLAY_TYPE.PLAY_STOP.getValue();
                            EventBus.getInstance().post(getCurrentStatus());
                        }
                        if(m_wifiLock != null) {
                            try {
                                m_wifiLock.release();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                Log.e(TAG, ex, "m_wifiLock error 2");
                            }
                        }

                        audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
                        stopSelf();
                    }
                }
            }
		}

		return super.onStartCommand(intent, flag, startId);
	}

	private void init(String strStreamURL)
	throws IllegalArgumentException, SecurityException, IllegalStateException, IOException, NullPointerException {
		Log.v(TAG, "init");
		// Status is set to PLAY_START before any step that can throw, so a concurrent play intent
		// is ignored while preparing.
		m_status = PLAY_TYPE.PLAY_START.getValue();
		m_mediaPlayer = new MediaPlayer();
		m_mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		m_mediaPlayer.setDataSource(strStreamURL);
		// All listeners are set before prepareAsync so the onPrepared and onError callbacks are
		// delivered.
		m_mediaPlayer.setOnPreparedListener(this);
		m_mediaPlayer.setOnErrorListener(this);
		m_mediaPlayer.setOnInfoListener(this);
		// A partial wake lock keeps the CPU running during playback when the screen is off.
		m_mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
		WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		m_wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "wifiLock");
		// A Wi-Fi lock is taken before buffering starts so the network stays up. Every stop path
		// lets it go.
		m_wifiLock.acquire();
		// Returns at once; playback begins later in onPrepared, or failure arrives in onError.
		m_mediaPlayer.prepareAsync();
		m_status = PLAY_TYPE.PLAY_START.getValue();
		EventBus.getInstance().post(getCurrentStatus());
	}

	public OnAudioStreamStatusChangedEvent getCurrentStatus(){
		return new OnAudioStreamStatusChangedEvent(m_status, m_strStreamURL);
	}

	@Subscribe
	public void onRadioInfoRequest(OnRadioInfoRequest request) {
		EventBus.getInstance().post(getCurrentStatus());
	}

	/**
	 * Maps MediaPlayer error codes to an error event. Server-died becomes SOURCE_ERROR and
	 * anything else becomes FATAL_ERROR. For example, extra 0 with another what gives "Unknown
	 * error", while extra -5 gives "MediaPlayer error: -5".
	 */
	public OnAudioStreamStatusChangedEvent getErrorStatus(int what, int extra){
		String strError = null;
		if(what != MediaPlayer.MEDIA_ERROR_SERVER_DIED){
			strError = (extra != 0) ? "MediaPlayer error: " + extra : "Unknown error";
			return new OnAudioStreamStatusChangedEvent(m_strStreamURL, ERROR_TYPE.FATAL_ERROR.getValue(), strError);
		} else {
			strError = "Error: server died";
			return new OnAudioStreamStatusChangedEvent(m_strStreamURL, ERROR_TYPE.SOURCE_ERROR.getValue(), strError);
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		Log.v(TAG, "onPrepared");
		// Starts playback on the player that became ready, then reports PLAYING.
		mp.start();
		m_status = PLAY_TYPE.PLAYING.getValue();
		EventBus.getInstance().post(getCurrentStatus());

		// Cancels any notification task still pending from an earlier preparation, so only one is
		// scheduled.
		if(m_statusTask != null) {
			m_handler.removeCallbacks(m_statusTask);
			m_statusTask = null;
		}

		try {
			// Below API level 26 the foreground notification is posted 500 ms later by StatusTask;
			// from that level on nothing is scheduled here.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
				m_statusTask = new StatusTask();
				m_handler.postDelayed(m_statusTask, 500);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			Log.e(TAG, "onPrepared", new LogData().add("ex_message",ex.getMessage()));
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Log.v(TAG, "onError");
		// Stops a pending notification so a failed stream does not go to the foreground.
		if(m_statusTask != null) {
			m_handler.removeCallbacks(m_statusTask);
		}
		m_status = PLAY_TYPE.PLAY_STOP.getValue();
		mp.reset();
		mp.release();
		// Clears the field only when the failing player is the current one, so a newer player is
		// kept.
		if(mp == m_mediaPlayer) {
			m_mediaPlayer = null;
		}
		if(m_wifiLock != null && m_wifiLock.isHeld()) {
			m_wifiLock.release();
		}

		// With playlist URLs left, the next one is tried through init and no error event is
		// posted. Only when the queue is empty do listeners learn of the failure.
		if(m_streamURLQueue.size() > 0) {
			try {
				init(m_streamURLQueue.poll());
			} catch(Exception ex) {
				ex.printStackTrace();
			}
		} else {
			EventBus.getInstance().post(getErrorStatus(what, extra));
		}
		stopForeground(true);
		// Returning false tells MediaPlayer the error was not handled.
		return false;
	}

	@Override
	public void onDestroy() {
		Log.v(TAG, "onDestroy");
		super.onDestroy();
		// Always ends with a stopped status event before unsubscribing, so listeners never see a
		// stale playing state.
		m_status = PLAY_TYPE.PLAY_STOP.getValue();
		EventBus.getInstance().post(getCurrentStatus());
		EventBus.getInstance().unregister(this);
	}

	private String parsePlaylist(final String fileURL) {
		// URLs without these playlist extensions are returned unchanged and the queue is left as
		// it is.
		if(!fileURL.contains(".m3u") && !fileURL.contains(".pls")){ // parse nur falls stream aus playlist
			return fileURL;
		}

		m_streamURLQueue.clear();

		try {
			URL url = new URL(fileURL);
			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
			InputStream in = urlConnection.getInputStream();
			BufferedReader reader = new BufferedReader(new InputStreamReader(in));
			String line = "";
			StringBuffer buffer = new StringBuffer();
			while((line = reader.readLine()) != null) {
				if(line.contains("http")) {
					line = line.substring(line.indexOf("http"), line.length());
					m_streamURLQueue.offer(line);
				}
				buffer.append(line);
			}
			urlConnection.disconnect();
			reader.close();
			in.close();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// The first URL is taken for playback and the rest stay queued for onError. A failed
		// download leaves the queue empty and yields null.
		return m_streamURLQueue.size() > 0 ? m_streamURLQueue.poll() : null;
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		Log.v(TAG, "onInfo");
		if(what == 802) // ID=MEDIA_INFO_METADATA_UPDATE
		{
			Log.e(TAG, "META DATA VERFUEGBAR!!!");
		}
		// Returning false tells MediaPlayer the info event was not handled; the value is only
		// logged.
		return false;
	}

	@Override
	public void onAudioFocusChange(int focusChange) {
		// Focus change values at or below zero are the loss variants (permanent, transient and
		// duck). Playback is stopped for all of them and only if it is active.
		if(focusChange<=0){ // verloren
			// Stop streaming code
			if(m_status == PLAY_TYPE.PLAY_START.getValue() || m_status == PLAY_TYPE.PLAYING.getValue()){
				if(m_mediaPlayer != null) {
					m_mediaPlayer.stop();
					m_mediaPlayer.release();
					stopForeground(true);
					m_status = PLAY_TYPE.PLAY_STOP.getValue();
					EventBus.getInstance().post(getCurrentStatus());
				}

				if(m_streamURLQueue != null){
					m_streamURLQueue.clear();
				}
				if(m_wifiLock != null) {
					try {
                        m_wifiLock.release();
                    } catch(Exception ex) {
                    	ex.printStackTrace();
                        Log.e(TAG, "onAudioFocusChange", new LogData().add("ex_message", ex.getMessage()));
                    }
				}
			}
		} else { // wiedererhalten
			// Resume streaming code
			if(m_status != PLAY_TYPE.PLAY_START.getValue() && m_status != PLAY_TYPE.PLAYING.getValue()){
				try {
					init(m_strStreamURL);
				} catch(Exception ex){
					ex.printStackTrace();
				}
			}
		}
	}

    @SuppressLint("NewApi")
    private class StatusTask implements Runnable {

        @Override
        public void run() {
            try {
                //Create pending intent to start Slitte
                Intent startSlitteIntent = new Intent(getApplicationContext(), SlitteActivity.class);
                // Tapping the notification opens SlitteActivity; FLAG_UPDATE_CURRENT reuses any
                // existing PendingIntent with request code 0.
                PendingIntent slittePendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, startSlitteIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                //create intent to stop stream
                Intent stopStreamIntent = new Intent(AudioStreamService.this, AudioStreamService.class);
                stopStreamIntent.setAction(AudioStreamService.ACTION_STOP);
                // The Stop action sends ACTION_STOP back to onStartCommand, which releases the
                // player and stops the service.
                PendingIntent streamPendingIntent = PendingIntent.getService(getApplicationContext(), 0, stopStreamIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                NotificationCompat.Builder builder = new NotificationCompat.Builder(AudioStreamService.this);
                builder.setTicker(getResources().getString(R.string.location_name));
                builder.setSmallIcon(R.drawable.ic_stat_play_stream);
                builder.setOngoing(true);
                builder.setContentTitle(getString(R.string.location_name));
                builder.setContentText("Stream wird abgespielt");
                builder.setContentIntent(slittePendingIntent);
                builder.addAction(R.drawable.ic_action_stop_stream, "Stop", streamPendingIntent);

                // Records in the shared service manager that this service is running before going
                // to the foreground.
                SingletonServiceManager.INSTANCE.setAudioStreamService(true);

                // Foreground Notification wird gesetzt
                startForeground(NOTIFICATION_ID, builder.build());
            } catch (Exception ex) {
                ex.printStackTrace();
                Log.e(TAG, "StatusTask", new LogData().add("ex_message", ex.getMessage()));
            }
        }
    }
}
