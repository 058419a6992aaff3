/*
 * Answers calls from a web page hosted in one web view by reading or changing app state and then
 * returning a value or delivering it through a Callback. Many methods only start SlitteDataService
 * with a data-request intent through the application context, and report nothing about whether the
 * data actually arrived. The picture and file flows first chain permission checks, then register a
 * callback on the web view under a ChaynsWebViewCallback key, then start an activity for result,
 * so the page's answer comes later when the web view fires that callback. The only state kept
 * between calls is the battery snapshot, written by registerBatteryStatus and read by
 * getBatteryInfo, and the Picasso target of the most recent share-image load.
 */
package com.Renrivo.android.slitte.web.call;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.Renrivo.android.c2dm.C2DMMessageManager;
import com.Renrivo.android.chayns.calls.action.general.AddToCacheCall;
import com.Renrivo.android.chayns.calls.action.general.BatteryStatusCall;
import com.Renrivo.android.chayns.calls.action.general.FileUploadCall;
import com.Renrivo.android.chayns.calls.action.general.GetTappsCall;
import com.Renrivo.android.chayns.calls.action.general.PageChangeListenerCall;
import com.Renrivo.android.chayns.calls.action.general.RefreshDataCall;
import com.Renrivo.android.chayns.calls.action.general.TakeHiddenPictureCall;
import com.Renrivo.android.chayns.calls.action.general.UploadImageCall;
import com.Renrivo.android.chayns.calls.data.Callback;
import com.Renrivo.android.chayns.calls.data.GlobalInformation;
import com.Renrivo.android.chayns.calls.data.PushTokenInformation;
import com.Renrivo.android.chayns.calls.data.push.JsonPushEventModel;
import com.Renrivo.android.chayns.calls.factories.BatteryFactory;
import com.Renrivo.android.chayns.calls.factories.DataFactory;
import com.Renrivo.android.helpers.BadgeUtils;
import com.Renrivo.android.helpers.FileViewHelper;
import com.Renrivo.android.helpers.PackageUtils;
import com.Renrivo.android.helpers.StaticMethods;
import com.Renrivo.android.slitte.Globals;
import com.Renrivo.android.slitte.PdfActivity;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteActivity;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.broadcast.BatteryState;
import com.Renrivo.android.slitte.data.FileManager;
import com.Renrivo.android.slitte.data.model.AppCacheValue;
import com.Renrivo.android.slitte.data.model.Event;
import com.Renrivo.android.slitte.data.model.FileUploadResponse;
import com.Renrivo.android.slitte.data.model.Tab;
import com.Renrivo.android.slitte.events.OnDavidServerChangedEvent;
import com.Renrivo.android.slitte.fragments.ChaynsLocationFragment;
import com.Renrivo.android.slitte.manager.AppCacheManager;
import com.Renrivo.android.slitte.manager.LoginManager;
import com.Renrivo.android.slitte.manager.PermissionManager;
import com.Renrivo.android.slitte.manager.TabManager;
import com.Renrivo.android.slitte.navigation.NormalNavigationManager;
import com.Renrivo.android.slitte.service.ChaynsFirebaseMessagingService;
import com.Renrivo.android.slitte.service.SlitteDataService;
import com.Renrivo.android.slitte.utils.Preferences;
import com.Renrivo.android.slitte.utils.callbacks.IValueCallback;
import com.Renrivo.android.slitte.utils.events.EventBus;
import com.Renrivo.android.slitte.web.BaseChaynsWebView;
import com.Renrivo.android.slitte.web.ChaynsCallsImpl;
import com.Renrivo.android.slitte.web.ChaynsWebView;
import com.Renrivo.android.slitte.web.ChaynsWebViewCallback;
import com.Renrivo.android.slitte.web.IChaynsWebView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.renrivo.utilities.logger.Log;
import com.renrivo.utilities.logger.LogData;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Bound to one web view for its whole life: almost every method takes the activity, the tab or the
 * callback slots from it, so it has to be non-null whenever those methods run.
 */
public class ChaynsDataFactory implements DataFactory, BatteryFactory {

    /**
     * Request codes for startActivityForResult; each picture or file flow below starts its
     * activity with its own code so the returned result can be matched to the flow that started
     * it.
     */
    public static final int INTENT_IMAGE_CHOOSER = 8247;
    public static final int INTENT_FILE_CHOOSER = 8248;
    public static final int INTENT_FILE_CHOOSER_IMAGE = 8249;
    public static final int INTENT_IMAGE_CHOOSER_WITH_RESPONSE = 8250;

    private IChaynsWebView webView;

    /**
     * Picasso keeps only a weak reference to a Target, so this field keeps the anonymous target
     * reachable until the load finishes; a new getShareImagePath call replaces it.
     */
    private Target shareImageTarget;

    /**
     * Stays null until registerBatteryStatus has run at least once.
     */
    private BatteryStatusCall.BatteryInfo batteryInfo = null;

    public ChaynsDataFactory(IChaynsWebView webView) {
        this.webView = webView;
    }

    @Override
    public void getAppCache(String key, int type, Callback<Object> callback) {
        // Maps the numeric type to a cache scope: 1 is PROTECTED, 2 is PRIVATE, and any other
        // value, including 0 or a negative one, reads the PUBLIC scope, so type 7 behaves like 0.
        AppCacheManager.AppCacheType appCacheType = AppCacheManager.AppCacheType.PUBLIC;
        switch (type) {
            case 1:
                appCacheType = AppCacheManager.AppCacheType.PROTECTED;
                break;

            case 2:
                appCacheType = AppCacheManager.AppCacheType.PRIVATE;
                break;
        }

        // The lookup is keyed by the key together with the tapp ID of this web view's tab.
        AppCacheValue appCacheValue = AppCacheManager.getINSTANCE(webView.getActivity()).getValue(key, webView.getTab().getTappID(), appCacheType);
        // A missing entry still triggers the callback, with null, so the page always gets exactly
        // one answer.
        if (appCacheValue != null) {
            callback.callback(appCacheValue.getObject());
        } else {
            callback.callback(null);
        }
    }

    @Override
    public void setAppCache(String key, Object value, int type, ArrayList<Integer> rightGroups) {

        // A protected write without right groups, whether rightGroups is null or empty, is dropped
        // silently: nothing is stored and the caller is not told.
        if (type == AppCacheManager.AppCacheType.PROTECTED.ordinal()) {
            if (rightGroups == null || rightGroups.size() == 0) {
                return;
            }
        }

        AppCacheManager.AppCacheType appCacheType = AppCacheManager.AppCacheType.PUBLIC;
        switch (type) {
            case 1:
                appCacheType = AppCacheManager.AppCacheType.PROTECTED;
                break;

            case 2:
                appCacheType = AppCacheManager.AppCacheType.PRIVATE;
                break;
        }

        // The tab's tapp ID is stored with the key, scope and right groups, matching the lookup
        // used by getAppCache.
        AppCacheValue appCacheValue = new AppCacheValue(key, webView.getTab().getTappID(), appCacheType, rightGroups, value);
        AppCacheManager.getINSTANCE(webView.getActivity()).setValue(appCacheValue);
    }

    @Override
    public void updateServerData(int fields) {
        Intent intent = null;

        // Selects the data set to reload: 1 and 2 both request Ticker, 5 requests Album and 7
        // requests Tabs; any other value leaves intent null and the call does nothing.
        switch (fields) {
            case 1:
                intent = SlitteDataService.DataIntentFactory.createDataRequestIntent(Globals.eDataTypes.Ticker);
                break;

            case 2:
                intent = SlitteDataService.DataIntentFactory.createDataRequestIntent(Globals.eDataTypes.Ticker);
                break;

            case 5:
                intent = SlitteDataService.DataIntentFactory.createDataRequestIntent(Globals.eDataTypes.Album);
                break;

            case 7:
                intent = SlitteDataService.DataIntentFactory.createDataRequestIntent(Globals.eDataTypes.Tabs);
                break;
        }

        if (intent != null) {
            // startService can throw, for example when the platform refuses to start a service
            // while the app is in the background; the exception is only printed and the reload
            // does not happen.
            try {
                SlitteApp.Companion.getAppContext().startService(intent);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void updateTapp(int tappID) {
        try {
            // Asks the data service to reload the single tapp with this ID; as with the other
            // service requests, a failure is only printed.
            SlitteApp.Companion.getAppContext().startService(SlitteDataService.DataIntentFactory.createTappRequest(tappID));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void setSetting(String preferenceId, String preferenceValue) {
        int setting = -1;

        // Only PREF_AUDIO_PLAY_IN_BACKGROUND, compared case-insensitively, is handled; any other
        // id or a null value is ignored.
        if (preferenceId != null && preferenceId.equalsIgnoreCase("PREF_AUDIO_PLAY_IN_BACKGROUND") && preferenceValue != null) {
            try {
                // A value that does not parse, such as "yes", leaves setting at -1, so nothing is
                // written below.
                setting = Integer.valueOf(preferenceValue);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // Only 0 and 1 are accepted: "1" stores true, "0" stores false, and "2" is ignored.
            if (setting == 0 || setting == 1) {
                Preferences.setPreference(SlitteApp.Companion.getAppContext(), "PREF_AUDIO_PLAY_IN_BACKGROUND", setting == 1);
            }
        }
    }

    @Override
    public void takePictureAndUpload(UploadImageCall.Options imageOptions, final Callback<String> callback) {
        // Storage permission is checked first and photo permission only after it is granted; a
        // refusal at either step answers the page with null and opens nothing.
        PermissionManager.checkPermission(webView.getActivity(), PermissionManager.PERMISSIONS.STORAGE, new IValueCallback<Boolean>() {
            @Override
            public void callback(Boolean hasPermission) {
                if (hasPermission) {
                    PermissionManager.checkPermission(webView.getActivity(), PermissionManager.PERMISSIONS.PHOTO, new IValueCallback<Boolean>() {
                        @Override
                        public void callback(Boolean hasPermission) {
                            if (hasPermission) {
                                // Registered before the picker starts, because the URL reaches the
                                // page only when the web view later fires UPLOAD_IMAGE; this
                                // method itself returns before any result exists.
                                webView.setCallback(ChaynsWebViewCallback.UPLOAD_IMAGE, new IValueCallback<String>() {
                                    @Override
                                    public void callback(String urlResponse) {
                                        callback.callback(urlResponse);
                                    }
                                });

                                webView.setImageOptions(imageOptions);

                                Intent galleryIntent = new Intent(Intent.ACTION_PICK,
                                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                galleryIntent.setType("image/*");

                                Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                // Every capture is aimed at the same cache.jpg path under the
                                // CameraPicture image folder.
                                File photoFile = new File(FileManager.getImagePath(SlitteApp.Companion.getAppContext(), FileManager.eImageTypes.CameraPicture, "cache.jpg"));

                                try {
                                    // If the temp file cannot be created, for example because the
                                    // cameratemp folder is missing, the IOException is only
                                    // printed and the picker still opens.
                                    File.createTempFile("cache.jpg", null, new File(FileManager.getAppPath(SlitteApp.Companion.getAppContext()) + "/images/cameratemp"));
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }

                                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                                Intent chooserIntent = Intent.createChooser(galleryIntent, SlitteApp.Companion.getAppContext().getResources().getString(R.string.chaynscall_file_chooser));
                                // EXTRA_INITIAL_INTENTS adds the camera as an extra entry in the
                                // gallery chooser, so the user can either pick an existing image
                                // or take a new one.
                                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{cameraIntent});

                                webView.setIsChoosePicture(true);
                                // INTENT_IMAGE_CHOOSER tags this result so it can be told apart
                                // from the other picture and file flows.
                                webView.getActivity().startActivityForResult(chooserIntent, INTENT_IMAGE_CHOOSER);
                            } else {
                                callback.callback(null);
                            }
                        }
                    });
                } else {
                    callback.callback(null);
                }
            }
        });
    }

    @Override
    public void takePictureWithResponse(UploadImageCall.Options imageOptions, final Callback<Object> callback) {
        // Same storage-then-photo permission chain as takePictureAndUpload, written with lambdas;
        // a refusal answers null.
        PermissionManager.checkPermission(webView.getActivity(), PermissionManager.PERMISSIONS.STORAGE, hasPermission -> {
            if (hasPermission) {
                PermissionManager.checkPermission(webView.getActivity(), PermissionManager.PERMISSIONS.PHOTO, hasPermission1 -> {
                    if (hasPermission1) {
                        // Two callbacks are registered, so the page gets a different shape
                        // depending on which one the web view fires: UPLOAD_IMAGE wraps the URL in
                        // a one-element list, so URL u arrives as [u], while TAKE_PHOTO passes the
                        // image string unchanged.
                        webView.setCallback(ChaynsWebViewCallback.UPLOAD_IMAGE, new IValueCallback<String>() {
                            @Override
                            public void callback(String imageURL) {
                                ArrayList<String> list = new ArrayList<String>();
                                list.add(imageURL);
                                callback.callback(list);
                            }
                        });

                        webView.setCallback(ChaynsWebViewCallback.TAKE_PHOTO, new IValueCallback<String>() {
                            @Override
                            public void callback(String image) {
                                callback.callback(image);
                            }
                        });

                        webView.setImageOptions(imageOptions);

                        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        File photoFile = new File(FileManager.getImagePath(SlitteApp.Companion.getAppContext(), FileManager.eImageTypes.CameraPicture, "cache.jpg"));

                        try {
                            File.createTempFile("cache.jpg", null, new File(FileManager.getAppPath(SlitteApp.Companion.getAppContext()) + "/images/cameratemp"));
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));

                        // Unlike takePictureAndUpload this opens the camera alone, with no gallery
                        // chooser, and uses its own request code.
                        webView.getActivity().startActivityForResult(cameraIntent, INTENT_IMAGE_CHOOSER_WITH_RESPONSE);
                    } else {
                        callback.callback(null);
                    }
                });
            } else {
                callback.callback(null);
            }
        });
    }

    @Override
    public void pageChangeListener(boolean enabled, ArrayList<Integer> validTappIds, ArrayList<Integer> validPageIds, ArrayList<Integer> disablePageScrollingPageIds, Callback<PageChangeListenerCall.PageChangeListenerResponse> pageCallback) {
        Log.d("PAGELISTENER", "TEST");
        // The listener is forwarded only when the host is a SlitteActivity; in any other activity
        // the call is ignored and pageCallback is never invoked.
        if (webView.getActivity() instanceof SlitteActivity) {
            ((SlitteActivity) webView.getActivity()).setPageChangeListener(enabled, validTappIds, validPageIds, disablePageScrollingPageIds, pageCallback);
        }
    }

    @Override
    public void openPDF(String url, String title) {
        // Without a title the last path segment is used: "docs/report.pdf" gives "report.pdf", and
        // a URL without any slash gives lastIndexOf -1, so substring(0) keeps the whole URL.
        if (title == null && url != null) {
            title = url.substring(url.lastIndexOf('/') + 1);
        }

        // A null or empty URL opens nothing; when the URL is null the title also stays null.
        if (!TextUtils.isEmpty(url)) {
            Intent intent = new Intent(webView.getActivity(), PdfActivity.class);
            intent.putExtra("INTENT_FILE_URL", url);
            intent.putExtra("INTENT_FILE_NAME", title);
            webView.getActivity().startActivity(intent);
        }
    }

    @Override
    public void updateChaynsIdArea(int tappId) {
        try {
            // Requests the Suffixes data set for the given tapp ID through the data service.
            SlitteApp.Companion.getAppContext().startService(SlitteDataService.DataIntentFactory.createDataRequestIntent(Globals.eDataTypes.Suffixes, tappId));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void saveEvent(String name, String location, String description, int startTime, int endTime) {
        // Copies the page's values into an Event; start and end times are passed through as the
        // ints received.
        Event event = new Event();
        event.setName(name);
        event.setLocation(location);
        event.setDescription(description);
        event.setStartTimeInt(startTime);
        event.setEndTimeInt(endTime);

        StaticMethods.addEventToCalendar(event, webView.getActivity(), true);
    }

    @Override
    public void setBadge(int badge) {
        // Uses the application context, so the badge does not depend on this web view's activity.
        BadgeUtils.setBadge(SlitteApp.Companion.getAppContext(), badge);
    }

    @Override
    public void clearBadge() {
        BadgeUtils.clearBadge(SlitteApp.Companion.getAppContext());
    }

    @Override
    public void setLastUsedDavidServer(String server, Callback<String> lastDavidServerCallback) {
        // A null or empty server does nothing and the callback is never invoked.
        if (!TextUtils.isEmpty(server)) {
            // Compared case-insensitively, so a server differing only in letter case counts as
            // already set and nothing is changed.
            if (server.equalsIgnoreCase(SlitteApp.Companion.getDefaultServer())) {
                lastDavidServerCallback.callback("The server \"" + server + "\" is already the last david server.");
            } else {
                // The new server is stored first; if SlitteActivity or LoginManager has no
                // instance, requireNonNull throws after that point, so the page callback and the
                // change event are skipped.
                SlitteApp.Companion.setDefaultServer(server);
                Objects.requireNonNull(SlitteActivity.getInstance()).restartBadgesSocket();
                Objects.requireNonNull(LoginManager.Companion.getInstance()).updateSmartClientBadges();
                lastDavidServerCallback.callback("Successfully saved \"" + server + "\" as last david server.");
                // The change event is posted last, after the badge socket restart, the badge
                // update and the page reply.
                EventBus.getInstance().post(new OnDavidServerChangedEvent());
            }
        }
    }

    @Override
    public void downloadFile(String url, String mimeType, String filenname, boolean openFile) {
        // Any MIME type containing "pdf", for example "application/pdf", is routed to openPDF and
        // openFile has no effect; a null mimeType goes to the download path.
        if (mimeType != null && mimeType.contains("pdf")) {
            openPDF(url, filenname);
            return;
        }

        // The download goes ahead only when the fragment for SlitteActivity's smart client tapp is
        // a visible ChaynsLocationFragment; in every other case the call does nothing.
        Fragment fragment = NormalNavigationManager.getINSTANCE().getFragmentById(SlitteActivity.getInstance().getSmartClientTappId());

        if (fragment instanceof ChaynsLocationFragment && fragment.isVisible()) {
            // The helper is given the fragment's site view as its container.
            FileViewHelper helper = new FileViewHelper(SlitteActivity.getInstance(), (ViewGroup) ((ChaynsLocationFragment) fragment).getVChaynsSite());

            // openFile chooses between downloading and then opening the file, and a plain
            // download.
            if (openFile) {
                helper.downloadAndOpenFile(url, filenname, mimeType);
            } else {
                helper.downloadFile(url, filenname, mimeType, null, false);
            }
        }
    }

    @Override
    public void getShareImagePath(String imageurl, Callback<String> imageUrlCallback) {
        // On success the bitmap is saved to the fixed ShareImage path "shared.png" and that path
        // is returned, so every share overwrites the previous image; a failed load returns null.
        shareImageTarget = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                FileManager.saveImage(FileManager.getImagePath(SlitteApp.Companion.getAppContext(), FileManager.eImageTypes.ShareImage, "shared.png"), bitmap);
                imageUrlCallback.callback(FileManager.getImagePath(SlitteApp.Companion.getAppContext(), FileManager.eImageTypes.ShareImage, "shared.png"));
            }

            @Override
            public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                imageUrlCallback.callback(null);
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {

            }
        };

        // Picasso requires into() to be called on the main thread, so the load is posted to the UI
        // thread and the answer arrives asynchronously.
        webView.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Picasso.get().load(imageurl).into(shareImageTarget);
            }
        });
    }

    @Override
    public void shareContent(Intent sharingIntent, boolean allowChooser) {
        // Grants read access to any content URIs in the intent so the receiving app can open them;
        // the intent is started directly, without wrapping it in a chooser.
        sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        webView.getActivity().startActivity(sharingIntent);
    }

    @Override
    public ArrayList<String> getSharingApps() {
        // Only a probe intent: a plain-text ACTION_SEND used to find the package names of apps
        // able to receive it, and never sent.
        Intent dummyIntent = new Intent();
        dummyIntent.setAction(Intent.ACTION_SEND);
        dummyIntent.putExtra(Intent.EXTRA_TEXT, "Hey i'am a chayns App");
        dummyIntent.setType("text/plain");

        return PackageUtils.getShareAppsPackageName(webView.getActivity(), dummyIntent);
    }

    @Override
    public void setIsChaynsTapp() {
        webView.setIsChaynsWebsite(true);
    }

    @Override
    public GlobalInformation getGlobalInformation() {
        // View changes must happen on the main thread; posting there works whatever thread calls
        // this method, and the check runs after this method has returned.
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                // make a hidden web view visible unless it belongs to a web dialog
                if (webView != null && ((ChaynsCallsImpl) webView).getChaynsWebView() != null
                        && !((ChaynsCallsImpl) webView).getChaynsWebView().isShown()
                        && !isWebDialog(((ChaynsCallsImpl) webView).getChaynsWebView())) {
                    ((ChaynsCallsImpl) webView).getChaynsWebView().setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                // Also catches a ClassCastException when the web view is not a ChaynsCallsImpl,
                // which is only printed.
                e.printStackTrace();
            }
        });

        // Runs 10000 ms later and only logs the URL, progress and visibility when progress is
        // still 0 or lower; nothing is reloaded or retried.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            try {
                if (webView != null && ((ChaynsCallsImpl) webView).getChaynsWebView() != null && ((ChaynsCallsImpl) webView).getChaynsWebView().getProgress() <= 0) {
                    Log.e(ChaynsDataFactory.class.getSimpleName(), "After 10 seconds wv progress is still 0", new LogData()
                            .add("url", ((ChaynsCallsImpl) webView).getChaynsWebView().getUrl())
                            .add("progress", ((ChaynsCallsImpl) webView).getChaynsWebView().getProgress())
                            .add("isShown", ((ChaynsCallsImpl) webView).getChaynsWebView().isShown()));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, 10000);

        // Runs synchronously, before the result is built, unlike the two posted tasks above.
        webView.setDOMReady();

        // Fully qualified because this model class has the same simple name as the imported
        // GlobalInformation; returning it as that type means the model class is its subtype.
        com.Renrivo.android.slitte.data.model.GlobalInformation globalInformation = null;

        try {
            // one page for every tapp where the app is not the chayns app: the main screen's selected tapp is the one chosen last
            Tab selected = !SlitteApp.Companion.isChaynsApp() && webView.getActivity() instanceof SlitteActivity ? TabManager.getINSTANCE().getTapp(TabManager.getINSTANCE().getCurrentTappId()) : null;
            // Falls back to this web view's tab when no selected tapp applies or none is found for
            // the current tapp ID.
            globalInformation = new com.Renrivo.android.slitte.data.model.GlobalInformation(selected != null ? selected : webView.getTab());
        } catch (Exception e) {
            // Any failure while building is printed and logged, and the method then returns null.
            e.printStackTrace();
            Log.e(ChaynsDataFactory.class.getSimpleName(), e, "Failed to get global data");
        }

        return globalInformation;
    }

    /**
     * Only a ChaynsWebView can report itself as a web dialog; any other BaseChaynsWebView, or an
     * exception during the check, yields false, so getGlobalInformation will make such a view
     * visible.
     */
    private boolean isWebDialog(BaseChaynsWebView webView) {
        try {
            if (webView instanceof ChaynsWebView) {
                return ((ChaynsWebView) webView).isWebDialog();
            }
        } catch (Exception e) {
            Log.w(ChaynsDataFactory.class.getSimpleName(), e, "failed to check isWebDialog()");
        }

        return false;
    }

    @Override
    public void uploadFile(String url, String fileType, Callback<FileUploadCall.Response> fileUploadResponse) {
        if (fileType.equals("image/*")) {
            // The picture branch checks only photo permission, not storage, and a refusal delivers
            // a bare null, whereas the other branch always wraps null in a Response.
            PermissionManager.checkPermission(webView.getActivity(), PermissionManager.PERMISSIONS.PHOTO, new IValueCallback<Boolean>() {
                @Override
                public void callback(Boolean hasPermission) {
                    if (hasPermission) {
                        // The upload URL and callback are stored before the picker starts, so the
                        // result can be uploaded and reported back to the page.
                        webView.setFileUploadServerUrl(url);

                        webView.setCallback(ChaynsWebViewCallback.FILE_CHOOSER, new IValueCallback<FileUploadResponse>() {
                            @Override
                            public void callback(FileUploadResponse object) {
                                fileUploadResponse.callback(new FileUploadCall.Response(object));
                            }
                        });

                        Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        galleryIntent.setType(fileType);

                        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        File photoFile = new File(FileManager.getImagePath(SlitteApp.Companion.getAppContext(), FileManager.eImageTypes.CameraPicture, "cache.jpg"));

                        try {
                            File.createTempFile("cache.jpg", null, new File(FileManager.getAppPath(SlitteApp.Companion.getAppContext()) + "/images/cameratemp"));
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                        Intent chooserIntent = Intent.createChooser(galleryIntent, SlitteApp.Companion.getAppContext().getResources().getString(R.string.chaynscall_file_chooser));
                        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{cameraIntent});

                        webView.setIsChoosePicture(true);
                        // Same gallery-plus-camera chooser as takePictureAndUpload, but tagged
                        // with INTENT_FILE_CHOOSER_IMAGE so its result goes to the FILE_CHOOSER
                        // callback.
                        webView.getActivity().startActivityForResult(chooserIntent, INTENT_FILE_CHOOSER_IMAGE);
                    } else {
                        fileUploadResponse.callback(null);
                    }
                }
            });
        } else {
            PermissionManager.checkPermission(webView.getActivity(), PermissionManager.PERMISSIONS.STORAGE, new IValueCallback<Boolean>() {
                @Override
                public void callback(Boolean hasPermission) {
                    if (hasPermission) {
                        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                        i.setType(fileType);
                        // CATEGORY_OPENABLE limits the picker to items that can be opened as a
                        // stream, for any MIME type such as "application/pdf".
                        i.addCategory(Intent.CATEGORY_OPENABLE);

                        try {
                            // If no activity can handle the intent, startActivityForResult throws
                            // before the upload URL and callback are stored, and the catch below
                            // answers at once.
                            webView.getActivity().startActivityForResult(Intent.createChooser(i, "Platzhalter"), INTENT_FILE_CHOOSER);
                            webView.setFileUploadServerUrl(url);
                            webView.setCallback(ChaynsWebViewCallback.FILE_CHOOSER, new IValueCallback<FileUploadResponse>() {
                                @Override
                                public void callback(FileUploadResponse object) {
                                    fileUploadResponse.callback(new FileUploadCall.Response(object));
                                }
                            });
                        } catch (android.content.ActivityNotFoundException ex) {
                            fileUploadResponse.callback(new FileUploadCall.Response(null));
                        }
                    } else {
                        fileUploadResponse.callback(new FileUploadCall.Response(null));
                    }
                }
            });
        }
    }

    @Override
    public void addToCache(List<AddToCacheCall.CacheJobItem> items) {
        // Not supported at the moment
    }

    @Override
    public void setCacheProgressCallback(Callback<List<AddToCacheCall.CacheJobProgress>> progressCallback) {
        // Not supported at the moment
    }

    @Override
    public void getCachedFiles(List<String> urls, Callback<List<String>> callback) {
        // Not supported at the moment
    }

    @Override
    public void getCachedFilesWithHeaders(List<String> urls, Callback<Map<String, Map<String, String>>> filePaths) {
        // Not supported at the moment
    }

    @Override
    public void removeFromCache(List<String> urls, Boolean all, Callback<Integer> callback) {
        // Not supported at the moment
    }

    @Override
    public void takeHiddenPicture(TakeHiddenPictureCall.FACING_TYPE facing, Callback<String> pictureCallback) {
        // Not supported at the moment
    }

    @Override
    public ArrayList<JsonPushEventModel> getLastPushNotifications() {
        // Notifications are fetched only for a tab whose tapp ID is positive, using that ID as a
        // string key; otherwise the method returns null rather than an empty list.
        if (webView != null && webView.getTab() != null && webView.getTab().getTappID() > 0) {
            return C2DMMessageManager.getInstance().getAndRemoveGroupedNotifications(String.valueOf(webView.getTab().getTappID()));
        }
        return null;
    }

    @Override
    public void refreshData(int dataTypes, Callback<RefreshDataCall.DATA_TYPE> callback) {
        // dataTypes is a bit mask: each DATA_TYPE flag that is set starts one service request and
        // sends one callback, location first and user second, and 0 does nothing.
        if ((dataTypes & RefreshDataCall.DATA_TYPE.LOCATION_DATA.getValue()) != 0) {

            Intent serviceIntentLocationData = SlitteDataService.DataIntentFactory.createDataRequestIntent(Globals.eDataTypes.LocationSettings);
            try {
                SlitteApp.Companion.getAppContext().startService(serviceIntentLocationData);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // The callback fires right after the request is started, not when the data arrives,
            // and even if startService threw.
            callback.callback(RefreshDataCall.DATA_TYPE.LOCATION_DATA);
        }

        if ((dataTypes & RefreshDataCall.DATA_TYPE.USER_DATA.getValue()) != 0) {

            Intent serviceIntentUserData = SlitteDataService.DataIntentFactory.createDataRequestIntent(Globals.eDataTypes.UserSettings);
            try {
                SlitteApp.Companion.getAppContext().startService(serviceIntentUserData);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            callback.callback(RefreshDataCall.DATA_TYPE.USER_DATA);
        }
    }

    @Override
    public BatteryStatusCall.BatteryInfo getBatteryInfo() {
        // Returns the snapshot from the last registerBatteryStatus call, or null if it never ran;
        // the value is not refreshed here.
        return batteryInfo;
    }

    @Override
    public void registerBatteryStatus(Callback<BatteryStatusCall.BatteryInfo> callback) {
        // Reads the battery state once and replaces the stored snapshot with it.
        BatteryState batteryState = new BatteryState(SlitteApp.Companion.getAppContext());
        batteryInfo = new BatteryStatusCall.BatteryInfo(batteryState.getPluggedType(), batteryState.getVoltage(), batteryState.getTemperature(), batteryState.getLevel(), batteryState.getScale(), batteryState.getChargingEnabled(), batteryState.getCurrent(), batteryState.getStatusString());
    }

    @Override
    public void updateAccountData() {
        try {
            // Requests the User data set through the data service.
            SlitteApp.Companion.getAppContext().startService(SlitteDataService.DataIntentFactory.createDataRequestIntent(Globals.eDataTypes.User));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public PushTokenInformation getPushInformation() {
        PushTokenInformation pushTokenInformation = new PushTokenInformation();
        // The token is read through the messaging service using the application context.
        pushTokenInformation.pushTokenId = ChaynsFirebaseMessagingService.getTokenString(SlitteApp.Companion.getAppContext());
        try {
            // If the package is not found, the exception is printed and the version fields keep
            // their defaults, while the token is still returned.
            PackageInfo packageInfo = SlitteApp.Companion.getAppContext().getPackageManager().getPackageInfo(SlitteApp.Companion.getAppContext().getPackageName(), 0);
            pushTokenInformation.versionName = packageInfo.versionName;
            pushTokenInformation.versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return pushTokenInformation;
    }

    @Override
    public void getTappList(Callback<ArrayList<GetTappsCall.Tapp>> callback) {
        ArrayList<GetTappsCall.Tapp> tapps = new ArrayList<>();
        // Flattens the tapps from TabManager in their returned order, copying ID, text, name and
        // URL, and calls back synchronously before this method returns.
        for (Tab tab : TabManager.getINSTANCE().getTappsFlat()) {
            tapps.add(new GetTappsCall.Tapp(tab.getTappID(), tab.getText(), tab.getName(), tab.getUrl()));
        }
        callback.callback(tapps);
    }
}
