/*
 * A singleton that runs one screen recording at a time for a web call and reports each stage to
 * the caller's callback. A start request takes the in-progress flag, snapshots the current tab and
 * site-view bundle, asks the activity for permissions and then for screen capture, and configures
 * an HBRecorder whose output goes to the MediaStore on Android Q and later, or to the public
 * Movies directory before that. A Handler stops the recording after 120 seconds. When recording
 * completes, a worker thread closes overlay activities and restores the earlier tab or site view.
 * A second thread then uploads the file as a multipart POST and parses the JSON array reply.
 * finishProgress clears the shared state under syncInProgress, and every ending path leads to it.
 */
package com.Renrivo.android.slitte.web.call;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.format.DateFormat;

import com.Renrivo.android.chayns.calls.action.general.ScreencastCall;
import com.Renrivo.android.chayns.calls.data.Callback;
import com.Renrivo.android.slitte.IntercomThreadActivity;
import com.Renrivo.android.slitte.NewPushPreferenceActivity;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteActivity;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.SlittePreferenceActivity;
import com.Renrivo.android.slitte.WebActivity;
import com.Renrivo.android.slitte.data.model.ExternalUrlBundle;
import com.Renrivo.android.slitte.data.model.FileCache;
import com.Renrivo.android.slitte.data.model.ICallback;
import com.Renrivo.android.slitte.data.model.ScreenRecordRequestStartCallback;
import com.Renrivo.android.slitte.events.OnSelectTapEvent;
import com.Renrivo.android.slitte.manager.LoginManager;
import com.Renrivo.android.slitte.manager.TabManager;
import com.Renrivo.android.slitte.service.hbrecorder.HBRecorder;
import com.Renrivo.android.slitte.service.hbrecorder.HBRecorderListener;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.renrivo.utilities.logger.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Shared state is split between two locks: syncInProgress guards the recorder, file cache and busy
 * flag, and syncCachedUrlBundle guards the two URL bundles.
 */
public class ChaynsScreenRecordingFactory {
    private static final String TAG = ChaynsScreenRecordingFactory.class.getSimpleName();
    /**
     * Lock used only by getInstance so that concurrent first calls create a single shared
     * instance.
     */
    private static final Object syncInstance = new Object();
    private static ChaynsScreenRecordingFactory instance = null;

    /**
     * Multipart field name used when the caller passes a null or empty formParameterName.
     */
    private static final String defaultFormParameterName = "files";

    /**
     * Auto-stop limit in seconds, turned into 120 * 1000L = 120000 ms where the stop timer is
     * posted.
     */
    private final int maxRecordingDurationS = 120;

    /**
     * Guards inProgress, hbRecorder and fileCache; configureOutputPath takes it again while
     * onResult already holds it, which Java monitors allow because they are reentrant.
     */
    private final Object syncInProgress = new Object();
    private final Object syncCachedUrlBundle = new Object();
    /**
     * Snapshot taken at start and kept only if the user was on the first tab; on completion it is
     * compared with currentExternalUrlBundle to decide whether to reopen a site view.
     */
    private final ExternalUrlBundle lastExternalUrlBundle = new ExternalUrlBundle();
    /**
     * Kept up to date by the two setters below while the user browses, so it always reflects the
     * latest site view and URL.
     */
    private final ExternalUrlBundle currentExternalUrlBundle = new ExternalUrlBundle();


    /**
     * Non-null from the moment capture is granted until finishProgress; stopRecording uses this to
     * tell whether a recording actually exists.
     */
    private HBRecorder hbRecorder;
    /**
     * Output file registered by configureOutputPath; the upload thread reads it and finishProgress
     * clears it.
     */
    private FileCache fileCache = null;
    /**
     * True from an accepted start request until finishProgress, including the time spent waiting
     * for permission dialogs.
     */
    private boolean inProgress = false;

    /**
     * Created lazily on the thread that handles the capture result and reused afterwards; it holds
     * only the auto-stop timeout.
     */
    private Handler stopRecordHandler = null;

    /**
     * Lazily creates the shared instance under syncInstance, so every caller gets the same object
     * and state.
     */
    public static ChaynsScreenRecordingFactory getInstance() {
        synchronized (syncInstance) {
            if (instance == null) {
                instance = new ChaynsScreenRecordingFactory();
            }

            return instance;
        }
    }

    public ChaynsScreenRecordingFactory() {
        super();
    }

    /**
     * Records the bundle of the site view now shown; a start request copies it into the snapshot.
     */
    public void setCurrentChaynsLocationWebview(Bundle bundle) {
        synchronized (syncCachedUrlBundle) {
            currentExternalUrlBundle.setBundle(bundle);
        }
    }

    /**
     * Records the URL now visited; urlChanged compares it against the snapshot when the recording
     * completes.
     */
    public void setCurrentVisitedUrl(String currentVisitedUrl) {
        synchronized (syncCachedUrlBundle) {
            currentExternalUrlBundle.setUrl(currentVisitedUrl);
        }
    }

    /**
     * A null callback returns at once without doing anything. When start is false, this stops the
     * current recording. When start is true, it runs the asynchronous start flow, and results
     * arrive later through the listener and permission callbacks.
     */
    public void screencastCall(final SlitteActivity slitteActivity, final Callback<ScreencastCall.Result> callback, boolean start, boolean saveInGallery, final boolean microphoneEnabled, final String uploadUrl, final String formParameterName) {
        if (callback == null) {
            return;
        }

        try {
            synchronized (syncInProgress) {
                // With a live recorder, stopping reports FINISHED now and leaves cleanup to
                // HBRecorderOnComplete. With no recorder, for example while still in the
                // permission dialogs, it reports STOPPED_RECORDING and resets the state directly.
                if (!start) {
                    if (stopRecording(callback)) {
                        callback.callback(new ScreencastCall.Result(ScreencastCall.Result.Status.FINISHED));
                    } else {
                        callback.callback(new ScreencastCall.Result(ScreencastCall.Result.Status.STOPPED_RECORDING));
                        finishProgress(callback);
                    }

                    return;
                }

                // Rejects a second start while one is active or still pending, and leaves the
                // running one untouched.
                if (inProgress) {
                    callback.callback(new ScreencastCall.Result(ScreencastCall.Result.Status.RECORDER_ALREADY_RUNNING));
                    return;
                }

                // The flag is set inside the same lock as the check, so two racing starts cannot
                // both pass; every failure path below must call finishProgress to clear it.
                inProgress = true;
            }

            // Tab to reselect after the recording if the user navigates away meanwhile.
            final int lastBottomTabId = TabManager.getINSTANCE().getCurrentTappId();

            synchronized (syncCachedUrlBundle) {
                // The site view is snapshotted only when recording starts on the first tab;
                // otherwise the snapshot is reset so completion won't reload anything.
                if (SlitteActivity.getFirstTappId() == lastBottomTabId) {
                    lastExternalUrlBundle.overrideWith(currentExternalUrlBundle);
                } else {
                    lastExternalUrlBundle.reset();
                }
            }

            // Timestamp name with second resolution; configureOutputPath adds the ".mp4" extension
            // as needed.
            final String fileName = DateFormat.format("yyyy-MM-dd_hh-mm-ss", new Date()).toString();

            final HBRecorderListener screenRecordListener = new HBRecorderListener() {
                @Override
                public void HBRecorderOnStart() {
                    callback.callback(new ScreencastCall.Result(ScreencastCall.Result.Status.STARTED_RECORDING));
                }

                @Override
                public void HBRecorderOnComplete() {
                    // The completion work runs on a new thread so that the restore and upload
                    // steps do not block the listener's caller.
                    callback.callback(new ScreencastCall.Result(ScreencastCall.Result.Status.VIDEO_SAVED_IN_GALLERY));

                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // close somehow all possible opened activities
                            try {
                                // The recording has ended, so the pending auto-stop timeout is
                                // cancelled.
                                closeStopRecordHandler();

                                final int currentTappId = TabManager.getINSTANCE().getCurrentTappId();

                                // reopen last tab
                                if (currentTappId != lastBottomTabId) {
                                    // Reselects the tab that was active at start, using its tapp
                                    // id.
                                    slitteActivity.onSelectTabEvent(new OnSelectTapEvent(lastBottomTabId, null, OnSelectTapEvent.TapEventType.TAPPID, false));
                                }

                                // True if any overlay activity was finished; this selects the
                                // reopen delay below.
                                final boolean reopenInfoNeeded = closeAllPossibleActivities();

                                final boolean shouldReloadLastChaynsSiteView;
                                final boolean shouldCloseChaynsSiteView;

                                // If a snapshot exists, the view is reloaded when the site id or
                                // URL has changed since start. If none exists, the view is closed
                                // when a site view is open now and both the start tab and the
                                // current tab are the first tab.
                                synchronized (syncCachedUrlBundle) {
                                    if (lastExternalUrlBundle.getBundle() != null) {
                                        shouldReloadLastChaynsSiteView = lastExternalUrlBundle.siteIdChanged(currentExternalUrlBundle) || lastExternalUrlBundle.urlChanged(currentExternalUrlBundle);
                                        shouldCloseChaynsSiteView = false;
                                    } else {
                                        shouldCloseChaynsSiteView = currentExternalUrlBundle.getBundle() != null && SlitteActivity.getFirstTappId() == currentTappId && SlitteActivity.getFirstTappId() == lastBottomTabId;
                                        shouldReloadLastChaynsSiteView = false;
                                    }
                                }

                                if (shouldReloadLastChaynsSiteView || shouldCloseChaynsSiteView) {
                                    try {
                                        // Prepares a Looper on this worker thread; if this throws,
                                        // the error is logged and the site view is neither
                                        // reloaded nor closed.
                                        Looper.prepare();

                                        // 1000 ms when activities were just finished, so they can
                                        // close before the site view is changed; 0 otherwise.
                                        final int reopenDelayMs = reopenInfoNeeded ? 1000 : 0;

                                        new Thread(new Runnable() {
                                            public void run() {
                                                try {
                                                    if (reopenDelayMs > 0) {
                                                        Thread.sleep(reopenDelayMs);
                                                    }

                                                    if (shouldReloadLastChaynsSiteView) {
                                                        slitteActivity.createChaynsSiteView(lastExternalUrlBundle.getBundle());
                                                    } else if (shouldCloseChaynsSiteView) {
                                                        slitteActivity.closeChaynsSiteView();
                                                    }
                                                } catch (Exception e) {
                                                    Log.w(TAG, e, "failed reload last site tapp");
                                                }
                                            }
                                        }).start();
                                    } catch (Exception e) {
                                        Log.w(TAG, e, "failed to go back to externalUrl");
                                    }
                                }
                            } catch (Exception e) {
                                Log.w(TAG, e, "failed to go back to previous tapp");
                            }

                            // The upload runs on its own thread after the restore step, whether or
                            // not restoring succeeded.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        ArrayList<JsonObject> result = null;

                                        // With no registered output file, nothing is uploaded, but
                                        // the finally block still resets the state.
                                        if (fileCache != null) {
                                            try {
                                                // Any upload failure, including a non-2xx status,
                                                // reports FAILED_UPLOADING with the exception
                                                // message, and then result stays null.
                                                result = uploadRecordToServer(uploadUrl, formParameterName, fileCache.getFileName());
                                            } catch (Exception e) {
                                                Log.w(TAG, e, "failed to upload screenRecord");
                                                callback.callback(new ScreencastCall.Result(ScreencastCall.Result.Status.FAILED_UPLOADING, e.getMessage()));
                                            }
                                        }

                                        // result can also be null when the response body is empty,
                                        // because Gson returns null for empty input.
                                        if (result != null) {
                                            callback.callback(new ScreencastCall.Result(ScreencastCall.Result.Status.UPLOADED_SUCCESSFULLY, null, result));
                                        }
                                    } finally {
                                        // Unless the caller asked to keep the video, the file is
                                        // deleted before the state is reset and FINISHED is
                                        // reported.
                                        if (!saveInGallery && fileCache != null) {
                                            fileCache.delete();
                                        }
                                        finishProgress(callback);
                                    }
                                }
                            }).start();
                        }
                    }).start();
                }

                @Override
                public void HBRecorderOnError(int errorCode, String reason) {
                    // Reports the recorder's code and reason together in one message string, then
                    // frees the recorder for a new start.
                    callback.callback(new ScreencastCall.Result(ScreencastCall.Result.Status.FAILED_START_RECORDING, "errorCode: " + errorCode + ", reason: " + reason));
                    finishProgress(callback);
                }
            };

            // Two stages: runtime permissions (including the microphone when requested), then the
            // system screen-capture consent. A refusal at either stage reports
            // FAILED_GALLERY_ACCESS and resets.
            slitteActivity.requestScreenRecordingPermissions(microphoneEnabled, new ICallback() {
                @Override
                public void callback(boolean success) {
                    try {
                        if (success) {
                            slitteActivity.requestScreenRecordingStart(new ScreenRecordRequestStartCallback() {
                                @Override
                                public void onResult(int resultCode, Intent data) {
                                    try {
                                        // RESULT_OK means the user accepted screen capture, and
                                        // data carries the projection grant passed to
                                        // startScreenRecording.
                                        if (resultCode == Activity.RESULT_OK) {
                                            synchronized (syncInProgress) {
                                                // Created under syncInProgress so that stopRecording
                                                // and the timeout see either no recorder or a fully
                                                // assigned one.
                                                hbRecorder = new HBRecorder(slitteActivity, screenRecordListener);

                                                // With the microphone enabled, audio comes from
                                                // "MIC"; otherwise audio recording is switched off.
                                                if (microphoneEnabled) {
                                                    hbRecorder.setAudioSource("MIC");
                                                } else {
                                                    hbRecorder.isAudioEnabled(false);
                                                }

                                                try {
                                                    // The output must be set before starting. On failure
                                                    // the state is reset, and return leaves the
                                                    // synchronized block, which releases the lock.
                                                    configureOutputPath(hbRecorder, fileName, saveInGallery);
                                                } catch (Exception e) {
                                                    Log.w(TAG, e, "failed to configureOutputPath");
                                                    callback.callback(new ScreencastCall.Result(ScreencastCall.Result.Status.FAILED_GALLERY_ACCESS));
                                                    finishProgress(callback);
                                                    return;
                                                }

                                                hbRecorder.setNotificationSmallIcon(R.drawable.once_red);
                                                hbRecorder.setNotificationTitle(SlitteApp.Companion.getAppContext().getString(R.string.screen_recording_notification_title));
                                                hbRecorder.setNotificationDescription(SlitteApp.Companion.getAppContext().getString(R.string.screen_recording_notification_text));

                                                hbRecorder.setNotificationButtonText(SlitteApp.Companion.getAppContext().getString(R.string.screen_recording_notification_stop_recording_button));

                                                hbRecorder.startScreenRecording(data, resultCode, slitteActivity);

                                                // new Handler() binds to the calling thread's Looper
                                                // and throws if that thread has none; this is caught
                                                // below as FAILED_START_RECORDING.
                                                if (stopRecordHandler == null) {
                                                    stopRecordHandler = new Handler();
                                                }

                                                // After 120000 ms this stops the recording, which
                                                // leads to HBRecorderOnComplete. If the recorder is
                                                // already gone, it reports STOPPED_RECORDING and
                                                // resets instead.
                                                stopRecordHandler.postDelayed(() -> {
                                                    if (!stopRecording(callback)) {
                                                        callback.callback(new ScreencastCall.Result(ScreencastCall.Result.Status.STOPPED_RECORDING));
                                                        finishProgress(callback);
                                                    }
                                                }, maxRecordingDurationS * 1000L);
                                            }
                                        } else {
                                            // The user declined capture consent, or the capture
                                            // request failed.
                                            Log.w(TAG, "permission not granted for capturing screen");
                                            callback.callback(new ScreencastCall.Result(ScreencastCall.Result.Status.FAILED_GALLERY_ACCESS));
                                            finishProgress(callback);
                                        }
                                    } catch (Exception e) {
                                        Log.w(TAG, e, "failed to start screen recording (2)");
                                        callback.callback(new ScreencastCall.Result(ScreencastCall.Result.Status.FAILED_START_RECORDING));
                                        finishProgress(callback);
                                    }
                                }
                            });
                        } else {
                            callback.callback(new ScreencastCall.Result(ScreencastCall.Result.Status.FAILED_GALLERY_ACCESS));
                            finishProgress(callback);
                        }
                    } catch (Exception e) {
                        Log.w(TAG, e, "failed to start screen recording (1)");
                        callback.callback(new ScreencastCall.Result(ScreencastCall.Result.Status.FAILED_START_RECORDING));
                        finishProgress(callback);
                    }
                }
            });
        } catch (Exception e) {
            // Covers failures before the permission request, such as tab lookup or the snapshot;
            // these reset the state at once.
            Log.w(TAG, e, "failed to start screen recording (0)");
            callback.callback(new ScreencastCall.Result(ScreencastCall.Result.Status.FAILED_START_RECORDING));
            finishProgress(callback);
        }
    }

    /**
     * Finishes each of the four activity singletons that is currently open and returns true if at
     * least one was finished. An exception stops the remaining checks, but the flag gathered so
     * far is still returned.
     */
    public static boolean closeAllPossibleActivities() {
        boolean reopenInfoNeeded = false;

        try {
            if (WebActivity.Companion.getInstance() != null) {
                WebActivity.Companion.getInstance().finish();
                reopenInfoNeeded = true;
            }

            if (NewPushPreferenceActivity.getInstance() != null) {
                NewPushPreferenceActivity.getInstance().finish();
                reopenInfoNeeded = true;
            }

            if (SlittePreferenceActivity.getPrefActivity() != null) {
                (SlittePreferenceActivity.getPrefActivity()).finish();
                reopenInfoNeeded = true;
            }

            if (IntercomThreadActivity.Companion.getInstance() != null) {
                IntercomThreadActivity.Companion.getInstance().finish();
                reopenInfoNeeded = true;
            }
        } catch (Exception e) {
            Log.w(TAG, e, "closeAllPossibleActivities");
        }

        return reopenInfoNeeded;
    }

    /**
     * Returns true only if a recorder exists and stop was requested; it does not null the
     * recorder, since finishProgress does that.
     */
    private boolean stopRecording(Callback<ScreencastCall.Result> callback) {
        synchronized (syncInProgress) {
            boolean runningRecord = (hbRecorder != null);

            if (hbRecorder != null) {
                hbRecorder.stopScreenRecording();
            }

            return runningRecord;
        }
    }

    /**
     * The single reset point: it clears the busy flag, recorder and file, cancels the timeout and
     * reports FINISHED, all under syncInProgress.
     */
    private void finishProgress(Callback<ScreencastCall.Result> callback) {
        synchronized (syncInProgress) {
            inProgress = false;
            hbRecorder = null;
            fileCache = null;
            closeStopRecordHandler();

            callback.callback(new ScreencastCall.Result(ScreencastCall.Result.Status.FINISHED));
        }
    }


    /**
     * Passing null removes every pending runnable on this handler, which here is only the
     * auto-stop timeout.
     */
    private void closeStopRecordHandler() {
        if (stopRecordHandler != null) {
            stopRecordHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * For fileName "X": on Q and later the recorder name is "X.mp4", a MediaStore row with display
     * name "X" is inserted under Movies, and its Uri becomes the output. Before Q the recorder
     * name is "X" with the Movies path as output, and the cache path is "<Movies>/X.mp4".
     */
    private void configureOutputPath(HBRecorder hbRecorderToConfigure, String fileName, boolean saveInGallery) throws Exception {
        String fileNameWithExtension = fileName + ".mp4";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {//If API 29 or higher use MediaStore API
            hbRecorderToConfigure.setFileName(fileNameWithExtension);

            ContentResolver contentResolver = SlitteApp.Companion.getAppContext().getContentResolver();
            ContentValues contentValues = new ContentValues();
            contentValues.put(MediaStore.Video.Media.DISPLAY_NAME, fileName);
            contentValues.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
            contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_MOVIES);

            Uri mUri = contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, contentValues);

            // A null Uri from insert means no MediaStore row was created; the exception makes the
            // caller report FAILED_GALLERY_ACCESS.
            if (mUri == null) {
                Log.w(TAG, "configureOutputPath failed, videoUri is null");
                throw new Exception("set videoUri failed, videoUri is null");
            } else {
                hbRecorderToConfigure.setOutputUri(mUri);

                synchronized (syncInProgress) {
                    fileCache = new FileCache(fileNameWithExtension, mUri);
                }
            }
        } else {
            //If API < 29 use the old way
            hbRecorderToConfigure.setFileName(fileName);

            String outputPath = String.valueOf(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES));
            hbRecorderToConfigure.setOutputPath(outputPath);

            String path = outputPath + "/" + fileNameWithExtension;

            synchronized (syncInProgress) {
                fileCache = new FileCache(fileNameWithExtension, path);
            }
        }
    }

    /**
     * Sends the recorded file as one multipart/form-data part with the login web token as Bearer
     * auth. A non-2xx status, a missing file stream or an unparsable reply raises an exception;
     * otherwise the reply, a JSON array, is returned as objects.
     */
    private ArrayList<JsonObject> uploadRecordToServer(String uploadUrl, String formParameterName, String fileName) throws Exception {
        HttpURLConnection httpConn = null;
        DataOutputStream outputStream = null;
        FileInputStream fileInputStream = null;

        final String lineEnd = "\r\n";
        final String twoHyphens = "--";
        // The body is framed by "--*****" before the part and "--*****--" after it, matching the
        // boundary in Content-Type.
        final String boundary = "*****";

        // wait 1 second before reading the recorded file
        Thread.sleep(1 * 1000);

        // 1 MiB, which is 1048576 bytes, the largest buffer used per read.
        final int maxBufferSize = 1 * 1024 * 1024;

        // A null stream fails before any connection is opened, and the caller reports
        // FAILED_UPLOADING.
        fileInputStream = fileCache.getScreenRecordFileStream();

        if (fileInputStream == null) {
            throw new Exception("fileInputStream is null");
        }

        try {
            URL url = new URL(uploadUrl);
            httpConn = (HttpURLConnection) url.openConnection();
            httpConn.setDoInput(true);
            httpConn.setDoOutput(true);
            httpConn.setUseCaches(false);
            httpConn.setRequestMethod("POST");

            httpConn.setRequestProperty("Authorization", "Bearer " + LoginManager.Companion.getInstance().getWebToken());
            httpConn.setRequestProperty("Connection", "Keep-Alive");
            httpConn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

            outputStream = new DataOutputStream(httpConn.getOutputStream());
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);
            outputStream.writeBytes("Content-Disposition: form-data; name=\"" + (!isNullOrEmpty(formParameterName) ? formParameterName : defaultFormParameterName) + "\";filename=\"" + fileName + "\"" + lineEnd);

            outputStream.writeBytes(lineEnd);

            // Chunk size is the smaller of what the stream reports as available and 1 MiB; for 2.5
            // MiB available, the buffer is 1 MiB. A zero-length read returns 0, which ends the
            // loop once nothing more is available.
            int bytesAvailable = Math.min(fileInputStream.available(), maxBufferSize);
            byte[] buffer = new byte[bytesAvailable];

            int bytesRead = fileInputStream.read(buffer, 0, bytesAvailable);

            while (bytesRead > 0) {
                outputStream.write(buffer, 0, bytesAvailable);
                bytesAvailable = Math.min(fileInputStream.available(), maxBufferSize);
                bytesRead = fileInputStream.read(buffer, 0, bytesAvailable);
            }

            // CRLF ends the file part, then the closing boundary ends the multipart body.
            outputStream.writeBytes(lineEnd);
            outputStream.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);

            // getResponseCode sends the request and blocks until the server's status line arrives.
            int status = httpConn.getResponseCode();
            String statusMessage = httpConn.getResponseMessage();
            Log.d(TAG, "Upload file to server, HTTP Response is : " + statusMessage + ": " + status);

            outputStream.flush();

            // Anything outside 200 to 299 fails, and the finally block below still closes both
            // streams.
            if (status < 200 || status >= 300) {
                throw new Exception("upload status not ok; httpStatus: " + status);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            throw ex;
        } finally {
            try {
                fileInputStream.close();
            } catch (Exception ex) {
                Log.w(TAG, ex, "failed to close file stream");
            }

            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (Exception ex) {
                    Log.w(TAG, ex, "failed to close DataOutputStream");
                }
            }
        }

        ArrayList<JsonObject> result = null;

        BufferedReader br = null;

        if (httpConn != null) {
            try {
                // Lines are joined without separators, which is harmless for a JSON body.
                br = new BufferedReader(new InputStreamReader(httpConn.getInputStream()));
                StringBuilder full = new StringBuilder();
                String line;
                while ((line = br.readLine()) != null) {
                    full.append(line);
                }

                String res = full.toString();

                Gson g = new Gson();

                // Parses the body as a JSON array; "[{\"id\":1}]" gives one JsonObject, and a
                // non-array body throws, which is logged and rethrown.
                result = g.fromJson(res, new TypeToken<List<JsonObject>>() {
                }.getType());
            } catch (Exception ex) {
                Log.w(TAG, ex, "io error: " + ex.getMessage());
                throw ex;
            } finally {
                if (br != null) {
                    try {
                        br.close();
                    } catch (Exception ex) {
                        Log.w(TAG, ex, "failed to close BufferedReader");
                    }
                }
            }
        } else {
            throw new Exception("HttpURLConnection is null");
        }

        return result;
    }

    /**
     * True for null or a zero-length string; here it chooses between the caller's field name and
     * the default.
     */
    private static boolean isNullOrEmpty(String str) {
        return str == null || str.length() == 0;
    }
}
