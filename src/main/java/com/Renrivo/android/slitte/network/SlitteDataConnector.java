/*
 * Pulls site, user, tapp, beacon and push data through an API client and sends device tokens, push
 * settings and pictures back, storing results in preferences, files and manager singletons and
 * announcing changes on the app-wide event bus. The client calls return their results directly, so
 * these methods block the thread that calls them. Several methods are throttled by static
 * timestamps that every instance shares, so a repeat within four seconds is dropped.
 * getLocationSettings is the broadest path: it saves the settings, compares stored asset
 * timestamps with the server's and schedules delayed downloads on timer threads. Picture and file
 * uploads build their own HTTP requests outside the shared client.
 */
package com.Renrivo.android.slitte.network;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.Renrivo.android.api.base.response.BaseResponse;
import com.Renrivo.android.chayns.api.models.Beacon;
import com.Renrivo.android.chayns.api.models.Image;
import com.Renrivo.android.chayns.api.models.Suffix;
import com.Renrivo.android.chayns.api.models.User;
import com.Renrivo.android.chayns.api.models.response.BeaconResponse;
import com.Renrivo.android.chayns.api.models.response.DeviceSettingsResponse;
import com.Renrivo.android.chayns.api.models.response.MyChaynsPushResponse;
import com.Renrivo.android.chayns.api.models.response.TappSuffixesResponse;
import com.Renrivo.android.chayns.api.models.response.TappsResponse;
import com.Renrivo.android.chayns.api.models.response.UserResponse;
import com.Renrivo.android.chayns.api.network.ChaynsAPIClient;
import com.Renrivo.android.chayns.calls.action.general.UploadImageCall;
import com.Renrivo.android.colors.ColorManager;
import com.Renrivo.android.database.manager.DBBeaconManager;
import com.Renrivo.android.sdk.login.tobit.models.UACGroup;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteActivity;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.data.FileManager;
import com.Renrivo.android.slitte.data.model.FileUploadResponse;
import com.Renrivo.android.slitte.events.OnActionbarLogoChanged;
import com.Renrivo.android.slitte.events.OnAppBackgroundUpdate;
import com.Renrivo.android.slitte.events.OnBackgroundImageUpdate;
import com.Renrivo.android.slitte.events.OnChoosePictureEvent;
import com.Renrivo.android.slitte.events.OnFileUploadResultEvent;
import com.Renrivo.android.slitte.json.beacon.JSONBeaconModel;
import com.Renrivo.android.slitte.manager.BeaconHandler;
import com.Renrivo.android.slitte.manager.IntercomAppCommunicationManagerKt;
import com.Renrivo.android.slitte.manager.LoginManager;
import com.Renrivo.android.slitte.manager.MyChaynsPushManager;
import com.Renrivo.android.slitte.manager.SettingsManager;
import com.Renrivo.android.slitte.manager.TabManager;
import com.Renrivo.android.slitte.network.events.OnTabsChangedEvent;
import com.Renrivo.android.slitte.network.events.OnUserImageChanged;
import com.Renrivo.android.slitte.qrgenerator.QRGeneratorHelper;
import com.Renrivo.android.slitte.service.ChaynsFirebaseMessagingService;
import com.Renrivo.android.slitte.service.HuaweiMessageService;
import com.Renrivo.android.slitte.service.ResourceService;
import com.Renrivo.android.slitte.utils.Preferences;
import com.Renrivo.android.slitte.utils.events.EventBus;
import com.google.gson.Gson;
import com.renrivo.utilities.logger.Log;
import com.renrivo.utilities.logger.LogData;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.GZIPInputStream;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.json.JSONObject;
import org.apache.http.HttpEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;

import retrofit.client.Response;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

/**
 * Each instance holds its own API client and bitmapScaleTries. The throttle timestamps and their
 * locks are static, so throttling applies across every instance.
 */
public class SlitteDataConnector extends NetworkConnectorInterface {
    private static final String TAG = SlitteDataConnector.class.getName();

    /**
     * Time in milliseconds of the last accepted call of each throttled method. The starting value
     * 0 lets the first call through, and the fields are read and written inside the matching lock.
     */
    private static volatile long lastTappsTimestamp = 0;
    private static volatile long lastTappSuffixesTimestamp = 0;
    private static volatile long lastMyChaynsPushTimestamp = 0;
    private static volatile long lastDeviceSettingsTimestamp = 0;
    private static volatile long lastDeviceTokenTimestamp = 0;
    /**
     * Minimum gap in milliseconds between two accepted calls of the matching method. A call that
     * arrives sooner is dropped and leaves the stored timestamp unchanged.
     */
    private static final long TAPPS_TIMEOUT = 4000; // 4 Sekunden
    private static final long TAPP_SUFFIXES_TIMEOUT = 4000; // 4 Sekunden
    private static final long MYCHAYNS_PUSH_TIMEOUT = 4000; // 4 Sekunden
    private static final long DEVICE_SETTINGS_TIMEOUT = 4000; // 4 Sekunden
    private static final long DEVICE_TOKEN_TIMEOUT = 4000; // 4 Sekunden

    /**
     * One monitor per throttled method makes its check-then-set of the timestamp atomic, and
     * unrelated methods do not block each other.
     */
    private static final Object tappsLock = new Object();
    private static final Object tappSuffixesLock = new Object();
    private static final Object myChaynsPushLock = new Object();
    private static final Object deviceSettingsLock = new Object();
    private static final Object deviceTokenLock = new Object();
    /**
     * Built once in the constructor with the web token current at that moment; updateAccessToken
     * passes it a newer one.
     */
    private ChaynsAPIClient m_apiClient;
    /**
     * Counts failed decode attempts in tryToDecode for the current picture. sendTakenPicture
     * resets it to 0 before each scaling run.
     */
    private int bitmapScaleTries = 0;
    /**
     * Turns beacons into JSON, and reads and writes the stored logo image and user as JSON
     * strings.
     */
    private Gson m_gson = new Gson();

    /**
     * Builds the API client from application-wide state: the test-service debug preference, the
     * current web token, the language string resource, the installer source, and a brand string
     * chosen by isChaynsApp().
     */
    public SlitteDataConnector() {
        String inAppBrand;
        if (SlitteApp.Companion.isChaynsApp()) {
            // The brand string keeps its leading space and is passed to the client as the last
            // constructor argument.
            inAppBrand = " mychayns";
        } else {
            inAppBrand = " chayns";
        }

        m_apiClient = new ChaynsAPIClient(SlitteApp.Companion.getAppContext(), Preferences.getPreference(SlitteApp.Companion.getAppContext(), "PREF_DEBUG_TEST_SERVICE", false), false, LoginManager.Companion.getInstance().getWebToken(), SlitteApp.Companion.getAppContext().getString(R.string.STR_LANGUAGE_NAME), SlitteApp.Companion.getInstallerSource(), inAppBrand);
    }

    /**
     * Hands the client the web token LoginManager holds right now. Call it after a login or
     * logout, since the constructor only passed the token it saw at construction.
     */
    public void updateAccessToken() {
        m_apiClient.updateAccessToken(LoginManager.Companion.getInstance().getWebToken());
    }

    /**
     * Sends the stored push settings to the user endpoint when logged in and to the device
     * endpoint otherwise. Nothing is sent when no settings are stored.
     */
    public void savePushSettings() {
        // The settings object is fetched anew for each use, and a null one skips the whole save.
        if (SettingsManager.getINSTANCE(SlitteApp.Companion.getAppContext()).getPushSettings() != null) {
            Response response;
            if (LoginManager.Companion.getInstance().isLoggedIn()) {
                response = m_apiClient.saveUserPushSettings(SettingsManager.getINSTANCE(SlitteApp.Companion.getAppContext()).getPushSettings());
            } else {
                response = m_apiClient.saveDevicePushSettings(SettingsManager.getINSTANCE(SlitteApp.Companion.getAppContext()).getPushSettings());
            }

            if (response != null) {
                // Only status 200 or 201 marks the settings as saved. A null response or any other
                // status leaves the flag as it was, so a later call can send them again.
                if (response.getStatus() == 200 || response.getStatus() == 201) {
                    SettingsManager.getINSTANCE(SlitteApp.Companion.getAppContext()).setPushSaved(true);
                }
            }
        }
    }

    /**
     * Sends stored push contents only for a logged-in user, and only when the site id built from
     * two string resources equals the hard-coded value. Every other site returns without a
     * request.
     */
    public void saveMyChaynsPush() {

        if (MyChaynsPushManager.getINSTANCE().getMyChaynsPushContents() != null && LoginManager.Companion.getInstance().isLoggedIn()) {
            // The id is split across two resources and joined here before the comparison.
            String siteId = SlitteApp.Companion.getAppContext().getString(R.string.site_id1) + SlitteApp.Companion.getAppContext().getString(R.string.site_id2);

            if (!siteId.equalsIgnoreCase("6002108989")) {
                return;
            } else {
                m_apiClient.saveMyChaynsPush(MyChaynsPushManager.getINSTANCE().getMyChaynsPushContents());
            }
        }
    }

    /**
     * Registers the messaging token with the backend and returns true only on a 200 or 201 reply.
     * Forced-login sites without a logged-in user, throttled calls, and null or other responses
     * all return false.
     */
    public boolean saveDeviceToken() {
        // Forced-login sites register no token until a user is logged in.
        if (SettingsManager.getINSTANCE(SlitteApp.Companion.getAppContext()).isForceLogin() && !LoginManager.Companion.getInstance().isLoggedIn()) {
            return false;
        }

        String token = null;

        // The token is read only when Google Play Services are available. In the other two
        // branches it stays null and is still sent below.
        if (SlitteApp.Companion.isGooglePlayServicesAvailable()) {
            token = ChaynsFirebaseMessagingService.getTokenString(SlitteApp.Companion.getAppContext());
        } else if (HuaweiMessageService.isHuaweiServicesAvailable()) {
        } else {
            Log.e(TAG, "Missing GooglePlayServices and HuaweiMessageService");
        }

        // The throttle check comes after the token lookup, so a dropped call has already read the
        // token. Example: after a call accepted at 10000 ms, a call at 13000 ms sees a gap of 3000
        // < 4000 and returns false, while one at 14500 ms is accepted and becomes the new
        // reference.
        synchronized (deviceTokenLock) {
            long currentTime = Calendar.getInstance().getTimeInMillis();

            if (currentTime - lastDeviceTokenTimestamp < DEVICE_TOKEN_TIMEOUT) {
                Log.w(TAG, "saveDeviceToken called twice in 5 seconds");
                return false;
            } else {
                lastDeviceTokenTimestamp = currentTime;
            }
        }

        Response response;

        // In isChaynsApp() builds, the same-person check result is saved in a preference and its
        // negation is sent as the third argument. Other builds use the two-argument call.
        if(SlitteApp.Companion.isChaynsApp()) {
            // Add intersom push data
            boolean isIntersomLauncherUser = SlitteActivity.Companion.getInstance() != null && IntercomAppCommunicationManagerKt.isSamePerson(SlitteActivity.Companion.getInstance());
            // The value is false when no activity instance exists, so the request then sends true.
            Preferences.setPreference(SlitteApp.Companion.getAppContext(), "PREF_INTERSOM_IS_SAME_USER", isIntersomLauncherUser);

            response = m_apiClient.saveDeviceToken(token, null, !isIntersomLauncherUser);
        } else {
            response = m_apiClient.saveDeviceToken(token, null);
        }

        // The status is logged before it is checked, so failed registrations show up in the log
        // too.
        if (response != null) {
            Log.v(TAG, "SaveDeviceTokenResponse: ", new LogData().add("response", response.getStatus()));
            if (response.getStatus() == 200 || response.getStatus() == 201) {
                return true;
            }
        }

        return false;
    }

    /**
     * Fetches beacons changed since the given timestamp and stores them. It is synchronized on
     * this instance, so two calls on the same connector do not interleave. The long timestamp is
     * narrowed to int for the request.
     */
    public synchronized void getBeacons(long timestamp) {
        Log.v(TAG, "getBeacons", new LogData().add("timestamp", timestamp));

        BeaconResponse response = m_apiClient.getBeacons((int) timestamp);
        if (checkResponse(response)) {
            try {
                ArrayList<JSONBeaconModel> beacons = new ArrayList<>();
                // Each beacon is serialized with Gson and re-parsed as a JSONObject. When it has a
                // position, its latitude and longitude are added as top-level "Latitude" and
                // "Longitude" keys before the model is built.
                for (Beacon beacon : response.getData()) {
                    JSONObject json = new JSONObject(m_gson.toJson(beacon));
                    if (beacon.getPosition() != null) {
                        json.put("Latitude", beacon.getPosition().getLatitude()).put("Longitude", beacon.getPosition().getLongitude());
                    }
                    beacons.add(new JSONBeaconModel(json));
                }
                synchronized (DBBeaconManager.class) { // each start of the data service has a connector of its own
                    DBBeaconManager.getInstance().addBeacons(beacons);
                }
                // The server timestamp is saved only after the database insert. If anything above
                // throws, the old value stays and the next fetch asks again from the earlier
                // point.
                Preferences.setPreference(SlitteApp.Companion.getAppContext(), "PREF_BEACON_TIMESTAMP", response.getTimestamp());
                // the scan of the site's beacons, as it starts with the process from the next start on
                BeaconHandler.getInstance().start(null);
            } catch (Exception e) {
                // Any parsing or storage failure is logged and swallowed, and the caller gets no
                // signal.
                Log.e(TAG, e, "getBeacons");
            }
        }
    }

    /**
     * Loads device settings at most once per four seconds, and saves them only when the response
     * succeeds and carries data.
     */
    public void getDeviceSettings() {
        synchronized (deviceSettingsLock) {
            long currentTime = Calendar.getInstance().getTimeInMillis();

            if (currentTime - lastDeviceSettingsTimestamp < DEVICE_SETTINGS_TIMEOUT) {
                Log.w(TAG, "getDeviceSettings called twice in 5 seconds!");
                return;
            } else {
                // Recorded before the request, so a failed load also blocks retries for the next
                // four seconds.
                lastDeviceSettingsTimestamp = currentTime;
            }
        }

        /* Location 378 loads no device settings from the server */
        if (SlitteApp.Companion.getAppContext().getResources().getInteger(R.integer.locationid) != 378) {
            DeviceSettingsResponse deviceSettingsResponse = m_apiClient.getDeviceSettings();

            // checkResponse requires a non-null, successful response with data, so a failed call
            // leaves the saved settings untouched.
            if (checkResponse(deviceSettingsResponse)) {
                SettingsManager.getINSTANCE(SlitteApp.Companion.getAppContext()).saveDeviceSettingsResponse(deviceSettingsResponse);
            }
        }
    }

    /**
     * Saves the site settings and syncs every asset derived from them. Returns false only when the
     * request check fails. Otherwise it returns true once the asset steps run, even if downloads
     * scheduled below later fail on their timer threads.
     */
    public boolean getLocationSettings() {
        com.Renrivo.android.chayns.api.models.response.LocationSettingsResponse locationSettingsResponse = m_apiClient.getLocationSettings();
        if (!checkResponse(locationSettingsResponse))
            return false;

        // The response is stored before any asset handling, so the settings are in place even if a
        // later step throws.
        SettingsManager.getINSTANCE(SlitteApp.Companion.getAppContext()).saveLocationSettingsResponse(locationSettingsResponse);

        if (locationSettingsResponse.getData() == null) {
            return true;
        }

        // The previously stored logo image, restored from its JSON preference so timestamps can be
        // compared.
        Image oldLogoImage = null;

        if (locationSettingsResponse.getData().getLogoImage() != null) {
            String logoImageString = Preferences.getPreference(SlitteApp.Companion.getAppContext(), "PREF_ACTIONBAR_LOGO_IMAGE_DATA", null);
            if (logoImageString != null) {
                oldLogoImage = m_gson.fromJson(logoImageString, Image.class);
            }

            Image newLogoImage = locationSettingsResponse.getData().getLogoImage();

            // The new logo replaces the stored one when none was stored or its timestamp is newer.
            // Example: stored 100 and received 120 stores and announces it, while received 100 or
            // 90 does nothing.
            if (oldLogoImage == null && newLogoImage != null ||
                    (newLogoImage != null && newLogoImage.getTimestamp() > oldLogoImage.getTimestamp())) {
                // Neue Logoimage Data in preferences speichern.
                Preferences.setPreference(SlitteApp.Companion.getAppContext(), "PREF_ACTIONBAR_LOGO_IMAGE_DATA", m_gson.toJson(newLogoImage));
                EventBus.getInstance().post(new OnActionbarLogoChanged());
            }
        } else {
            // Without a logo in the response, the stored data is cleared and the change announced
            // on every call, even when nothing was stored.
            Preferences.setPreference(SlitteApp.Companion.getAppContext(), "PREF_ACTIONBAR_LOGO_IMAGE_DATA", null);
            EventBus.getInstance().post(new OnActionbarLogoChanged());
        }

        // Splash branding: a zero timestamp or empty URL deletes the local file and its timestamp.
        // A timestamp that differs from the stored one schedules a download, and an equal
        // timestamp leaves the file as it is.
        if (locationSettingsResponse.getData().getSplashBrandingImage() != null) {
            // The stored timestamp defaults to 0, so any non-zero received timestamp counts as new
            // on first load.
            int oldSplashBrandingTimestamp = Preferences.getPreference(SlitteApp.Companion.getAppContext(), "PREFERENCES_SPLASHSCREEN_PICTURE_BRANDING_TIMESTAMP", 0);
            final int iNewSplashBrandingTimeStamp = locationSettingsResponse.getData().getSplashBrandingImage().getTimestamp();
            final String strSplashBrandingUrl = locationSettingsResponse.getData().getSplashBrandingImage().getUrl();
            if (iNewSplashBrandingTimeStamp == 0 || TextUtils.isEmpty(strSplashBrandingUrl)) {
                Preferences.removePreference(SlitteApp.Companion.getAppContext(), "PREFERENCES_SPLASHSCREEN_PICTURE_BRANDING_TIMESTAMP");

                FileManager.deleteFile(FileManager.getImagePath(SlitteApp.Companion.getAppContext(),
                        FileManager.eImageTypes.SplashscreenBranding,
                        "splashscreen_branding_image.png"));
            } else if (iNewSplashBrandingTimeStamp != oldSplashBrandingTimestamp && !TextUtils.isEmpty(strSplashBrandingUrl)) {
                // Each download gets its own named Timer thread and runs off the calling thread.
                Timer timer = new Timer("SplashImage-Timer");

                TimerTask task = new TimerTask() {
                    @Override
                    public void run() {
                        boolean bResult = loadImageFromServer(strSplashBrandingUrl,
                                FileManager.getImagePath(
                                        SlitteApp.Companion.getAppContext(),
                                        FileManager.eImageTypes.SplashscreenBranding,
                                        "splashscreen_branding_image.png"));

                        // The timestamp is stored only after a successful download. A failed one
                        // is retried on the next settings load because the timestamps still
                        // differ.
                        if (bResult) {
                            Preferences.setPreference(SlitteApp.Companion.getAppContext(), "PREFERENCES_SPLASHSCREEN_PICTURE_BRANDING_TIMESTAMP", iNewSplashBrandingTimeStamp);
                        }
                    }
                };

                // The download starts 3000 ms after scheduling.
                timer.schedule(task, 3000);
            }
        } else {
            Preferences.removePreference(SlitteApp.Companion.getAppContext(), "PREFERENCES_SPLASHSCREEN_PICTURE_BRANDING_TIMESTAMP");

            FileManager.deleteFile(FileManager.getImagePath(SlitteApp.Companion.getAppContext(),
                    FileManager.eImageTypes.SplashscreenBranding,
                    "splashscreen_branding_image.png"));
        }

        // Same rules as the branding image, with its own preference key and file name.
        if (locationSettingsResponse.getData().getSplashImage() != null) {
            int oldSplashTimestamp = Preferences.getPreference(SlitteApp.Companion.getAppContext(), "splashscreen_picture_timestamp", 0);

            final int iNewSplashTimeStamp = locationSettingsResponse.getData().getSplashImage().getTimestamp();
            final String strSplashUrl = locationSettingsResponse.getData().getSplashImage().getUrl();
            if (iNewSplashTimeStamp == 0 || TextUtils.isEmpty(strSplashUrl)) {
                Preferences.removePreference(SlitteApp.Companion.getAppContext(), "splashscreen_picture_timestamp");

                FileManager.deleteFile(FileManager.getImagePath(SlitteApp.Companion.getAppContext(),
                        FileManager.eImageTypes.SplashscreenImage,
                        "splashscreen_image.png"));
            } else if (iNewSplashTimeStamp != oldSplashTimestamp && !TextUtils.isEmpty(strSplashUrl)) {
                Timer timer = new Timer("SplashImage-Timer");

                TimerTask task = new TimerTask() {
                    @Override
                    public void run() {
                        boolean bResult = loadImageFromServer(strSplashUrl,
                                FileManager.getImagePath(
                                        SlitteApp.Companion.getAppContext(),
                                        FileManager.eImageTypes.SplashscreenImage,
                                        "splashscreen_image.png"));

                        if (bResult) {
                            Preferences.setPreference(SlitteApp.Companion.getAppContext(), "splashscreen_picture_timestamp", iNewSplashTimeStamp);
                        }
                    }
                };

                timer.schedule(task, 3000);
            }
        } else {
            Preferences.removePreference(SlitteApp.Companion.getAppContext(), "splashscreen_picture_timestamp");

            FileManager.deleteFile(FileManager.getImagePath(SlitteApp.Companion.getAppContext(),
                    FileManager.eImageTypes.SplashscreenImage,
                    "splashscreen_image.png"));
        }

        // The title image follows the same rules, but waits 4 s and posts the background update
        // even when the download fails.
        if (locationSettingsResponse.getData().getTitleImage() != null) {
            int oldTickerBackgroundImageTimeStamp = Preferences.getPreference(SlitteApp.Companion.getAppContext(), "background_picture_timestamp", 0);

            final int iNewTickerBackgroundImageTimeStamp = locationSettingsResponse.getData().getTitleImage().getTimestamp();
            final String strTickerBackgroundImageUrl = locationSettingsResponse.getData().getTitleImage().getUrl();
            if (iNewTickerBackgroundImageTimeStamp == 0 || TextUtils.isEmpty(strTickerBackgroundImageUrl)) {
                Preferences.removePreference(SlitteApp.Companion.getAppContext(), "background_picture_timestamp");

                FileManager.deleteFile(FileManager.getImagePath(
                        SlitteApp.Companion.getAppContext(),
                        FileManager.eImageTypes.BackgroundImage,
                        "background_image.png"));

            } else if (iNewTickerBackgroundImageTimeStamp != oldTickerBackgroundImageTimeStamp && !TextUtils.isEmpty(strTickerBackgroundImageUrl)) {
                Timer timer = new Timer("TickerBackgroundImage-Timer");

                TimerTask task = new TimerTask() {
                    @Override
                    public void run() {
                        boolean bResult = loadImageFromServer(strTickerBackgroundImageUrl,
                                FileManager.getImagePath(
                                        SlitteApp.Companion.getAppContext(),
                                        FileManager.eImageTypes.BackgroundImage,
                                        "background_image.png"));

                        if (bResult)
                            Preferences.setPreference(SlitteApp.Companion.getAppContext(), "background_picture_timestamp", iNewTickerBackgroundImageTimeStamp);

                        // A RuntimeException from posting on the timer thread is logged instead of
                        // ending the task.
                        try {
                            EventBus.getInstance().post(new OnBackgroundImageUpdate());
                        } catch (RuntimeException error) {
                            Log.v("OnBackgroundImageUpdate", "Could not update Background Image");
                        }
                    }
                };

                timer.schedule(task, 4000);
            }
        } else {
            // Without a title image, the file and timestamp are removed and the update posted only
            // if a timestamp was stored, so repeated loads do not post again.
            if (Preferences.exists(SlitteApp.Companion.getAppContext(), "background_picture_timestamp")) {
                Preferences.removePreference(SlitteApp.Companion.getAppContext(), "background_picture_timestamp");

                FileManager.deleteFile(
                        FileManager.getImagePath(
                                SlitteApp.Companion.getAppContext(),
                                FileManager.eImageTypes.BackgroundImage,
                                "background_image.png"));

                EventBus.getInstance().post(new OnBackgroundImageUpdate());
            }
        }

        // The second-layer image has no zero-timestamp rule. It downloads whenever the timestamp
        // differs and the URL is non-empty, and otherwise keeps the existing file.
        if (locationSettingsResponse.getData().getSecondLayerImage() != null) {
            int oldSecondLayerImageTimeStamp = Preferences.getPreference(SlitteApp.Companion.getAppContext(), "PREFERENCES_SECOND_LAYER_PICTURE_TIMESTAMP", 0);
            if (oldSecondLayerImageTimeStamp != locationSettingsResponse.getData().getSecondLayerImage().getTimestamp() && !TextUtils.isEmpty(locationSettingsResponse.getData().getSecondLayerImage().getUrl())) {
                final String url = locationSettingsResponse.getData().getSecondLayerImage().getUrl();
                final int newTimestamp = locationSettingsResponse.getData().getSecondLayerImage().getTimestamp();

                Timer timer = new Timer("SecondLayerImage-Timer");

                TimerTask task = new TimerTask() {
                    @Override
                    public void run() {
                        boolean bResult = loadImageFromServer(url,
                                FileManager.getImagePath(
                                        SlitteApp.Companion.getAppContext(),
                                        FileManager.eImageTypes.BackgroundImage,
                                        "background_second_layer.png"));

                        if (bResult) {
                            Preferences.setPreference(SlitteApp.Companion.getAppContext(), "PREFERENCES_SECOND_LAYER_PICTURE_TIMESTAMP", newTimestamp);
                        }

                        // The update is posted after every attempt, successful or not.
                        EventBus.getInstance().post(new OnBackgroundImageUpdate());
                    }
                };

                timer.schedule(task, 4000);
            }
        } else {
            // Removal happens only when a timestamp was stored, as for the title image.
            if (Preferences.exists(SlitteApp.Companion.getAppContext(), "PREFERENCES_SECOND_LAYER_PICTURE_TIMESTAMP")) {
                FileManager.deleteFile(
                        FileManager.getImagePath(
                                SlitteApp.Companion.getAppContext(),
                                FileManager.eImageTypes.BackgroundImage,
                                "background_second_layer.png"));

                Preferences.removePreference(SlitteApp.Companion.getAppContext(), "PREFERENCES_SECOND_LAYER_PICTURE_TIMESTAMP");

                EventBus.getInstance().post(new OnBackgroundImageUpdate());
            }
        }

        // The app background comes from the design section. The stored timestamp defaults to -1,
        // so a missing preference does not match a server timestamp of 0.
        if (locationSettingsResponse.getData().getDesign().getBackgroundImage() != null) {
            int oldAppBackgroundTimestamp = Preferences.getPreference(SlitteApp.Companion.getAppContext(), "app_background_timestamp", -1);

            File appBackgroundImage = new File(FileManager.getImagePath(SlitteApp.Companion.getAppContext(), FileManager.eImageTypes.BackgroundImage, "app_background.png"));

            // When the file exists and the timestamp matches, the background is announced at once
            // with no download. Otherwise a non-empty URL triggers a download 3 s later, and an
            // empty URL does nothing.
            if (appBackgroundImage.exists() && oldAppBackgroundTimestamp == locationSettingsResponse.getData().getDesign().getBackgroundImage().getTimestamp()) {
                EventBus.getInstance().post(new OnAppBackgroundUpdate(true));
            } else if (!TextUtils.isEmpty(locationSettingsResponse.getData().getDesign().getBackgroundImage().getUrl())) {
                final String url = locationSettingsResponse.getData().getDesign().getBackgroundImage().getUrl();
                final int newTimeStamp = locationSettingsResponse.getData().getDesign().getBackgroundImage().getTimestamp();

                Timer timer = new Timer("AppBackgroundImage-Timer");

                TimerTask task = new TimerTask() {
                    @Override
                    public void run() {
                        boolean bResult = loadImageFromServer(url,
                                FileManager.getImagePath(
                                        SlitteApp.Companion.getAppContext(),
                                        FileManager.eImageTypes.BackgroundImage,
                                        "app_background.png"));

                        // Unlike the title and second-layer images, the update event here is
                        // posted only on success.
                        if (bResult) {
                            Preferences.setPreference(SlitteApp.Companion.getAppContext(), "app_background_timestamp", newTimeStamp);
                            EventBus.getInstance().post(new OnAppBackgroundUpdate(true));
                        }
                    }
                };

                timer.schedule(task, 3000);
            }
        } else {
            if (Preferences.exists(SlitteApp.Companion.getAppContext(), "app_background_timestamp")) {
                FileManager.deleteFile(FileManager.getImagePath(
                        SlitteApp.Companion.getAppContext(),
                        FileManager.eImageTypes.BackgroundImage,
                        "app_background.png"));

                Preferences.removePreference(SlitteApp.Companion.getAppContext(), "app_background_timestamp");
                // Posts false here, while the match and download paths above post true.
                EventBus.getInstance().post(new OnAppBackgroundUpdate(false));
            }
        }

        // The title video is downloaded when its stored timestamp (default 0) differs and the URL
        // is non-empty, 4 s later on its own timer thread.
        if (locationSettingsResponse.getData().getTitleVideo() != null) {
            if (Preferences.getPreference(SlitteApp.Companion.getAppContext(), "PREFERENCES_TITLE_VIDEO_TIMESTAMP", 0)
                    != locationSettingsResponse.getData().getTitleVideo().getTimestamp()
                    && !TextUtils.isEmpty(locationSettingsResponse.getData().getTitleVideo().getUrl())) {
                final String strUrl = locationSettingsResponse.getData().getTitleVideo().getUrl();
                final int newTimestamp = locationSettingsResponse.getData().getTitleVideo().getTimestamp();

                Timer timer = new Timer("TitleVideo-Timer");

                TimerTask task = new TimerTask() {
                    @Override
                    public void run() {
                        InputStream is = null;
                        URLConnection conn;
                        BufferedInputStream bis;
                        long start_time = System.currentTimeMillis();

                        try {
                            URL url = new URL(strUrl);
                            conn = url.openConnection();
                            conn.connect();
                            // Only a 200 reply is saved. Any other status ends the task with the
                            // timestamp unchanged, so the next settings load tries again.
                            if (((HttpURLConnection) conn).getResponseCode() == 200) {
                                is = conn.getInputStream();
                                // Reads the connection stream through a 5120-byte buffer.
                                bis = new BufferedInputStream(is, 5120);

                                // The video is first written to a temp file and renamed only after
                                // the write succeeds, so a partly written download does not take
                                // the place of the current video.
                                if (FileManager.saveFile(FileManager.getImagePath(SlitteApp.Companion.getAppContext(), FileManager.eImageTypes.BackgroundImage, "background_title_video_temp.mp4"), bis)) {
                                    if (FileManager.renameFile(FileManager.getImagePath(SlitteApp.Companion.getAppContext(), FileManager.eImageTypes.BackgroundImage, "background_title_video_temp.mp4"),
                                            FileManager.getImagePath(SlitteApp.Companion.getAppContext(), FileManager.eImageTypes.BackgroundImage, "background_title_video.mp4"))) {
                                        Preferences.setPreference(SlitteApp.Companion.getAppContext(), "PREFERENCES_TITLE_VIDEO_TIMESTAMP", newTimestamp);
                                        EventBus.getInstance().post(new OnBackgroundImageUpdate(true));
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // Any failure leaves the timestamp unchanged and is only printed.
                            e.printStackTrace();
                        } finally {
                            if (is != null) {
                                try {
                                    is.close();
                                } catch (IOException e1) {
                                    e1.printStackTrace();
                                }
                            }

                            // Being in finally, the elapsed time is logged on every outcome.
                            Log.v("VideoDownload", "Time: " + (System.currentTimeMillis() - start_time) + " ms");
                        }
                    }
                };

                timer.schedule(task, 4000);
            }
        } else {
            // The video is removed and the update posted only when a timestamp was stored.
            if (Preferences.exists(SlitteApp.Companion.getAppContext(), "PREFERENCES_TITLE_VIDEO_TIMESTAMP")) {
                FileManager.deleteFile(FileManager.getImagePath(
                        SlitteApp.Companion.getAppContext(),
                        FileManager.eImageTypes.BackgroundImage,
                        "background_title_video.mp4"));

                Preferences.removePreference(SlitteApp.Companion.getAppContext(), "PREFERENCES_TITLE_VIDEO_TIMESTAMP");
                EventBus.getInstance().post(new OnBackgroundImageUpdate(true));

            }
        }

        // If the settings manager reports beacon data newer than the stored beacon timestamp,
        // beacons changed since the stored value are fetched. Example: stored 500 and reported 800
        // triggers getBeacons(500).
        int beaconTimestamp = Preferences.getPreference(SlitteApp.Companion.getAppContext(), "PREF_BEACON_TIMESTAMP", 0);
        if (SettingsManager.getINSTANCE(SlitteApp.Companion.getAppContext()).getBeaconTimestamp() > beaconTimestamp) {
            getBeacons(beaconTimestamp);
        }

        try {

            // The flag passed to the builder is the inverse of the resource-caching setting: true
            // starts build(false) and false starts build(true).
            if(locationSettingsResponse.getData().isResourceCaching()) {
                SlitteApp.Companion.getAppContext().startService(ResourceService.Builder.build(false));
            } else {
                SlitteApp.Companion.getAppContext().startService(ResourceService.Builder.build(true));
            }

        } catch(Exception e) {
            // A failed service start is printed and does not stop the method.
            e.printStackTrace();
        }

        // Cleared as the last step, after the new settings have been saved.
        ColorManager.clearInstance();

        return true;
    }

    /**
     * For a logged-in user, refreshes the stored user, push settings, access groups and profile
     * image. Nothing happens when logged out or when the request or its data is missing.
     */
    public void getUser() {
        if (LoginManager.Companion.getInstance().isLoggedIn()) {
            UserResponse userResponse = m_apiClient.getUser();

            if (checkResponse(userResponse)) {
                if (userResponse.getData() != null) {
                    // The previous user is read before the new one overwrites the preference, so
                    // the image check at the end can compare old and new.
                    User olduser = m_gson.fromJson(Preferences.getPreference(SlitteApp.Companion.getAppContext(), "PREF_SAVED_USER", ""), User.class);

                    // Save current user state
                    Preferences.setPreference(SlitteApp.Companion.getAppContext(), "PREF_SAVED_USER", m_gson.toJson(userResponse.getData()));

                    // Save userpushsettings
                    SettingsManager.getINSTANCE(SlitteApp.Companion.getAppContext()).saveUserPushSettings(userResponse.getData().getPushSettings());

                    // Update UAC groups
                    if (userResponse.getData().getUacGroups() != null && userResponse.getData().getUacGroups().size() > 0) {
                        // Becomes true only when a received group id is absent from the session's
                        // old list. Example: old {1,2} and new {2,3} refreshes because of 3, while
                        // old {1,2} and new {2} only drops a group and does not refresh.
                        boolean refreshTabs = false;

                        ArrayList<UACGroup> uacGroups = new ArrayList<UACGroup>();

                        ArrayList<UACGroup> oldUacGroups = LoginManager.Companion.getInstance().getTobitSession().getUACGroups();

                        // The new list keeps the order of the received groups.
                        for (int i = 0; i < userResponse.getData().getUacGroups().size(); i++) {
                            boolean dataAlreadyExists = false;

                            if (oldUacGroups != null) {
                                for (int k = 0; k < oldUacGroups.size(); k++) {
                                    if (oldUacGroups.get(k).getGroupID() == userResponse.getData().getUacGroups().get(i).getId()) {
                                        dataAlreadyExists = true;
                                        break;
                                    }
                                }
                            }

                            if (!dataAlreadyExists)
                                refreshTabs = true;

                            // Each received group is rebuilt as a UACGroup with true as the third
                            // argument. The whole list then replaces the session's list, so
                            // removed groups disappear as well.
                            UACGroup uacGroup = new UACGroup(userResponse.getData().getUacGroups().get(i).getId(), userResponse.getData().getUacGroups().get(i).getName(), true);
                            uacGroups.add(uacGroup);
                        }

                        LoginManager.Companion.getInstance().getTobitSession().setUACGroups(uacGroups);

                        if (refreshTabs) {
                            EventBus.getInstance().post(new OnTabsChangedEvent(false, false));
                        }
                    } else {
                        //reset
                        if (LoginManager.Companion.getInstance().getTobitSession().getUACGroups() != null) {
                            // An empty or missing list clears the session's groups, and the tabs
                            // event fires only when groups were set before.
                            LoginManager.Companion.getInstance().getTobitSession().setUACGroups(null);
                            EventBus.getInstance().post(new OnTabsChangedEvent(false, false));
                        }
                    }

                    // Eigentliches Abspeichern des Userbildes
                    // Hole User Image
                    InputStream is = null;
                    BufferedInputStream bis;
                    long start_time = System.currentTimeMillis();

                    try {
                        // The image request asks for size 60 for the current person id. Caching is
                        // switched off, so Last-Modified reflects the server each time.
                        java.net.URL url = new URL("https://userimage.example/u/" + LoginManager.Companion.getInstance().getPersonID() + "/?size=60");

                        HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
                        httpConn.setUseCaches(false);
                        httpConn.connect();

                        if (httpConn.getResponseCode() == 200) {
                            // Last-Modified of the previous download, or -1 when none was stored
                            // yet.
                            long oldTimeStamp = Preferences.getPreference(SlitteApp.Companion.getAppContext(), "PREF_CHAYNS_USER_IMAGE_LAST_MODIFED", -1l);

                            String fileName = FileManager.getImagePath(SlitteApp.Companion.getAppContext(), FileManager.eImageTypes.chaynsUserImage, "userimage.jpg");

                            // Überschreibe Bild wenn Bild nicht mehr existiert oder last modified von neuem Bild sich von aktuellem Bild unterscheidet
                            if (!FileManager.existsFile(fileName) || oldTimeStamp != httpConn.getLastModified()) {
                                is = httpConn.getInputStream();
                                bis = new BufferedInputStream(is);

                                // Last-Modified is stored only after the file is written, and the
                                // image event is posted on the main looper 2 s later. A failed
                                // write leaves both unchanged.
                                if (FileManager.saveFile(fileName, bis)) {
                                    Preferences.setPreference(SlitteApp.Companion.getAppContext(), "PREF_CHAYNS_USER_IMAGE_LAST_MODIFED", httpConn.getLastModified());
                                    new Handler(Looper.getMainLooper()).postDelayed(() -> EventBus.getInstance().post(new OnUserImageChanged(true)), 2000);
                                }
                            }
                        }
                    } catch (Exception e) {
                        // Download failures are only printed; the user, push settings and groups
                        // saved above stay saved.
                        e.printStackTrace();
                    } finally {
                        if (is != null) {
                            try {
                                is.close();
                            } catch (IOException e1) {
                                e1.printStackTrace();
                            }
                        }
                        Log.v("UserImageDownload", "Time: " + (System.currentTimeMillis() - start_time) + " ms");
                    }

                    // In isChaynsApp() builds, the stored QR image is regenerated from the first
                    // name, using an empty string when none is known.
                    if (SlitteApp.Companion.isChaynsApp()) {
                        String userName = LoginManager.Companion.getInstance().getFirstName();

                        if (userName == null) {
                            userName = "";
                        }

                        QRGeneratorHelper.Companion.savePseudoQRWithUserName(userName);
                    }

                    // When the previous user had an image and the new one has none, listeners are
                    // told and the local image file is deleted.
                    if (olduser != null && olduser.getImage() != null && userResponse.getData().getImage() == null) {
                        EventBus.getInstance().post(new OnUserImageChanged());
                        FileManager.deleteFile(FileManager.getImagePath(SlitteApp.Companion.getAppContext(), FileManager.eImageTypes.chaynsUserImage, "userimage.jpg"));
                    }

                }
            }
        }
    }

    /**
     * Fetches one tapp by id. For a successful response with data, it saves it as a single
     * response and announces a tab change.
     */
    public void getTapp(int tappId) {
        TappsResponse tappResponse = m_apiClient.getTapp(tappId);
        if(checkResponse(tappResponse) && tappResponse.getData() != null) {
            TabManager.getINSTANCE().saveSingleResponse(tappResponse);
            EventBus.getInstance().post(new OnTabsChangedEvent(false, false));
        }
    }

    /**
     * Throttled to one accepted call per four seconds. It asks only for tapps changed since
     * TabManager's stored timestamp.
     */
    public void getTapps() {
        synchronized (tappsLock) {
            long currentTime = Calendar.getInstance().getTimeInMillis();

            if (currentTime - lastTappsTimestamp < TAPPS_TIMEOUT) {
                Log.w(TAG, "getTapps called twice in 5 seconds!");
                return;
            } else {
                lastTappsTimestamp = currentTime;
            }
        }

        // Passing the stored timestamp makes the request incremental; handleTapps decides whether
        // the new timestamp is kept.
        int timestamp = TabManager.getINSTANCE().getTimestamp();
        com.Renrivo.android.chayns.api.models.response.TappsResponse tappsResponse = m_apiClient.getTapps(timestamp);

        handleTapps(tappsResponse);
    }

    public void getTappSuffixes() {
        // Product devices never request suffixes and keep whatever TabManager already holds.
        if (SlitteApp.Companion.isProductDevice()) {
            return;
        }

        synchronized (tappSuffixesLock) {
            long currentTime = Calendar.getInstance().getTimeInMillis();

            if (currentTime - lastTappSuffixesTimestamp < TAPP_SUFFIXES_TIMEOUT) {
                Log.w(TAG, "getTappSuffixes called twice in 5 seconds!");
                return;
            } else {
                lastTappSuffixesTimestamp = currentTime;
            }
        }

        int timestamp = TabManager.getINSTANCE().getTimestamp();
        TappSuffixesResponse response = m_apiClient.getTappSuffixes(timestamp);
        handleTappsSuffix(response);
    }

    /**
     * Keeps every non-null suffix from a successful response. The list is always handed to
     * TabManager, so a failed or empty response sets an empty list.
     */
    private void handleTappsSuffix(TappSuffixesResponse response) {
        ArrayList<Suffix> suffixes = new ArrayList<>();

        if (checkResponse(response) && response.getData() != null && response.getData().size() > 0) {
            for (int i = 0; i < response.getData().size(); i++) {
                if (response.getData().get(i) != null) {
                    suffixes.add(response.getData().get(i));
                }
            }
        }

        TabManager.getINSTANCE().setSuffixes(suffixes);
    }

    /**
     * Returns null on product devices without a request, so callers must check for null.
     */
    public TappSuffixesResponse getTappSuffix (int tappId){
        if (SlitteApp.Companion.isProductDevice()) {
            return null;
        }

        return m_apiClient.getTappSuffix(tappId);
    }

    /**
     * A response counts only when it succeeds and holds more than two tapps. Example: with two
     * entries nothing is saved, no event fires and the stored timestamp stays, so the next
     * getTapps asks from the same point.
     */
    private void handleTapps(TappsResponse response) {
        if (checkResponse(response) && response.getData() != null && response.getData().size() > 2) {
            TabManager.getINSTANCE().saveResponse(response, false);
            EventBus.getInstance().post(new OnTabsChangedEvent(false, false));
        }

        // The -1 default is never stored, since setTimestamp runs only under the same condition as
        // the save.
        int timestamp = -1;

        if (response != null) {
            timestamp = response.getTimestamp();
        }

        if (checkResponse(response) && response.getData() != null && response.getData().size() > 2) {
            TabManager.getINSTANCE().setTimestamp(timestamp);
        }
    }

    /**
     * Runs only for a logged-in user in isChaynsApp() builds; otherwise it returns without
     * signalling the manager.
     */
    public void getMyChaynsPush() {
        if (!LoginManager.Companion.getInstance().isLoggedIn() || !SlitteApp.Companion.isChaynsApp()) {
            return;
        }

        synchronized (myChaynsPushLock) {
            long currentTime = Calendar.getInstance().getTimeInMillis();

            if (currentTime - lastMyChaynsPushTimestamp < MYCHAYNS_PUSH_TIMEOUT) {
                Log.w(TAG, "getMyChaynsPush called twice in 5 seconds!");
                // A throttled call still calls continueOnResponseError, so the manager gets the
                // same signal as after a failed request.
                MyChaynsPushManager.getINSTANCE().continueOnResponseError();
                return;
            } else {
                lastMyChaynsPushTimestamp = currentTime;
            }
        }

        // Every call requests with argument 0.
        MyChaynsPushResponse response = m_apiClient.getMyChaynsPush(0);

        if (checkResponse(response)) {
            MyChaynsPushManager.getINSTANCE().saveMyChaynsPushResponse(response);
        } else {
            MyChaynsPushManager.getINSTANCE().continueOnResponseError();
        }
    }

    /**
     * True only when the response is non-null, flagged successful and carries data. The callers
     * here use it before reading getData().
     */
    private <T extends BaseResponse> boolean checkResponse(T response) {
        if (response != null && response.isSuccess() && response.getData() != null) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * Retrofit client for uploads, built anew for each sendFile call around the given base URL. An
     * OkHttp interceptor adds user agent, bearer token and language headers to every request.
     */
    private class FileAPIClient {
        FileService fileService;

        public FileAPIClient(String baseUrl, Context context, boolean testservice, boolean debugging, String TobitAccessToken, String Language) {
            // Retrofit rejects a base URL without a trailing slash, so one is added. Example: a
            // base ending in /upload becomes /upload/.
            if (!baseUrl.endsWith("/")) {
                baseUrl += "/";
            }


            // The version code falls back to 0 when the package lookup fails.
            int AppVersion = 0;
            try {
                AppVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            // ANDROID_ID is appended to the user agent to identify the device.
            String Udid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            String inAppBrand;

            if (SlitteApp.Companion.isChaynsApp()) {
                inAppBrand = " mychayns";
            } else {
                inAppBrand = " chayns";
            }

            // Example: with version code 512 on Android 13, the agent is the brand string with its
            // leading space, then "/512 (Android 13) " and the ANDROID_ID.
            final String userAgent = inAppBrand + "/" + AppVersion + " (Android " + Build.VERSION.RELEASE + ") " + Udid;

            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            // Token and language are captured once at construction, so a client built before a
            // token change keeps sending the old token.
            builder.addInterceptor(new Interceptor() {
                @Override
                public okhttp3.Response intercept(Chain chain) throws IOException {
                    // Method and body are copied from the original request, so only the headers
                    // change.
                    Request original = chain.request();

                    // Request customization: add request headers
                    Request.Builder requestBuilder = original.newBuilder()
                            .header("User-Agent", userAgent)
                            .header("Authorization", "Bearer " + TobitAccessToken)
                            .header("Accept-Language", Language)
                            .method(original.method(), original.body());

                    Request request = requestBuilder.build();

                    return chain.proceed(request);
                }
            });
            OkHttpClient client = builder.build();

            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(client)
                    .build();

            // fileService is the client's only state and is ready once the constructor returns.
            fileService = retrofit.create(FileService.class);
        }

        /**
         * Builds a call for one file without starting it, and the caller enqueues it. The MIME
         * type is looked up from the file extension.
         */
        public Call<ResponseBody> uploadFile(String filePath, int locationId) {
            File file = new File(filePath);

            // getFileExtensionFromUrl can return an empty string, for example for a name with a
            // space. The fallback then takes everything after the last dot, so "/data/my
            // photo.JPG" gives "JPG". A dot at index 0, or no dot at all, leaves the value as it
            // was.
            String extension = MimeTypeMap.getFileExtensionFromUrl(file.getPath());

            // Covers both a null and an empty result from the lookup.
            if (extension == null || TextUtils.isEmpty(extension)) {
                int posPoint = file.getPath().lastIndexOf('.');
                if (posPoint > 0) {
                    extension = file.getPath().substring(posPoint + 1);
                }
            }

            // create RequestBody instance from file
            RequestBody requestFile =
                    RequestBody.create(
                            MediaType.parse(MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)),
                            file);

            // MultipartBody.Part is used to send also the actual file name
            MultipartBody.Part body =
                    MultipartBody.Part.createFormData("files", file.getName(), requestFile);

            // The location id travels as a second multipart part next to the file.
            return fileService.uploadFile(body, locationId);
        }
    }

    /**
     * Uploads a file asynchronously and reports the outcome as an OnFileUploadResultEvent in every
     * case. It posts an empty event for a missing path or URL, otherwise one wrapping the response
     * or the failure.
     */
    public void sendFile(String filePath, String url) {
        // Both arguments must be non-null and non-empty; otherwise an empty result event is posted
        // so listeners still receive an outcome.
        if (filePath == null || filePath.length() <= 0 || url == null || url.length() <= 0) {
            EventBus.getInstance().post(new OnFileUploadResultEvent());
            return;
        }

        // A new client per call, so each upload uses the token and URL current at that moment.
        FileAPIClient apiClient = new FileAPIClient(url, SlitteApp.Companion.getAppContext(), Preferences.getPreference(SlitteApp.Companion.getAppContext(), "PREF_DEBUG_TEST_SERVICE", false), SlitteApp.Companion.isDebug(), LoginManager.Companion.getInstance().getWebToken(), SlitteApp.Companion.getAppContext().getString(R.string.STR_LANGUAGE_NAME));
        Call<ResponseBody> call = apiClient.uploadFile(filePath, SlitteApp.Companion.getAppContext().getResources().getInteger(R.integer.locationid));
        // enqueue returns at once, and Retrofit on Android delivers the callbacks on the main
        // thread.
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, retrofit2.Response<ResponseBody> response) {
                // Any HTTP reply, error statuses included, arrives here and is wrapped as it is.
                // Only transport failures reach onFailure.
                OnFileUploadResultEvent event = new OnFileUploadResultEvent(new FileUploadResponse(response));
                EventBus.getInstance().post(event);
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                OnFileUploadResultEvent event = new OnFileUploadResultEvent(new FileUploadResponse(t));
                EventBus.getInstance().post(event);
            }
        });
    }

    /**
     * The relative path "?" resolves to the base URL itself with an empty query string. The
     * request is a multipart POST with the file part and a locationId part.
     */
    protected interface FileService {
        @Multipart
        @POST("?")
        Call<ResponseBody> uploadFile(
                @Part MultipartBody.Part file,
                @Part("locationId") int locationId
        );
    }

    /**
     * Uploads a picture, first scaling it down when it exceeds the requested maximum, which is
     * 1024 per side by default. EXIF data is copied to the scaled copy. On success it posts an
     * OnChoosePictureEvent with the server's reply text; failures and a null path end with one
     * carrying null.
     */
    public void sendTakenPicture(String path, UploadImageCall.Options options) {
        Log.v(TAG, "sendTakenPicture", new LogData().add("path", path));

        if(path != null) {
            try {
                String mediaPath = path;
                // A missing options object or a non-positive size falls back to 1024.
                double maxwidth = (options != null && options.getMaxWidth() > 0) ? options.getMaxWidth(): 1024;
                double maxheight = (options != null && options.getMaxHeight() > 0) ? options.getMaxHeight(): 1024;
                int outWidth = 0;
                int outHeight = 0;

                BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
                // Reads only the dimensions into bmpFactoryOptions without allocating pixels; they
                // drive the scaling decision below.
                bmpFactoryOptions.inJustDecodeBounds = true;

                try {
                    // A decode failure here, errors included, posts the null event and returns
                    // before anything is uploaded.
                    BitmapFactory.decodeFile(mediaPath, bmpFactoryOptions);
                } catch (Throwable e) {
                    e.printStackTrace();
                    EventBus.getInstance().post(new OnChoosePictureEvent(null));
                    return;
                }

                // EXIF is read from the original before any copy is written, so it can be restored
                // onto the scaled JPEG.
                ExifInterface sourceExif = new ExifInterface(mediaPath);

                outWidth = bmpFactoryOptions.outWidth;
                outHeight = bmpFactoryOptions.outHeight;

                // Scaling runs when either side exceeds its limit; otherwise the original file is
                // uploaded as it is.
                if (outWidth > maxwidth || outHeight > maxheight) {
                    bitmapScaleTries = 0;
                    Bitmap decodedBitmap = tryToDecode(mediaPath, bmpFactoryOptions, outWidth, maxwidth, outHeight, maxheight);

                    // A null bitmap after all retries ends with the null event, and the unscaled
                    // original is not uploaded.
                    if (decodedBitmap != null) {
                        String imagePath = FileManager.getImagePath(SlitteApp.Companion.getAppContext(), FileManager.eImageTypes.CameraPicture, "cache.jpg");
                        FileOutputStream fos = new FileOutputStream(imagePath);
                        BufferedOutputStream bos = new BufferedOutputStream(fos);
                        // Written at quality 100 to a fixed cache path, which then replaces
                        // mediaPath for the upload and the cleanup.
                        decodedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                        bos.flush();
                        bos.close();
                        // The pixel memory is freed right after compressing, since the file now
                        // holds the image.
                        decodedBitmap.recycle();
                        mediaPath = imagePath;
                    } else {
                        EventBus.getInstance().post(new OnChoosePictureEvent(null));
                        return;
                    }
                }

                // When no scaling happened, this opens the original file, so source and target
                // name the same file.
                ExifInterface targetExif = new ExifInterface(mediaPath);

                try {
                    // EXIF copy failures are printed and do not stop the upload.
                    prepareExifData(sourceExif, targetExif);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                InputStream is = null;
                BufferedReader reader = null;

                try {
                    // The debug test-service preference picks the QA upload endpoint instead of
                    // the production one.
                    String apiUrl = "";
                    if (Preferences.getPreference(SlitteApp.Companion.getAppContext(), "PREF_DEBUG_TEST_SERVICE", false)) {
                        apiUrl = "http://upload.example/qa/webshadow/Misc/";
                    } else {
                        apiUrl = "https://upload.example/webshadow/Misc/";
                    }

                    apiUrl += "uploadimage";

                    HttpURLConnection httpConn = (HttpURLConnection) new URL(apiUrl).openConnection();
                    httpConn.setRequestMethod("POST");
                    httpConn.setDoInput(true);
                    httpConn.setDoOutput(true);
                    httpConn.setRequestProperty("Connection", "Keep-Alive");

                    // Upload file
                    File fileToUpload = new File(mediaPath);

                    // Browser-compatible multipart with the file part and the location id as text.
                    // The entity's content type carries the boundary, so it is copied into the
                    // request header.
                    MultipartEntityBuilder multipartEntityBuilder = MultipartEntityBuilder.create();
                    multipartEntityBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
                    // binary parts:
                    FileBody fileBody = new FileBody(fileToUpload);
                    multipartEntityBuilder.addPart("file", fileBody);
                    multipartEntityBuilder.addTextBody("locationid", "" + SlitteApp.Companion.getAppContext().getResources().getInteger(R.integer.locationid));
                    HttpEntity httpEntity = multipartEntityBuilder.build();

                    // Length and type are set before the output stream is opened, since
                    // HttpURLConnection rejects header changes once the request has started.
                    httpConn.addRequestProperty("Content-length", httpEntity.getContentLength() + "");
                    httpConn.addRequestProperty(httpEntity.getContentType().getName(), httpEntity.getContentType().getValue());

                    // The entity writes the body to the connection; connect afterwards has no
                    // further effect on a connection that is already open.
                    OutputStream os = httpConn.getOutputStream();
                    httpEntity.writeTo(httpConn.getOutputStream());
                    os.close();
                    httpConn.connect();

                    // Any status other than 200 skips reading and ends with the null event.
                    if (httpConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        is = httpConn.getInputStream();

                        // A gzip Content-Encoding wraps the stream, so the reply is read as plain
                        // text.
                        String encoding = httpConn.getHeaderField("Content-Encoding");
                        if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
                            is = new GZIPInputStream(is);
                        }

                        reader = new BufferedReader(new InputStreamReader(is));
                        StringBuilder sb = new StringBuilder();
                        String line;
                        // Lines are joined without separators. A reply made only of empty lines
                        // counts as empty and falls through to the null event.
                        while ((line = reader.readLine()) != null) {
                            sb.append(line);
                        }

                        if (sb.length() > 0) {
                            try {
                                // The return after this post still runs the finally block, so the
                                // uploaded file is deleted before the method exits.
                                EventBus.getInstance().post(new OnChoosePictureEvent(sb.toString()));
                                // Uploaded image was delivered, no error event afterwards
                                return;
                            } catch (Throwable e) {
                                Log.e(TAG, "sendTakenPicture", new LogData().add("stacktrace", ExceptionUtils.getStackTrace(e)));
                            }
                        }
                    }
                } catch (Exception e) {
                    // Network or read failures are printed and end with the null event at the
                    // bottom.
                    e.printStackTrace();
                } finally {
                    if (is != null) {
                        is.close();
                    }

                    if (reader != null) {
                        reader.close();
                    }

                    // Deletes whatever mediaPath names: the cache copy after scaling, otherwise
                    // the original file that was passed in.
                    FileManager.deleteFile(mediaPath);
                }
            } catch (Exception e) {
                // Errors from reading EXIF, writing the cache file or closing streams end here and
                // lead to the null event.
                e.printStackTrace();
            }
        }

        // Reached on every failed or skipped path; the success path returned above.
        EventBus.getInstance().post(new OnChoosePictureEvent(null));
    }

    /**
     * Decodes the image at a sample size that fits the limits, and after a decode error retries
     * with both limits halved. bitmapScaleTries allows five attempts, 0 through 4, and returns
     * null after that. A successful decode returns at once.
     */
    private Bitmap tryToDecode(String mediaPath, BitmapFactory.Options bmpFactoryOptions, int outWidth, double maxwidth, int outHeight, double maxheight) {
        if (bitmapScaleTries <= 4) {
            // The larger ratio decides, which keeps the aspect ratio. Example: 4000x3000 against
            // 1024x1024 gives ratios 3.91 and 2.93, so the target is 1024x768.
            double xScale = (outWidth / maxwidth);
            double yScale = (outHeight / maxheight);
            double scale = Math.max(xScale, yScale);
            BitmapFactory.Options bmpo = new BitmapFactory.Options();
            // calculateInSampleSize gets the original bounds from bmpFactoryOptions. In the
            // 4000x3000 example it returns 2, decoding at 2000x1500.
            bmpo.inSampleSize = calculateInSampleSize(bmpFactoryOptions, ((int) (outWidth / scale)), ((int) (outHeight / scale)));
            bmpo.inJustDecodeBounds = false;

            Bitmap decodedBitmap = null;

            try {
                // Errors such as OutOfMemoryError are caught as Throwable, and that is what
                // triggers the smaller retry.
                decodedBitmap = BitmapFactory.decodeFile(mediaPath, bmpo);
            } catch (Throwable e) {
                e.printStackTrace();
                bitmapScaleTries++;

                // Halving the limits doubles the ratio. In the example, a 512x384 target gives
                // sample size 4.
                decodedBitmap = tryToDecode(mediaPath, bmpFactoryOptions, outWidth, maxwidth / 2, outHeight, maxheight / 2);
            }

            return decodedBitmap;
        } else {
            return null;
        }
    }

    /**
     * Doubles the sample size while both half-dimensions divided by it still exceed the requested
     * sides, so the result is always a power of two. Example: 4000x3000 against 1024x768 gives
     * halves 2000 and 1500; at 2 these become 1000 and 750, and 750 is not above 768, so the
     * result is 2.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // An image already within both requested sides keeps sample size 1.
        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }


    /**
     * Copies selected EXIF tags from the original to the upload file, taking only tags present in
     * the source, then saves them into the target file. Some tags are copied only on SDK levels 8,
     * 9 or 11 and above.
     */
    private void prepareExifData(ExifInterface sourceExif, ExifInterface targetExif) {
        if (Build.VERSION.SDK_INT >= 11) {
            if (sourceExif.getAttribute(ExifInterface.TAG_F_NUMBER) != null)
                targetExif.setAttribute(ExifInterface.TAG_F_NUMBER, sourceExif.getAttribute(ExifInterface.TAG_F_NUMBER));

            if (sourceExif.getAttribute(ExifInterface.TAG_EXPOSURE_TIME) != null)
                targetExif.setAttribute(ExifInterface.TAG_EXPOSURE_TIME, sourceExif.getAttribute(ExifInterface.TAG_EXPOSURE_TIME));

            if (sourceExif.getAttribute(ExifInterface.TAG_ISO_SPEED_RATINGS) != null)
                targetExif.setAttribute(ExifInterface.TAG_ISO_SPEED_RATINGS, sourceExif.getAttribute(ExifInterface.TAG_ISO_SPEED_RATINGS));
        }

        if (Build.VERSION.SDK_INT >= 9) {
            if (sourceExif.getAttribute(ExifInterface.TAG_GPS_ALTITUDE) != null)
                targetExif.setAttribute(ExifInterface.TAG_GPS_ALTITUDE, sourceExif.getAttribute(ExifInterface.TAG_GPS_ALTITUDE));

            if (sourceExif.getAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF) != null)
                targetExif.setAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF, sourceExif.getAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF));
        }

        if (Build.VERSION.SDK_INT >= 8) {
            if (sourceExif.getAttribute(ExifInterface.TAG_FOCAL_LENGTH) != null)
                targetExif.setAttribute(ExifInterface.TAG_FOCAL_LENGTH, sourceExif.getAttribute(ExifInterface.TAG_FOCAL_LENGTH));

            if (sourceExif.getAttribute(ExifInterface.TAG_GPS_DATESTAMP) != null)
                targetExif.setAttribute(ExifInterface.TAG_GPS_DATESTAMP, sourceExif.getAttribute(ExifInterface.TAG_GPS_DATESTAMP));

            if (sourceExif.getAttribute(ExifInterface.TAG_GPS_PROCESSING_METHOD) != null)
                targetExif.setAttribute(ExifInterface.TAG_GPS_PROCESSING_METHOD, sourceExif.getAttribute(ExifInterface.TAG_GPS_PROCESSING_METHOD));

            if (sourceExif.getAttribute(ExifInterface.TAG_GPS_TIMESTAMP) != null)
                targetExif.setAttribute(ExifInterface.TAG_GPS_TIMESTAMP, "" + sourceExif.getAttribute(ExifInterface.TAG_GPS_TIMESTAMP));
        }

        if (sourceExif.getAttribute(ExifInterface.TAG_DATETIME) != null)
            targetExif.setAttribute(ExifInterface.TAG_DATETIME, sourceExif.getAttribute(ExifInterface.TAG_DATETIME));
        if (sourceExif.getAttribute(ExifInterface.TAG_FLASH) != null)
            targetExif.setAttribute(ExifInterface.TAG_FLASH, sourceExif.getAttribute(ExifInterface.TAG_FLASH));

        if (sourceExif.getAttribute(ExifInterface.TAG_GPS_LATITUDE) != null)
            targetExif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, sourceExif.getAttribute(ExifInterface.TAG_GPS_LATITUDE));
        if (sourceExif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF) != null)
            targetExif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, sourceExif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF));
        if (sourceExif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE) != null)
            targetExif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, sourceExif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE));
        if (sourceExif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF) != null)
            targetExif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, sourceExif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF));

        if (sourceExif.getAttribute(ExifInterface.TAG_MAKE) != null)
            targetExif.setAttribute(ExifInterface.TAG_MAKE, sourceExif.getAttribute(ExifInterface.TAG_MAKE));
        if (sourceExif.getAttribute(ExifInterface.TAG_MODEL) != null)
            targetExif.setAttribute(ExifInterface.TAG_MODEL, sourceExif.getAttribute(ExifInterface.TAG_MODEL));

        if (sourceExif.getAttribute(ExifInterface.TAG_ORIENTATION) != null)
            targetExif.setAttribute(ExifInterface.TAG_ORIENTATION, sourceExif.getAttribute(ExifInterface.TAG_ORIENTATION));

        if (sourceExif.getAttribute(ExifInterface.TAG_WHITE_BALANCE) != null)
            targetExif.setAttribute(ExifInterface.TAG_WHITE_BALANCE, sourceExif.getAttribute(ExifInterface.TAG_WHITE_BALANCE));

        try {
            // Rewrites the target file with the copied tags; a failure is printed and does not
            // stop the upload.
            targetExif.saveAttributes();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
