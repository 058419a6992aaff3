/*
 * Serves device requests from web content against the activity behind the web view. It sets and
 * reports named audio stream volumes in percent, reports device and permission states, sets the
 * window brightness, and samples memory figures and this process's CPU share. Samples can be
 * pushed to a caller on a repeating timer. The timer field is the only mutable state: a new
 * registration cancels the previous timer, and a running timer stops itself once the activity is
 * gone.
 */
package com.Renrivo.android.slitte.web.call;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.os.Process;
import android.os.SystemClock;
import android.view.WindowManager;

import com.Renrivo.android.chayns.calls.action.general.DeviceStateCall;
import com.Renrivo.android.chayns.calls.action.general.GetAccessStateCall;
import com.Renrivo.android.chayns.calls.data.Callback;
import com.Renrivo.android.chayns.calls.factories.DeviceFactory;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.manager.DeviceManager;
import com.Renrivo.android.slitte.manager.PermissionManager;
import com.Renrivo.android.slitte.web.IChaynsWebView;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.List;

public class ChaynsDeviceFactory implements DeviceFactory {

    private static final long DEVICE_STATE_INTERVAL_MS = 5000;
    /**
     * Request keys mapped to AudioManager stream constants; controlVolume skips any key missing
     * from this map.
     */
    private static final HashMap<String, Integer> STREAMS = new HashMap<>();

    static {
        STREAMS.put("music", AudioManager.STREAM_MUSIC);
        STREAMS.put("ring", AudioManager.STREAM_RING);
        STREAMS.put("alarm", AudioManager.STREAM_ALARM);
        STREAMS.put("notification", AudioManager.STREAM_NOTIFICATION);
        STREAMS.put("system", AudioManager.STREAM_SYSTEM);
        STREAMS.put("call", AudioManager.STREAM_VOICE_CALL);
    }

    private IChaynsWebView webView;
    private Timer deviceStateTimer;


    public ChaynsDeviceFactory(IChaynsWebView iChaynsWebView) {
        this.webView = iChaynsWebView;
    }


    /**
     * Answers with the volumes actually reached, in percent, for the recognised keys only; an
     * empty request or one with only unknown keys answers with an empty map.
     */
    public void controlVolume(HashMap<String, Integer> requestedVolumes, Callback<HashMap<String, Integer>> callback) {
        AudioManager audioManager = (AudioManager) SlitteApp.Companion.getAppContext().getSystemService(Context.AUDIO_SERVICE);
        HashMap<String, Integer> volumes = new HashMap<>();
        for (Map.Entry<String, Integer> entry : requestedVolumes.entrySet()) {
            Integer stream = STREAMS.get(entry.getKey());
            if (stream == null || entry.getValue() == null) {
                continue;
            }
            int max = audioManager.getStreamMaxVolume(stream);
            // Clamps the request to 0..100 and scales it to the stream's steps, passing no flags;
            // for example 150 becomes 100, and 50 on a stream with max 15 gives round(7.5) = 8.
            audioManager.setStreamVolume(stream, Math.round(Math.max(0, Math.min(100, entry.getValue())) * max / 100f), 0);
            // Reads the volume back, because the device may not reach the exact step, and converts
            // it to percent: 8 of 15 gives round(53.33) = 53; a max of 0 reports 0 to avoid
            // dividing by zero.
            volumes.put(entry.getKey(), max > 0 ? Math.round(audioManager.getStreamVolume(stream) * 100f / max) : 0);
        }
        callback.callback(volumes);
    }


    public void getAccessState(List<String> list, Callback<GetAccessStateCall.AccessStateResult> callback) {
        Activity activity = this.webView.getActivity();
        // Passes the same list of names to both managers and returns both results together.
        callback.callback(new GetAccessStateCall.AccessStateResult(DeviceManager.checkDeviceStates(activity, list), PermissionManager.getPermissionStates(activity, list)));
    }


    public DeviceStateCall.DeviceStateInfo getDeviceStateInfo() {
        // values of /proc/meminfo in MB; the cpu usage is this app's share of the time since its process started
        HashMap<String, Float> memInfo = new HashMap<>();
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/meminfo"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // A line such as "MemTotal:  4096000 kB" splits into a key and "4096000 kB", which
                // becomes 4000 MB; lines that do not split into exactly two parts are ignored.
                String[] parts = line.split(":\\s+");
                if (parts.length == 2) {
                    memInfo.put(parts[0], Float.parseFloat(parts[1].replace(" kB", "").trim()) / 1024f);
                }
            }
        } catch (IOException | NumberFormatException e) {
            e.printStackTrace();
        }
        long runningMs = SystemClock.elapsedRealtime() - Process.getStartElapsedRealtime();
        // Process CPU time as a percentage of wall time since start; 3000 ms of CPU over 60000 ms
        // gives 5; a zero interval gives 0.
        float cpuUsage = runningMs > 0 ? Process.getElapsedCpuTime() * 100f / runningMs : 0;
        return new DeviceStateCall.DeviceStateInfo(get(memInfo, "MemTotal"), get(memInfo, "MemFree"), get(memInfo, "Cached"), get(memInfo, "SwapTotal"), get(memInfo, "SwapFree"), cpuUsage);
    }

    /**
     * A key absent from the file, or never reached because parsing stopped, yields 0.
     */
    private static float get(HashMap<String, Float> memInfo, String key) {
        Float value = memInfo.get(key);
        return value != null ? value : 0;
    }


    public void logcatReader(boolean start) {
    }


    public void registerDeviceState(final Callback<DeviceStateCall.DeviceStateInfo> callback) {
        // Cancelling the earlier timer keeps at most one sampling timer per factory.
        if (deviceStateTimer != null) {
            deviceStateTimer.cancel();
        }
        // The task closes over this local timer, so it cancels its own timer even after a later
        // registration has replaced the field.
        final Timer timer = new Timer();
        deviceStateTimer = timer;
        // The first sample arrives after 5 seconds and the next ones every 5 seconds, on the
        // timer's background thread, so the callback runs off the UI thread.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                Activity activity = webView.getActivity();
                // Stops sampling for good when the web view has no activity or it is destroyed; a
                // new registration is needed to resume.
                if (activity == null || activity.isDestroyed()) {
                    timer.cancel();
                    return;
                }
                callback.callback(getDeviceStateInfo());
            }
        }, DEVICE_STATE_INTERVAL_MS, DEVICE_STATE_INTERVAL_MS);
    }


    /**
     * Without an activity the request is dropped without a reply.
     */
    public void setScreenBrightness(final int brightness) {
        final Activity activity = this.webView.getActivity();
        if (activity == null) {
            return;
        }
        // Window attributes are changed on the UI thread, because this method may be called from
        // another thread.
        activity.runOnUiThread(() -> {
            WindowManager.LayoutParams attributes = activity.getWindow().getAttributes();
            // A negative value hands brightness back to the system; other values are capped at 100
            // and scaled to 0..1, so 40 becomes 0.4 and 250 becomes 1.0.
            attributes.screenBrightness = brightness < 0 ? WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE : Math.min(100, brightness) / 100f;
            activity.getWindow().setAttributes(attributes);
        });
    }
}
