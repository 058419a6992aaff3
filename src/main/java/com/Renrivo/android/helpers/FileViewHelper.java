/*
 * Saves remote or data: URL files into app storage and hands files to other apps for viewing or
 * sharing. Data: URLs with base64 content are decoded and written directly, while other URLs go
 * through a DownloadTask whose pre, progress and post hooks drive a shared ProgressDialog. After
 * downloadFile saves a file, a bottom info bar offers to open it; downloadAndOpenFile instead
 * writes a temp file in the cache and opens it at once. Files leave the app as FileProvider
 * content URIs with read permission granted.
 */
package com.Renrivo.android.helpers;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.transition.Slide;
import android.transition.Transition;
import android.transition.TransitionManager;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.IconTextView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.Renrivo.android.chayns.calls.data.Callback;
import com.Renrivo.android.icons.IconManager;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.manager.PermissionManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Objects;

/**
 * Built either with an activity and a container for the info bar, or with a bare context;
 * getContext prefers the activity, while dialogs, the info bar and permission checks use the
 * activity.
 */
public class FileViewHelper {
    private Context mContext;
    private Activity mActivity;
    private ViewGroup mDownloadInfoContainer;
    /**
     * Created by the pre-download hook only when an activity exists, and dismissed in the
     * post-download callbacks.
     */
    private ProgressDialog mProgressDialog;

    public FileViewHelper(Activity activity, ViewGroup container) {
        mActivity = activity;
        mDownloadInfoContainer = container;
    }

    public FileViewHelper(Context context) {
        mContext = context;
    }

    /**
     * With internal storage the download starts at once; otherwise it waits for the storage
     * permission, and on denial neither the download nor the callback runs.
     */
    public void downloadFile(String href, String suggestedFileName, String mimeTypeFallback, Callback<String> callback, boolean useInternalStorage) {
        if(useInternalStorage) {
            startDownload(href, suggestedFileName, mimeTypeFallback, callback, useInternalStorage);
        } else {
            PermissionManager.checkPermission(mActivity, PermissionManager.PERMISSIONS.STORAGE, success -> {
                if (success) {
                    startDownload(href, suggestedFileName, mimeTypeFallback, callback, useInternalStorage);
                }
            });
        }
    }

    /**
     * Picks the target directory, refuses names that resolve outside it, creates the file, then
     * decodes a data: URL inline or starts a DownloadTask. The callback gets the file's URI string
     * on success and null when the name is refused or decoding or downloading fails.
     */
    private void startDownload(String href, String suggestedFileName, String mimeTypeFallback, Callback<String> callback, boolean useInternalStorage) {
        // The default is the app-specific external Downloads directory; internal storage uses a
        // Downloads folder under the app's files directory, created when missing.
        File downloadDir = Objects.requireNonNull(SlitteApp.Companion.getAppContext()).getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if(useInternalStorage) {
            downloadDir = new File(getContext().getFilesDir().getAbsolutePath() + File.separator + "Downloads");
            if (!downloadDir.exists())
                downloadDir.mkdirs();
        }
        File dest = new File(downloadDir, suggestedFileName);
        // The name comes from the caller, so a value such as "../x" that resolves outside
        // downloadDir is refused with a null callback before anything is written.
        if (!isInsideDirectory(downloadDir, dest)) {
            if (callback != null) {
                callback.callback(null);
            }
            return;
        }
        // An IOException here is only printed and the method carries on.
        if (!dest.exists()) {
            try {
                dest.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (isBase64Url(href)) {
            if (decodeAndSaveBase64(href, dest)) {
                if (callback != null) {
                    callback.callback(dest.toURI().toString());
                }
                // The info bar is shown only when an activity exists, posted to its UI thread.
                if (mActivity != null) mActivity.runOnUiThread(() -> {
                    showDownloadInfo(dest, suggestedFileName, mimeTypeFallback);
                });
            } else if (callback != null) {
                callback.callback(null);
            }
        } else {
            DownloadTask dl = getDownloadTask();
            // The dialog is dismissed first whatever the outcome; an error message leads to a
            // toast and a null callback.
            dl.setOnPostDownload(errorMessage -> {
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                }
                if (errorMessage != null) {
                    Toast.makeText(getContext(),
                            getContext().getString(R.string.fileViewer_download_error),
                            Toast.LENGTH_LONG)
                            .show();
                    if (callback != null) {
                        callback.callback(null);
                    }
                } else {
                    if (callback != null) {
                        callback.callback(dest.toURI().toString());
                    }
                    showDownloadInfo(dest, suggestedFileName, mimeTypeFallback);
                }
            });
            // DownloadTask receives the source URL first and the absolute destination path second.
            dl.execute(href, dest.getAbsolutePath());
        }
    }

    /**
     * Needs the storage permission and an activity; the file goes to a uniquely named temp file in
     * the external cache and is opened once complete, with only the error toast on a failed
     * download.
     */
    public void downloadAndOpenFile (String href, String suggestedFileName, String mimeTypeFallback) {
        PermissionManager.checkPermission(mActivity, PermissionManager.PERMISSIONS.STORAGE, success -> {
            if (!success) { return; }

            File temp;

            try {
                // Splits at the last dot only, so earlier dots stay in the prefix: "report.v2.pdf"
                // gives "report.v2" and "pdf", while a name with no dot gives one part and the
                // method returns.
                String[] splitFileName = suggestedFileName.split("\\.(?=[^.]+$)");

                if(splitFileName.length != 2) {
                    return;
                }

                File cacheDir = mActivity.getExternalCacheDir();
                // The containment check uses the suggested name, while the real file gets a
                // generated name from createTempFile that keeps the prefix and the extension.
                if (!isInsideDirectory(cacheDir, new File(cacheDir, suggestedFileName))) {
                    return;
                }

                temp = File.createTempFile(splitFileName[0],
                        "." + splitFileName[1],
                        cacheDir);
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }

            if (isBase64Url(href)) {
                if (decodeAndSaveBase64(href, temp)) {
                    viewFile(temp, mimeTypeFallback);
                    // deleteOnExit removes the temp file only when the VM exits normally, so the
                    // viewer can still read it in the meantime.
                    temp.deleteOnExit();
                }
            } else {
                DownloadTask dl = getDownloadTask();
                dl.setOnPostDownload(errorMessage -> {
                    mProgressDialog.dismiss();
                    if (errorMessage != null) {
                        Toast.makeText(getContext(),
                                mActivity.getString(R.string.fileViewer_download_error),
                                Toast.LENGTH_LONG)
                                .show();
                    } else {
                        viewFile(temp, mimeTypeFallback);
                        temp.deleteOnExit();
                    }
                });

                dl.execute(href, temp.getAbsolutePath());
            }
        });
    }

    /**
     * The MIME type comes from the file first, with mimeTypeFallback only when that yields
     * nothing. If no app handles ACTION_VIEW for the data, the action is switched to ACTION_SEND
     * with the same data and type.
     */
    public void viewFile(File file, String mimeTypeFallback) {
        if (file == null) { return; }

        String mimeType = getMimeType(file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(getExportedFileUri(file),
                mimeType != null ? mimeType : mimeTypeFallback);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (getContext().getPackageManager().queryIntentActivities(intent, 0).size() == 0) {
            intent.setAction(Intent.ACTION_SEND);
        }
        getContext().startActivity(intent);
    }

    /**
     * Each package that resolves the chooser intent is granted read and write access to the file's
     * content URI before the chooser opens.
     */
    public void shareFile(File file, String mimeTypeFallback) {
        if (file == null) { return; }

        String mimeType = getMimeType(file);
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType(mimeType != null ? mimeType : mimeTypeFallback);
        shareIntent.putExtra(Intent.EXTRA_STREAM,
                getExportedFileUri(file));
        Intent chooser = Intent.createChooser(shareIntent, null);
        List<ResolveInfo> resInfoList = getContext().getPackageManager().queryIntentActivities(chooser,
                PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo resolveInfo : resInfoList) {
            String packageName = resolveInfo.activityInfo.packageName;
            getContext().grantUriPermission(packageName,
                    getExportedFileUri(file),
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        getContext().startActivity(chooser);
    }

    /**
     * The authority is the package name plus ".provider", so it must match a FileProvider declared
     * with that authority; getUriForFile rejects files outside the provider's configured paths.
     */
    public Uri getExportedFileUri(File file) {
        return FileProvider.getUriForFile(getContext(),
                getContext().getApplicationContext().getPackageName() + ".provider",
                file);
    }

    /**
     * Reuses the bar already in the container or inflates a new one. It slides in from the bottom
     * over 500 ms and hides again on open, on dismiss, or after 5000 ms. Without a container only
     * a debug log line is written.
     */
    private void showDownloadInfo(File dest, String suggestedFileName, String mimeTypeFallback) {
        if (mDownloadInfoContainer != null) {
            View info = mDownloadInfoContainer.findViewById(R.id.bottom_download_info);
            if (info == null) {
                LayoutInflater inflater = mActivity.getLayoutInflater();
                info = inflater.inflate(R.layout.smartclient_bottom_download_info,
                                        mDownloadInfoContainer,
                                        false);
                mDownloadInfoContainer.addView(info);
            }

            final View infoView = info;
            TextView fileName = infoView.findViewById(R.id.bottom_download_info_fileName);
            View btnOpen = infoView.findViewById(R.id.bottom_download_info_open);
            IconTextView btnDismiss = infoView.findViewById(R.id.bottom_download_info_dismiss);
            btnDismiss.setText(IconManager.getINSTANCE().getFontAwesomeIcon("ts-wrong"));
            ViewGroup parent = (ViewGroup) infoView.getParent();
            Transition transitionSetDown = new Slide(Gravity.BOTTOM);
            transitionSetDown.setDuration(500L);
            transitionSetDown.addTarget(infoView);

            fileName.setText(suggestedFileName);
            btnOpen.setOnClickListener(view -> {
                viewFile(dest, mimeTypeFallback);
                TransitionManager.beginDelayedTransition(parent, transitionSetDown);
                infoView.setVisibility(View.GONE);
            });
            btnDismiss.setOnClickListener(v -> {
                TransitionManager.beginDelayedTransition(parent, transitionSetDown);
                infoView.setVisibility(View.GONE);
            });
            // new Handler() binds to the calling thread's looper, so this must run on a thread
            // with a looper such as the main thread.
            new Handler().postDelayed(() -> {
                TransitionManager.beginDelayedTransition(parent, transitionSetDown);
                infoView.setVisibility(View.GONE);
            }, 5000);

            TransitionManager.beginDelayedTransition(parent, transitionSetDown);
            infoView.setVisibility(View.VISIBLE);
        } else {
            Log.d("showDownloadInfo", "Dest: " + dest.toURI());
        }
    }

    /**
     * Looks up the type from the file name's extension, then falls back to the content resolver
     * for the file URI; the result can still be null, which callers replace with their fallback.
     */
    private String getMimeType(File file) {
        String mimeType = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(file.getName());
        if (extension != null) {
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        return mimeType != null ? mimeType : getContext().getContentResolver().getType(Uri.fromFile(file));
    }

    /**
     * For "data:image/png;base64,abcd?x=1" this returns "abcd".
     */
    private String getBase64Data(String url) {
        // payload follows the last comma; any query part is dropped
        int separatorIndex = url.lastIndexOf(",");
        if (separatorIndex != -1) {
            url = url.substring(separatorIndex + 1);
        }
        separatorIndex = url.indexOf("?");
        if (separatorIndex != -1) {
            url = url.substring(0, separatorIndex);
        }
        return url;
    }

    /**
     * Compares canonical paths, so ".." segments and symlinks are resolved first. The appended
     * separator stops a sibling such as "/files/Downloads2/a" from matching the base
     * "/files/Downloads". Null input or an I/O failure returns false.
     */
    private static boolean isInsideDirectory(File dir, File file) {
        if (dir == null || file == null) {
            return false;
        }
        try {
            String basePath = dir.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            return filePath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Requires a "data:" prefix and "base64" anywhere in the URL.
     */
    private boolean isBase64Url(String url) {
        return !TextUtils.isEmpty(url) && url.startsWith("data:") && url.contains("base64");
    }

    /**
     * Decodes with NO_WRAP and writes the bytes, replacing any existing content. Any failure,
     * including malformed base64, shows a toast with the exception message and returns false.
     */
    private boolean decodeAndSaveBase64(String src, File outFile) {
        try {
            byte[] cleanedBytes = getBase64Data(src).getBytes(StandardCharsets.UTF_8);
            byte[] decode = Base64.decode(cleanedBytes, Base64.NO_WRAP);
            FileOutputStream fos = new FileOutputStream(outFile.getAbsolutePath());
            fos.write(decode);
            fos.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getContext(),
                    getContext().getString(R.string.fileViewer_download_error) + e.getMessage(),
                    Toast.LENGTH_LONG)
                    .show();
        }
        return false;
    }

    private Context getContext() {
        return mActivity == null ? mContext : mActivity;
    }

    /**
     * Each call builds a fresh task. The pre-download hook opens an indeterminate dialog only when
     * an activity exists. Progress updates are posted to the main looper, where they turn the
     * dialog into a 0 to 100 bar, or are ignored if no dialog was made.
     */
    private DownloadTask getDownloadTask() {
        DownloadTask dl = new DownloadTask(getContext());
        dl.setOnPreDownload(s -> {
            if (mActivity == null) {
                return;
            }
            mProgressDialog = new ProgressDialog(mActivity);
            mProgressDialog.setMessage(mActivity.getString(R.string.fileViewer_download_info));
            mProgressDialog.setIndeterminate(true);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mProgressDialog.setCancelable(true);
            mProgressDialog.show();
        });
        dl.setOnUpdateDownload(percent -> new Handler(Looper.getMainLooper()).post(() -> {
            if (mProgressDialog == null) {
                return;
            }
            mProgressDialog.setIndeterminate(false);
            mProgressDialog.setMax(100);
            mProgressDialog.setProgress(percent);
        }));
        return dl;
    }

}
