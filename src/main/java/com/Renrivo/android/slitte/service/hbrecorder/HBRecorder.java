package com.Renrivo.android.slitte.service.hbrecorder;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.util.DisplayMetrics;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.io.File;

/**
 * Records the screen (MediaProjection into a MediaRecorder) to an mp4 file or content Uri,
 * with an ongoing notification whose button stops the recording.
 */
public class HBRecorder {

    private static final String CHANNEL_ID = "screen_recording";
    private static final int NOTIFICATION_ID = 4711;
    /**
     * Must match both the receiver's filter and the notification's intent.
     */
    private static final String ACTION_STOP = "com.Renrivo.android.slitte.hbrecorder.STOP";

    private final Context m_context;
    private final HBRecorderListener m_listener;

    private String m_audioSource = null;
    private boolean m_audioEnabled = true;
    private String m_fileName;
    private String m_outputPath;
    private Uri m_outputUri;
    private int m_notificationSmallIcon;
    private String m_notificationTitle;
    private String m_notificationDescription;
    private String m_notificationButtonText;

    private MediaRecorder m_mediaRecorder;
    private MediaProjection m_mediaProjection;
    private VirtualDisplay m_virtualDisplay;
    private ParcelFileDescriptor m_fileDescriptor;

    private final BroadcastReceiver m_stopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            stopScreenRecording();
        }
    };

    public HBRecorder(Context context, HBRecorderListener listener) {
        // The application context, so the recorder does not hold the activity.
        m_context = context.getApplicationContext();
        m_listener = listener;
    }

    public void setAudioSource(String source) {
        m_audioSource = source;
    }

    public void isAudioEnabled(boolean enabled) {
        m_audioEnabled = enabled;
    }

    public void setFileName(String fileName) {
        m_fileName = fileName;
    }

    public void setOutputPath(String path) {
        m_outputPath = path;
    }

    public void setOutputUri(Uri uri) {
        m_outputUri = uri;
    }

    public void setNotificationSmallIcon(int drawable) {
        m_notificationSmallIcon = drawable;
    }

    public void setNotificationTitle(String title) {
        m_notificationTitle = title;
    }

    public void setNotificationDescription(String description) {
        m_notificationDescription = description;
    }

    public void setNotificationButtonText(String text) {
        m_notificationButtonText = text;
    }

    public void startScreenRecording(Intent data, int resultCode, Activity activity) {
        try {
            DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
            // Audio only when enabled and the source is "MIC".
            boolean withAudio = m_audioEnabled && "MIC".equals(m_audioSource);

            m_mediaRecorder = new MediaRecorder();
            // MediaRecorder needs the sources set before the output format, and the format before
            // the output file and encoders.
            if (withAudio) {
                m_mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            }
            m_mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            m_mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            if (m_outputUri != null) {
                // The descriptor stays open until release because the recorder writes through it.
                m_fileDescriptor = m_context.getContentResolver().openFileDescriptor(m_outputUri, "rw");
                m_mediaRecorder.setOutputFile(m_fileDescriptor.getFileDescriptor());
            } else {
                // Path "/x" and name "clip" give "/x/clip.mp4".
                m_mediaRecorder.setOutputFile(new File(m_outputPath, m_fileName + ".mp4").getAbsolutePath());
            }
            m_mediaRecorder.setVideoSize(metrics.widthPixels, metrics.heightPixels);
            m_mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            // 5 bits per pixel per second: 1080x2400 gives 12,960,000 bit/s.
            m_mediaRecorder.setVideoEncodingBitRate(5 * metrics.widthPixels * metrics.heightPixels);
            m_mediaRecorder.setVideoFrameRate(30);
            if (withAudio) {
                m_mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            }
            // The recorder's surface exists only after prepare, so this comes before the virtual
            // display.
            m_mediaRecorder.prepare();

            MediaProjectionManager projectionManager = (MediaProjectionManager) m_context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            m_mediaProjection = projectionManager.getMediaProjection(resultCode, data);
            // Mirrors the screen, at its size and density, into the recorder's surface.
            m_virtualDisplay = m_mediaProjection.createVirtualDisplay("HBRecorder", metrics.widthPixels, metrics.heightPixels, metrics.densityDpi,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, m_mediaRecorder.getSurface(), null, null);
            // Recording starts only once the display feeds the surface.
            m_mediaRecorder.start();

            showNotification();
            m_listener.HBRecorderOnStart();
        } catch (Exception e) {
            // Any failure frees what was set up so far; error code 0 marks a failed start, 1 a
            // failed stop. A null message becomes "null".
            release();
            m_listener.HBRecorderOnError(0, String.valueOf(e.getMessage()));
        }
    }

    public void stopScreenRecording() {
        // Not recording: nothing to stop.
        if (m_mediaRecorder == null) {
            return;
        }
        try {
            // MediaRecorder.stop throws when no data was recorded; the file is then of no use.
            m_mediaRecorder.stop();
        } catch (Exception e) {
            release();
            m_listener.HBRecorderOnError(1, String.valueOf(e.getMessage()));
            return;
        }
        release();
        m_listener.HBRecorderOnComplete();
    }

    private void showNotification() {
        NotificationManager notificationManager = (NotificationManager) m_context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels exist only from Android O on; before that the channel id is ignored.
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, m_notificationTitle, NotificationManager.IMPORTANCE_LOW));
        }
        // Not exported: only broadcasts from this app reach it.
        ContextCompat.registerReceiver(m_context, m_stopReceiver, new IntentFilter(ACTION_STOP), ContextCompat.RECEIVER_NOT_EXPORTED);
        // Made explicit with the package so the not-exported receiver gets it.
        PendingIntent stopIntent = PendingIntent.getBroadcast(m_context, 0, new Intent(ACTION_STOP).setPackage(m_context.getPackageName()), PendingIntent.FLAG_IMMUTABLE);

        notificationManager.notify(NOTIFICATION_ID, new NotificationCompat.Builder(m_context, CHANNEL_ID)
                .setSmallIcon(m_notificationSmallIcon)
                .setContentTitle(m_notificationTitle)
                .setContentText(m_notificationDescription)
                .setOngoing(true)
                .addAction(0, m_notificationButtonText, stopIntent)
                .build());
    }

    private void release() {
        // The display draws into the recorder's surface, so it goes before the recorder.
        if (m_virtualDisplay != null) {
            m_virtualDisplay.release();
        }
        if (m_mediaProjection != null) {
            m_mediaProjection.stop();
        }
        if (m_mediaRecorder != null) {
            m_mediaRecorder.release();
        }
        try {
            if (m_fileDescriptor != null) {
                m_fileDescriptor.close();
            }
            // Unregistering throws when the receiver was never registered, as after a start that
            // failed before the notification.
            m_context.unregisterReceiver(m_stopReceiver);
        } catch (Exception ignored) {
        }
        ((NotificationManager) m_context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
        // Cleared so a second stopScreenRecording returns early.
        m_virtualDisplay = null;
        m_mediaProjection = null;
        m_mediaRecorder = null;
        m_fileDescriptor = null;
    }
}
