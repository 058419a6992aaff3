/*
 * Builds the app's settings screen in code as a PreferenceScreen of custom category and checkbox
 * rows, and rebuilds it in onCreateView and again on each onResume so that rows depending on
 * permissions, sensors or running services show the current state. Keyed rows persist through the
 * preference framework. Other rows use click or change listeners that write through Preferences,
 * start activities or call singleton managers. The QR-code lifetime option is shared state:
 * getQRCodeOption reads it from the user-settings endpoint at creation, updateQROption writes it
 * back, and prefQRCode lets updateQRCodeText refresh the label. The version row counts rapid taps
 * with a Handler-posted reset and shows diagnostic text on the third tap.
 */
package com.Renrivo.android.slitte.fragments.preference;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.widget.ActionBarOverlayLayout;
import androidx.core.content.ContextCompat;

import com.Renrivo.android.DeviceIdentifierLibrary.DeviceIdentifier;
import com.Renrivo.android.chayns.api.models.Imprint;
import com.Renrivo.android.chayns.calls.data.Callback;
import com.Renrivo.android.colors.ColorManager;
import com.Renrivo.android.database.manager.DBBeaconManager;
import com.Renrivo.android.helpers.DeviceSetupUtil;
import com.Renrivo.android.helpers.SensorUtilsKt;
import com.Renrivo.android.helpers.StaticMethods;
import com.Renrivo.android.slitte.Globals;
import com.Renrivo.android.slitte.NewPushPreferenceActivity;
import com.Renrivo.android.slitte.OpenSourceInfoActivity;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteActivity;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.WebActivity;
import com.Renrivo.android.slitte.data.model.Tab;
import com.Renrivo.android.slitte.events.OnBluetoothEnabledCallback;
import com.Renrivo.android.slitte.manager.AirdentifyManager;
import com.Renrivo.android.slitte.manager.Beacon.BeaconLocationManager;
import com.Renrivo.android.slitte.manager.BeaconHandler;
import com.Renrivo.android.slitte.manager.BlePersonFinderManager;
import com.Renrivo.android.slitte.manager.BluetoothManager;
import com.Renrivo.android.slitte.manager.DialogManager;
import com.Renrivo.android.slitte.manager.LoginManager;
import com.Renrivo.android.slitte.manager.PermissionManager;
import com.Renrivo.android.slitte.manager.SettingsManager;
import com.Renrivo.android.slitte.manager.TabManager;
import com.Renrivo.android.slitte.service.ChaynsFirebaseMessagingService;
import com.Renrivo.android.slitte.utils.Preferences;
import com.Renrivo.android.slitte.utils.events.EventBus;
import com.Renrivo.android.slitte.web.WebDialog;
import com.facebook.CallbackManager;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.squareup.otto.Subscribe;
import com.renrivo.utilities.logger.Log;
import com.renrivo.utilities.logger.LogData;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Extends the platform android.preference.PreferenceFragment, so the list and all rows are
 * framework preference classes. Rows given a key through setKey persist their checked state
 * through this fragment's PreferenceManager. Key-less rows change state only through their own
 * listeners.
 */
public class SlittePreferenceFragment extends PreferenceFragment {
    private final static String TAG = SlittePreferenceFragment.class.getName();

    /**
     * Taps on the build-version row counted toward the diagnostics dialog. The count goes back to
     * 0 after the dialog is shown, or when ResetClickCount runs 3000 ms after the most recent tap.
     */
    private int m_iBuildVersionClickCount = 0;
    /**
     * The pending reset runnable, kept so that each new tap can remove the previous one before
     * posting a fresh one. This restarts the 3-second window on every tap.
     */
    private ResetClickCount m_resetTask = null;
    /**
     * Bound to the activity's main looper in onCreate. It posts only the ResetClickCount runnable,
     * so the counter is always touched on the main thread.
     */
    private Handler m_handler = null;
    /**
     * Created in onCreate. onActivityResult forwards every result into it, and getCallbackManager
     * exposes the same instance.
     */
    private CallbackManager m_callbackManager = null;
    /**
     * Null until onCreateView runs. After that it is used by getActionBarView, openDeviceSettings,
     * the clipboard copy and the beacon permission request.
     */
    private Activity m_activity = null;
    /**
     * A single endpoint used for both reading (getQRCodeOption) and writing (updateQROption) the
     * remote-login lifetime.
     */
    private String m_userSettingUrl = "https://auth.example/v2/usersettings";

    /**
     * Preference key holding the QR option as an int from 1 to 4, read with 4 as the default.
     * Server lifetimes map as 1 = "01:00:00", 2 = "03:00:00", 3 = "00:00:00" and 4 = JSON null.
     */
    String PREFERENCES_QR_CODE_SETTING = "PREFERENCES_QR_CODE_SETTING";

    /**
     * Replaced on every rebuild when isChaynsApp() is true, and otherwise left as it was.
     * updateQRCodeText reads it to change the label after a successful server update.
     */
    CustomCheckBoxPreference prefQRCode = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        m_callbackManager = CallbackManager.Factory.create();
        // getActivity() must already be non-null here. The handler targets the main looper, so
        // delayed resets run on the UI thread.
        m_handler = new Handler(getActivity().getMainLooper());
        // The fetch is asynchronous and only stores the option. The row label reads the stored
        // value when a hierarchy is built, so a fetched value appears only in a rebuild that runs
        // after the response has been stored.
        getQRCodeOption();
    }

    /**
     * Returns the same instance that onActivityResult feeds every result into.
     */
    public CallbackManager getCallbackManager() {
        return m_callbackManager;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.activity_preference_pg, container, false);

        ProgressBar pbSlitteActivity = (ProgressBar) rootView.findViewById(R.id.pbSlitteActivity);
        // SRC_ATOP tints the spinner's indeterminate drawable with the color-manager wait-cursor
        // color while keeping the drawable's shape.
        pbSlitteActivity.getIndeterminateDrawable()
                .setColorFilter(ColorManager.getINSTANCE().getWaitcursor(), PorterDuff.Mode.SRC_ATOP);

        // Must be set before createPreferenceHierarchy, which passes m_activity to
        // SettingsManager.getINSTANCE and to the camera permission check.
        m_activity = getActivity();
        setPreferenceScreen(createPreferenceHierarchy());

        return rootView;
    }

    private View getActionBarView() {
        Window window = m_activity.getWindow();
        View v = window.getDecorView();
        // On Lollipop and later the id is looked up in the app's own package resources; on older
        // versions it comes from the framework "android" package. If the id is missing,
        // getIdentifier returns 0, and onResume checks the looked-up view for null.
        int resId = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                getResources().getIdentifier("action_bar_container", "id", m_activity.getPackageName()) :
                Resources.getSystem().getIdentifier("action_bar_container", "id", "android");
        return v.findViewById(resId);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        View view = getView();
        // The content view can be absent, for example when onCreateView produced none. In that
        // case the divider change is skipped.
        if (view == null)
            return;
        // The inflated layout must contain a ListView with android.R.id.list, which
        // PreferenceFragment also requires. Removing its divider leaves the spacing to the custom
        // rows.
        ListView listView = (ListView) view.findViewById(android.R.id.list);
        listView.setDivider(null);
    }

    @Override
    public void onPause() {
        Log.v(TAG, "onPause");
        super.onPause();
        // Any exception from either unregister call is caught and printed so that pause completes.
        // If the first call throws, the second bus is not unregistered.
        try {
            EventBus.getInstance().unregister(this);
            EventBus.getNotificationInstance().unregister(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        Log.v(TAG, "onResume");
        super.onResume();
        // Pairs with the unregister calls in onPause, so this fragment's @Subscribe methods
        // receive events only while it is resumed.
        EventBus.getInstance().register(this);
        EventBus.getNotificationInstance().register(this);

        // Rebuilding here re-reads permission, overlay, sensor and service state that may have
        // changed while the fragment was paused, for example after openDeviceSettings sent the
        // user to the system app settings.
        setPreferenceScreen(createPreferenceHierarchy());


        // Delayed reset of the action bar's top offset
        new Handler().postDelayed(() -> {
            // Runs 200 ms after onResume on the looper of the calling thread, because new
            // Handler() takes the current looper. If the action bar container has been pushed down
            // (top > 0), its top and top margin are set back to 0.
            final View actionbar = getActionBarView();
            if (actionbar != null) {
                // The cast requires the container's layout params to be
                // ActionBarOverlayLayout.LayoutParams, which holds when its parent is an
                // ActionBarOverlayLayout.
                ActionBarOverlayLayout.LayoutParams p = (ActionBarOverlayLayout.LayoutParams) actionbar.getLayoutParams();
                if (actionbar.getTop() > 0) {
                    actionbar.setTop(0);
                    p.topMargin = 0;
                }
            }
        }, 200);
    }

    @Override
    public void onStart() {
        Log.v(TAG, "onStart");
        super.onStart();

    }

    @Override
    public void onDestroy() {
        Log.v(TAG, "onDestroy");
        // WebDialog is a shared singleton, so any of its dialogs still showing is dismissed here.
        // This includes the QR option picker opened from this screen.
        if (WebDialog.Companion.getInstance().getWebViewDialog() != null) {
            WebDialog.Companion.getInstance().dismissWebViewDialog(null, false);
        }
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.v(TAG, "onActivityResult", new LogData()
                .add("requestCode", requestCode)
                .add("resultCode", resultCode));
        // Every result is forwarded regardless of requestCode, and this method does nothing else
        // with it.
        m_callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.v(TAG, "onSaveInstanceState");
        super.onSaveInstanceState(outState);
    }

    /**
     * Returns a new root on each call. The categories are added in order: general, devices, IP
     * radio, advanced and info. Devices, and most rows in general, appear only when isChaynsApp()
     * is true, and IP radio appears only when a stream URL is set. Some rows are built early but
     * added later because their addition depends on further conditions.
     */
    private PreferenceScreen createPreferenceHierarchy() {
        Log.v(TAG, "createPreferenceHierarchy");

        // Root
        PreferenceScreen root = getPreferenceManager().createPreferenceScreen(getActivity());

        CustomPreferenceCategory globalCatView;
        // The two category variants differ only in the flags passed to CustomPreferenceCategory,
        // chosen by isChaynsApp().
        if (SlitteApp.Companion.isChaynsApp()) {
            globalCatView = new CustomPreferenceCategory(getActivity(), true, false, true);
        } else {
            globalCatView = new CustomPreferenceCategory(getActivity(), true, true, false);
        }
        globalCatView.setTitle(getString(R.string.STR_SETTINGS_GENERAL_CAT));
        root.addPreference(globalCatView);

        CustomCheckBoxPreference notificationPuschCheckboxView = new CustomCheckBoxPreference(getActivity(), true);
        notificationPuschCheckboxView.setTitle(R.string.STR_SETTINGS_notification);
        notificationPuschCheckboxView.setSummary(R.string.STR_SETTINGS_notification_summary);
        // Acts as a navigation row: a tap opens the push settings activity with a right-to-left
        // slide, and returning true marks the click as handled.
        notificationPuschCheckboxView.setOnPreferenceClickListener(preference -> {
            Intent i = new Intent(getActivity(), NewPushPreferenceActivity.class);
            startActivity(i);
            getActivity().overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
            return true;
        });

        globalCatView.addPreference(notificationPuschCheckboxView);

        LoginManager loginManager = LoginManager.Companion.getInstance();
        final SettingsManager settingsManager = SettingsManager.getINSTANCE(m_activity);

        final Context context = SlitteApp.Companion.getAppContext();
        Resources res = context.getResources();

        if (SlitteApp.Companion.isChaynsApp()) {

            // The stored flag is the inverse of the checkbox. A checked box means
            // PREF_SAVE_LAST_SITE_POSITION_1 is false.
            boolean storeLastSite = Preferences.getPreference(context, "PREF_SAVE_LAST_SITE_POSITION_1", Globals.PREF_DEFAULT_SAVE_LAST_SITE_POSITION.booleanValue());

            CustomCheckBoxPreference pref_save_last_site_position = new CustomCheckBoxPreference(getActivity());
            pref_save_last_site_position.setTitle(context.getString(R.string.pref_save_last_site_position_title));
            pref_save_last_site_position.setSummary(context.getString(R.string.pref_save_last_site_position_summary));
            // Worked example: a stored value of true gives an initial checked state of false. When
            // the user then checks the box, newValue true is stored as false.
            pref_save_last_site_position.setDefaultValue(!storeLastSite);
            pref_save_last_site_position.setOnPreferenceChangeListener((preference, newValue) -> {
                if (!(newValue instanceof Boolean)) {
                    // For a non-Boolean value, nothing is written. The returned value, which
                    // decides whether the checkbox accepts the change, is the currently stored
                    // flag.
                    return Preferences.getPreference(context, "PREF_SAVE_LAST_SITE_POSITION_1", Globals.PREF_DEFAULT_SAVE_LAST_SITE_POSITION.booleanValue());
                } else {
                    // Returning true lets the checkbox apply the new state itself. The row has no
                    // key, so only this Preferences write persists it.
                    Preferences.setPreference(context, "PREF_SAVE_LAST_SITE_POSITION_1", !((boolean) newValue));
                    return true;
                }
            });
            globalCatView.addPreference(pref_save_last_site_position);

        }


        // The row appears only when PREF_TICKER_IMAGE_ANIMATION_ENABLED has been set to true,
        // since it defaults to false.
        if (Preferences.getPreference(context, "PREF_TICKER_IMAGE_ANIMATION_ENABLED", false)) {

            // Seeds the flag with true the first time, without overwriting a value the user
            // already chose.
            if (!Preferences.exists(context, "PREF_TICKER_IMAGE_ANIMATION")) {
                Preferences.setPreference(context, "PREF_TICKER_IMAGE_ANIMATION", true);
            }

            CustomCheckBoxPreference tickerImageAnimationPref = new CustomCheckBoxPreference(getActivity());
            tickerImageAnimationPref.setTitle(context.getString(R.string.ticker_image_animation));
            tickerImageAnimationPref.setSummary(context.getString(R.string.ticker_image_animation_summary));
            // Keyed, so the preference framework toggles and persists this row without a listener.
            tickerImageAnimationPref.setKey("PREF_TICKER_IMAGE_ANIMATION");

            globalCatView.addPreference(tickerImageAnimationPref);
        }

        // App start sound, only if the app ships an "appstart" raw resource
        if (res.getIdentifier("appstart", "raw", context.getPackageName()) != 0) {

            // This block runs only when the package contains a raw resource named "appstart",
            // because getIdentifier returns 0 when it is absent. The row is keyed and defaults to
            // enabled.
            CustomCheckBoxPreference prefAppSound = new CustomCheckBoxPreference(getActivity());
            prefAppSound.setTitle(context.getString(R.string.app_start_audio_enabled));
            prefAppSound.setKey("PREF_APP_START_SOUND_ENABLED");
            prefAppSound.setDefaultValue(true);

            globalCatView.addPreference(prefAppSound);
        }

        CustomCheckBoxPreference prefAutoScan = new CustomCheckBoxPreference(getActivity());
        prefAutoScan.setTitle(getString(R.string.pref_auto_scan_title));
        String summaryStr = getString(R.string.pref_auto_scan_summary);
        // A snapshot taken once per build. Both scan listeners compare against this value, so a
        // permission granted later takes effect only after the next rebuild, which onResume
        // performs.
        int permissionCamera = ContextCompat.checkSelfPermission(m_activity, Manifest.permission.CAMERA);
        if (permissionCamera != PackageManager.PERMISSION_GRANTED) {
            summaryStr += " ";
            summaryStr += getString(R.string.pref_auto_scan_summary2);
            prefAutoScan.setCheckBoxEnabled(false);
        }
        prefAutoScan.setSummary(summaryStr);
        // The checked state comes from Preferences rather than a key, with true as the default
        // when nothing is stored yet.
        prefAutoScan.setChecked(Preferences.getPreference(SlitteApp.Companion.getAppContext(), "PREF_ENABLE_AUTO_SCANN", true));
        prefAutoScan.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Without camera permission, a tap opens the app's system settings page and
                // rejects the change.
                if (permissionCamera != PackageManager.PERMISSION_GRANTED) {
                    openDeviceSettings();
                    return false;
                }
                // Assumes the framework delivers a Boolean for checkbox changes.
                boolean newPref = (boolean) newValue;
                // The listener sets the checked state itself and returns false, so the framework
                // applies nothing more. The state lives only in the Preferences writes that
                // follow.
                prefAutoScan.setChecked(newPref);

                Preferences.setPreference(SlitteApp.Companion.getAppContext(),
                        "PREF_ENABLE_AUTO_SCANN",
                        newPref);
                // Both scan flags are set to the same value on a change. The rebuild later
                // recomputes PREF_ENABLE_BUBBLE_GYRO_SCANN from the QR-head row.
                Preferences.setPreference(SlitteApp.Companion.getAppContext(),
                        "PREF_ENABLE_BUBBLE_GYRO_SCANN",
                        newPref);

                // The gravity sensor is switched on the running main activity only if one exists.
                // Otherwise only the stored flags change.
                if (SlitteActivity.getInstance() != null) {
                    if (newPref) {
                        SensorUtilsKt.registerGravitySensor(SlitteActivity.getInstance());
                    } else {
                        SensorUtilsKt.unregisterGravitySensor(SlitteActivity.getInstance());
                    }
                }
                return false;
            }
        });

        CustomCheckBoxPreference prefQrHead = new CustomCheckBoxPreference(getActivity());
        prefQrHead.setTitle(getString(R.string.pref_bubble_scan_title));
        summaryStr = getString(R.string.pref_bubble_scan_summary);
        if (permissionCamera != PackageManager.PERMISSION_GRANTED) {
            summaryStr += " ";
            summaryStr += getString(R.string.pref_auto_scan_summary2);
            // Missing camera permission takes priority. The overlay check runs only when the
            // camera is granted and the API level is 23 or higher.
            prefQrHead.setCheckBoxEnabled(false);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(getActivity())) {
            summaryStr += " ";
            summaryStr += getString(R.string.pref_bubble_qr_summary2);
            prefQrHead.setCheckBoxEnabled(false);
        }
        prefQrHead.setSummary(summaryStr);
        // The checked state reflects whether the main activity reports its QR service as bound,
        // not the stored PREF_ENABLE_BUBBLE_SCANN flag. With no main activity it shows unchecked.
        prefQrHead.setChecked(SlitteActivity.getInstance() != null && SlitteActivity.getInstance().ismQrServiceBounded());


        prefQrHead.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if (permissionCamera != PackageManager.PERMISSION_GRANTED) {
                    openDeviceSettings();
                    return false;
                }
                boolean newPref = (boolean) newValue;
                // This row is added to the screen only on API 23 and later (see the block below),
                // where canDrawOverlays exists. Without overlay permission the checkbox stays as
                // it was, although the flag is still stored.
                if (Settings.canDrawOverlays(getActivity())) {
                    prefQrHead.setChecked(newPref);
                }
                Preferences.setPreference(SlitteApp.Companion.getAppContext(),
                        "PREF_ENABLE_BUBBLE_SCANN",
                        newPref);
                if (newPref) {
                    // Enabling with overlay permission finishes the hosting settings activity
                    // before the QR head view is started on the main activity.
                    if (Settings.canDrawOverlays(getActivity())) {
                        getActivity().finish();
                    }
                    if (SlitteActivity.getInstance() != null) {
                        SlitteActivity.getInstance().initializeQrHeadView();
                    }
                } else if (SlitteActivity.getInstance() != null) {
                    // Disabling stops the QR head service only when a main activity instance
                    // exists.
                    SlitteActivity.getInstance().stopQrHeadService();
                }
                return false;
            }
        });

        CustomCheckBoxPreference beaconLocationActionsPref = null;
        if (SlitteApp.Companion.isChaynsApp()) {
            beaconLocationActionsPref = new CustomCheckBoxPreference(getActivity());
            beaconLocationActionsPref.setTitle(getString(R.string.pref_beacon_location_actions_title));
            String summaryStr1 = getString(R.string.pref_beacon_location_actions_summary);
            // A snapshot per build. Both the location permission and the nearby-messages
            // permission must be granted for it to be true.
            final boolean allPermissionsGranted = BeaconLocationManager.INSTANCE.hasPermission() && BeaconLocationManager.INSTANCE.isNearbyMessagesPermissionGranted();
            if (!allPermissionsGranted) {
                summaryStr1 += " ";
                summaryStr1 += getString(R.string.pref_beacon_location_actions_summary2);
            }
            // The stored preference drives both the checked and the enabled state, so an off
            // preference also shows the checkbox greyed.
            boolean prefOn = BeaconLocationManager.INSTANCE.isPreferenceSet();

            beaconLocationActionsPref.setSummary(summaryStr1);
            beaconLocationActionsPref.setCheckBoxEnabled(prefOn);
            beaconLocationActionsPref.setChecked(prefOn);

            CustomCheckBoxPreference beaconLocationActionsPrefFinal = beaconLocationActionsPref;
            beaconLocationActionsPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    boolean wantsPref = (boolean) newValue;
                    // If permissions are missing, every tap goes to the request branch whatever
                    // the new value is. If they are granted, the new value decides. For example,
                    // with permissions granted, unchecking takes the else branch, which stores
                    // false and stops the manager.
                    if ((!allPermissionsGranted ? true : wantsPref)) {
                        // The row and the preference are optimistically set on before the
                        // permission result arrives. The result callback then overwrites them.
                        beaconLocationActionsPrefFinal.setChecked(true);
                        beaconLocationActionsPrefFinal.setCheckBoxEnabled(true);
                        BeaconLocationManager.INSTANCE.setPreference(true);
                        // The result is mirrored into the row, the enabled flag and the stored
                        // preference, and the location manager is started on a grant or stopped on
                        // a refusal. Exceptions are logged instead of propagating into the caller
                        // of the callback.
                        BeaconLocationManager.INSTANCE.requestAllPermissions(m_activity, permissionResult -> {
                            try {
                                beaconLocationActionsPrefFinal.setChecked(permissionResult);
                                beaconLocationActionsPrefFinal.setCheckBoxEnabled(permissionResult);
                                BeaconLocationManager.INSTANCE.setPreference(permissionResult);
                                if (permissionResult) {
                                    BeaconLocationManager.INSTANCE.init();
                                } else {
                                    BeaconLocationManager.INSTANCE.stop();
                                }
                                // When the result differs from the snapshot taken at build time,
                                // onResume is called to rebuild the screen, so the summary text
                                // and the captured snapshot match the new permission state.
                                if (permissionResult != allPermissionsGranted) {
                                    onResume();
                                }
                            } catch (Exception e) {
                                Log.w(TAG, e, "failed to set preference");
                            }
                        });
                    } else {
                        beaconLocationActionsPrefFinal.setChecked(false);
                        beaconLocationActionsPrefFinal.setCheckBoxEnabled(false);
                        BeaconLocationManager.INSTANCE.setPreference(false);
                        BeaconLocationManager.INSTANCE.stop();
                    }
                    // Returns false because every branch has already set the checked state
                    // explicitly.
                    return false;
                }
            });
        }

        if (SlitteApp.Companion.isChaynsApp()) {

            // Devices without a gravity sensor get the auto-scan row greyed out as a whole, not
            // just its checkbox.
            if (SensorUtilsKt.getGravitySensor() == null) {
                prefAutoScan.setEnabled(false);
            }

            globalCatView.addPreference(prefAutoScan);

            // The QR-head row is added only on API 23 and later, which also guards its
            // canDrawOverlays calls.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                // Recomputed on every build. With the QR head unchecked the flag is false;
                // otherwise it follows auto-scan. For example, head checked and auto-scan
                // unchecked gives false.
                if (!prefQrHead.isChecked()) {
                    Preferences.setPreference(SlitteApp.Companion.getAppContext(), "PREF_ENABLE_BUBBLE_GYRO_SCANN", false);
                } else {
                    Preferences.setPreference(SlitteApp.Companion.getAppContext(), "PREF_ENABLE_BUBBLE_GYRO_SCANN", prefAutoScan.isChecked());
                }

                globalCatView.addPreference(prefQrHead);
            }
        }

        if (SlitteApp.Companion.isChaynsApp()) {

            // The label starts from the stored option, or 4 when none is stored. getQRCodeText
            // turns it into the text shown on the row.
            int option = Preferences.getPreference(SlitteApp.Companion.getAppContext(), PREFERENCES_QR_CODE_SETTING, 4);
            prefQRCode = new CustomCheckBoxPreference(true, getActivity(), getQRCodeText(option));
            prefQRCode.setTitle(getString(R.string.pref_qr_code_title));
            prefQRCode.setSummary(getString(R.string.pref_qr_code_summary));
            prefQRCode.setEnabled(true);
            prefQRCode.setLastItem(true);
            prefQRCode.setOnPreferenceClickListener(preference -> {
                // Receives the picker dialog's result. A null result, a missing buttonType or
                // buttonType -1 (cancel) ends without any change. Otherwise the first selected
                // entry's value is used.
                Callback<JsonObject> callback = inputs -> {
                    if (inputs == null) {
                        return;
                    }
                    if (inputs.has("buttonType")) {
                        int buttonType = inputs.get("buttonType").getAsInt();
                        if (buttonType == -1) {    // cancel pressed
                            return;
                        }

                        if (inputs.has("selection")) {
                            JsonArray array = inputs.getAsJsonArray("selection");
                            // Only the first element of the selection array is read, because the
                            // dialog is opened with multiselect false.
                            if (array.size() > 0) {
                                JsonObject entry = array.get(0).getAsJsonObject();
                                if (entry.has("value")) {
                                    int value = entry.get("value").getAsInt();

                                    // Called from updateQROption on an OkHttp callback thread. The
                                    // value is stored and the label updated only on success;
                                    // updateQRCodeText moves the label change onto the main
                                    // thread.
                                    Callback<Boolean> returnCallBack = new Callback<Boolean>() {
                                        @Override
                                        public void callback(Boolean outputs) {
                                            if (outputs) {
                                                Preferences.setPreference(SlitteApp.Companion.getAppContext(), PREFERENCES_QR_CODE_SETTING, value);
                                                updateQRCodeText(value);
                                            }
                                        }
                                    };

                                    // Maps the choice to the lifetime sent to the server. For
                                    // example, value 2 sends "03:00:00" and value 4 sends JSON
                                    // null. A value outside 1 to 4 sends nothing.
                                    switch (value) {
                                        case 1:
                                            updateQROption("01:00:00", returnCallBack);
                                            break;
                                        case 2:
                                            updateQROption("03:00:00", returnCallBack);
                                            break;
                                        case 3:
                                            updateQROption("00:00:00", returnCallBack);
                                            break;
                                        case 4:
                                            updateQROption(null, returnCallBack);
                                            break;
                                    }
                                }
                            }
                        }
                    }
                };

                // Re-read at click time so that the entry marked isSelected matches the latest
                // stored option, including one stored by getQRCodeOption after the build.
                int option1 = Preferences.getPreference(SlitteApp.Companion.getAppContext(), PREFERENCES_QR_CODE_SETTING, 4);
                Gson gson = new Gson();
                // The dialog body lists the four option labels with values 1.0 to 4.0. Gson reads
                // these back as numbers, and the callback converts them with getAsInt, so 2.0
                // becomes 2.
                String bodyShowKeySelect = "{\"callType\":174.0,\"title\":\"\",\"message\":\"" + getString(R.string.pref_qr_code_message) + "\",\"buttons\":[],\"multiselect\":false,\"quickfind\":false,\"preventCloseOnClick\":false,\"list\":[{\"name\":\" " + getQRCodeText(1) + " \",\"value\":1.0,\"isSelected\":" + (option1 == 1 ? "true" : "false") + "},{\"name\":\"" + getQRCodeText(2) + "\",\"value\":2.0,\"isSelected\":" + (option1 == 2 ? "true" : "false") + "},{\"name\":\"" + getQRCodeText(3) + "\",\"value\":3.0,\"isSelected\":" + (option1 == 3 ? "true" : "false") + "},{\"name\":\"" + getQRCodeText(4) + "\",\"value\":4.0,\"isSelected\":" + (option1 == 4 ? "true" : "false") + "}]}";
                // Parsed into a generic Object tree of Gson maps and lists, which createWebDialog
                // takes as its dialog description. The callback receives the user's choice.
                Object jsonElementShowKeySelect = gson.fromJson(bodyShowKeySelect, Object.class);
                WebDialog.Companion.getInstance().createWebDialog(getActivity(), callback, false, false, false, null, jsonElementShowKeySelect, null, null);
                // Returning false leaves the tap unconsumed. The row itself shows only the label
                // text.
                return false;
            });

            globalCatView.addPreference(prefQRCode);
        }

        if (SlitteApp.Companion.isChaynsApp() && beaconLocationActionsPref != null) {
            globalCatView.addPreference(beaconLocationActionsPref);
        }

        // Devices
        if (SlitteApp.Companion.isChaynsApp()) {
            // This category is created only when isChaynsApp() is true.
            CustomPreferenceCategory deviceCatView = new CustomPreferenceCategory(getActivity(), false, true);
            deviceCatView.setTitle(getString(R.string.STR_SETTINGS_devices_cat));
            root.addPreference(deviceCatView);

            CustomCheckBoxPreference setupDevice = new CustomCheckBoxPreference(getActivity(), true);
            setupDevice.setTitle(context.getString(R.string.STR_SETTINGS_setupnewdevice));
            setupDevice.setSummary(context.getString(R.string.STR_SETTINGS_setupnewdevice_summary));
            // Delegates to DeviceSetupUtil with no extra argument. Returning true marks the click
            // as handled.
            setupDevice.setOnPreferenceClickListener(preference -> {
                DeviceSetupUtil.Companion.executeSwitchToSetupNewDevicePage(getActivity(), null);
                return true;
            });

            deviceCatView.addPreference(setupDevice);

            CustomCheckBoxPreference beaconsetup = new CustomCheckBoxPreference(getActivity(), true);
            beaconsetup.setLastItem(true);
            beaconsetup.setTitle(context.getString(R.string.STR_SETTINGS_beacons_add));
            beaconsetup.setSummary(context.getString(R.string.STR_SETTINGS_beacons_add_summary));
            beaconsetup.setOnPreferenceClickListener(preference -> {
                // Opens the beacon setup flow through DeviceSetupUtil in the hosting activity.
                DeviceSetupUtil.Companion.executeSwitchToBeaconSetup(getActivity());
                return true;
            });

            deviceCatView.addPreference(beaconsetup);

            CustomCheckBoxPreference buttonSetup = new CustomCheckBoxPreference(getActivity(), true);
            buttonSetup.setLastItem(true);
            buttonSetup.setTitle(context.getString(R.string.STR_SETTINGS_button_add));
            buttonSetup.setSummary(context.getString(R.string.STR_SETTINGS_button_add_summary));
            buttonSetup.setOnPreferenceClickListener(preference -> {
                if (!BluetoothManager.getInstance().isBluetoothEnabled()) {
                    BluetoothManager.getInstance().enableBluetooth(getActivity());
                    return true;
                }
                PermissionManager.checkPermission(getActivity(), PermissionManager.PERMISSIONS.LOCATION, success -> {
                    if (!success) {
                        return;
                    }
                    Tab t = TabManager.getINSTANCE().getTapp(-500);
                    if (t == null) {
                        return;
                    }

                    if (SlitteApp.Companion.isChaynsApp()) {
                        if (Preferences.getPreference(context, "PREF_ENABLE_BLUETOOTH", true)) {
                            BlePersonFinderManager.get(getActivity()).stopBle();
                        }
                    }

                    String update = t.getUrl();

                    Intent intent = new Intent(getActivity(), WebActivity.class);
                    intent.putExtra("INTENT_EXTRA_URL_EXTERN", update);
                    intent
                            .putExtra("INTENT_EXTRA_TITLE", "");
                    getActivity().startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
                });
                return true;
            });


            CustomCheckBoxPreference chaynsbuttons = new CustomCheckBoxPreference(getActivity(), true, false);
            chaynsbuttons.setTitle(context.getString(R.string.STR_SETTINGS_chaynsButton));
            chaynsbuttons.setSummary(context.getString(R.string.STR_SETTINGS_chaynsButton_summary));
            chaynsbuttons.setOnPreferenceClickListener(preference -> {
                if (!BluetoothManager.getInstance().isBluetoothEnabled()) {
                    BluetoothManager.getInstance().enableBluetooth(getActivity());
                    return true;
                }
                PermissionManager.checkPermission(getActivity(), PermissionManager.PERMISSIONS.LOCATION, success -> {
                    if (!success) {
                        return;
                    }
                    Tab t = TabManager.getINSTANCE().getTapp(422793);
                    if (t == null) {
                        return;
                    }
                    String url = t.getUrl();
                    Intent intent = new Intent(getActivity(), WebActivity.class);
                    intent.putExtra("INTENT_EXTRA_URL_EXTERN", url);
                    intent.putExtra("INTENT_EXTRA_TITLE", "");
                    getActivity().startActivity(intent);
                });
                return true;
            });

            CustomCheckBoxPreference beaconspref = new CustomCheckBoxPreference(getActivity(), true, false);
            beaconspref.setTitle(context.getString(R.string.STR_SETTINGS_beacons));
            beaconspref.setSummary(context.getString(R.string.STR_SETTINGS_beacons_summary));
            beaconspref.setOnPreferenceClickListener(preference -> {
                if (!BluetoothManager.getInstance().isBluetoothEnabled()) {
                    BluetoothManager.getInstance().enableBluetooth(getActivity());
                    return true;
                }
                PermissionManager.checkPermission(getActivity(), PermissionManager.PERMISSIONS.LOCATION, success -> {
                    if (!success) {
                        return;
                    }
                    Tab t = TabManager.getINSTANCE().getTapp(422793);
                    if (t == null) {
                        return;
                    }
                    String url = t.getUrl();
                    Intent intent = new Intent(getActivity(), WebActivity.class);
                    intent.putExtra("INTENT_EXTRA_URL_EXTERN", url);
                    intent.putExtra("INTENT_EXTRA_TITLE", "");
                    getActivity().startActivity(intent);
                });
                return true;
            });
        }

        // IP Radio
        if (!TextUtils.isEmpty(settingsManager.getStreamURL())) {
            // The category appears only when the settings manager has a non-empty stream URL. Its
            // three rows are keyed, so the framework persists them under those keys.
            CustomPreferenceCategory ipRadioCatView = new CustomPreferenceCategory(getActivity());
            ipRadioCatView.setTitle(context.getString(R.string.title_ipradio));
            root.addPreference(ipRadioCatView);

            CustomCheckBoxPreference autostart = new CustomCheckBoxPreference(getActivity());
            autostart.setTitle(context.getString(R.string.title_autostart));
            autostart.setSummary(context.getString(R.string.play_on_start));
            autostart.setKey("PREF_AUDIO_PLAY_ON_START");

            ipRadioCatView.addPreference(autostart);

            CustomCheckBoxPreference playinbackground = new CustomCheckBoxPreference(getActivity());
            playinbackground.setTitle(context.getString(R.string.title_play_on_background));
            playinbackground.setSummary(context.getString(R.string.play_on_background));
            playinbackground.setKey("PREF_AUDIO_PLAY_IN_BACKGROUND");

            ipRadioCatView.addPreference(playinbackground);

            CustomCheckBoxPreference playonlyinwifi = new CustomCheckBoxPreference(getActivity());
            playonlyinwifi.setTitle(context.getString(R.string.title_only_on_wifi));
            playonlyinwifi.setSummary(context.getString(R.string.radiostream_only_on_wifi));
            playonlyinwifi.setKey("PREF_AUDIO_ONLY_ON_WIFI");

            ipRadioCatView.addPreference(playonlyinwifi);
        }

        // Advanced
        CustomPreferenceCategory advCatView = new CustomPreferenceCategory(getActivity(), false, true);
        // The advanced category is always added. It contains the bluetooth row in every build and
        // the launcher row when isChaynsApp() is true.
        advCatView.setTitle(getString(R.string.STR_SETTINGS_advanced_cat));
        root.addPreference(advCatView);

        CustomCheckBoxPreference bluetooth = new CustomCheckBoxPreference(getActivity());
        CustomCheckBoxPreference enableAirdentifyPrefView = new CustomCheckBoxPreference(getActivity());
        bluetooth.setTitle(context.getString(R.string.STR_SETTINGS_indoor));
        bluetooth.setSummary(context.getString(R.string.STR_SETTINGS_indoor_summary));
        // Keyed and defaulting to true, so PREF_ENABLE_BLUETOOTH is persisted by the framework
        // toggle. The click listener below reads the already-toggled value.
        bluetooth.setKey("PREF_ENABLE_BLUETOOTH");
        bluetooth.setDefaultValue(true);
        bluetooth.setOnPreferenceClickListener(preference -> {
            enableAirdentifyPrefView.setEnabled(bluetooth.isChecked());
            // Whether the beacon handler starts or stops depends on whether the beacon database
            // holds any beacons, not on the checked state.
            if (DBBeaconManager.getInstance().hasBeacons()) {
                BeaconHandler.getInstance().start(getActivity());
            } else {
                BeaconHandler.getInstance().stop();
            }

            // The BLE person finder runs only when isChaynsApp() is true and the just-persisted
            // bluetooth flag is true. In every other case it is stopped.
            if (SlitteApp.Companion.isChaynsApp()
                    && Preferences.getPreference(context, "PREF_ENABLE_BLUETOOTH", true)) {
                BlePersonFinderManager.get(getActivity()).startBle();
            } else {
                BlePersonFinderManager.get(getActivity()).stopBle();
            }
            return false;
        });

        // The bluetooth row is marked as the category's last row exactly when the launcher row,
        // marked last itself, is not added.
        bluetooth.setLastItem(!SlitteApp.Companion.isChaynsApp());
        advCatView.addPreference(bluetooth);

        if (SlitteApp.Companion.isChaynsApp()) {
            final int airdentifyRangeSetting = Preferences.getPreference(context, "PREF_ENABLE_AIRDENTIFY", -1);

            enableAirdentifyPrefView.setEnabled(bluetooth.isChecked());
            enableAirdentifyPrefView.setChecked(airdentifyRangeSetting > 0);
            enableAirdentifyPrefView.setTitle(context.getString(R.string.STR_SETTINGS_airdentify));
            enableAirdentifyPrefView.setSummary(context.getString(R.string.STR_SETTINGS_airdentify_summary));
            enableAirdentifyPrefView.setOnPreferenceClickListener(preference -> {
                final int range = enableAirdentifyPrefView.isChecked() ? 100 : 0;
                AirdentifyManager.INSTANCE.setAirdentifyRange(range, success -> {
                    if (!success) {
                        enableAirdentifyPrefView.setChecked(!enableAirdentifyPrefView.isChecked());
                        Log.v(TAG, "setAirdentify failed",
                                new LogData()
                                        .add("airdentifyRange", airdentifyRangeSetting)
                                        .add("range", range));
                    } else {
                        Preferences.setPreference(context, "PREF_ENABLE_AIRDENTIFY", range);
                    }

                });
                return false;
            });


            CustomCheckBoxPreference checkBoxPreference = new CustomCheckBoxPreference(getActivity());
            checkBoxPreference.setTitle(context.getString(R.string.STR_SETTINGS_launcher));
            checkBoxPreference.setSummary(context.getString(R.string.STR_SETTINGS_launcher_summary));
            // Keyed and defaulting to false, so returning true from the listener lets the
            // framework persist the new choice.
            checkBoxPreference.setKey("PREF_USE_AS_APP_LAUNCHER");
            checkBoxPreference.setDefaultValue(false);
            checkBoxPreference.setOnPreferenceChangeListener((preference, newValue) -> {

                boolean wantLauncher = (boolean) newValue;


                // Enables or disables the launcher activity-alias component of this package.
                // DONT_KILL_APP keeps the running process alive while the component state changes.
                getActivity().getPackageManager().setComponentEnabledSetting(
                        new ComponentName(getActivity().getPackageName(), "com.Renrivo.android.slitte.AppLauncherSlitteSplashScreenActivityAlias"),
                        wantLauncher ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                        PackageManager.DONT_KILL_APP);
                if (wantLauncher) {
                    // When turned on, the system home settings are opened, where a default home
                    // app can be chosen. SlitteActivity is then told to finish on its next
                    // duplicate create.
                    Intent i = new Intent(Settings.ACTION_HOME_SETTINGS);
                    startActivity(i);
                    SlitteActivity.Companion.finishOnNextDuplicateCreate();
                }
                return true;
            });
            checkBoxPreference.setLastItem(true);

            advCatView.addPreference(checkBoxPreference);

        }

        // Info
        CustomPreferenceCategory infoCatView = new CustomPreferenceCategory(getActivity(), false, true);
        // The category title joins the "about" string and the location name with a space.
        infoCatView.setTitle(getResources().getString(R.string.settings_about) + " " + getResources().getString(R.string.location_name));
        root.addPreference(infoCatView);

        // Copyright
        CustomCheckBoxPreference copyrightView = new CustomCheckBoxPreference(getActivity(), true, false, false);
        copyrightView.setTitle("Copyright");

        Time t = new Time();
        t.setToNow();
        t.normalize(true);
        copyrightView.setSummary(context.getString(R.string.STR_PREF_COPYRIGHT_SUMMARY_SHORT, t.year));

        infoCatView.addPreference(copyrightView);

        // Version
        CustomCheckBoxPreference preference = new CustomCheckBoxPreference(getActivity(), true, false);
        preference.setTitle(context.getString(R.string.title_build_version));
        // The summary formats the version name from StaticMethods into the version string
        // resource.
        preference.setSummary(String.format(context.getString(R.string.version), StaticMethods.getVersionName(getActivity())));
        preference.setOnPreferenceClickListener(preference1 -> {
            // Pre-increment makes the third tap within the window trigger. For example, taps at 0
            // s, 2 s and 4 s show the dialog, while taps at 0 s and 3.5 s restart at 1 because the
            // reset ran at 3 s.
            if (++m_iBuildVersionClickCount >= 3) {
                // Builds the diagnostics text with "<br>" separators for the dialog: device
                // identifier, push token when one exists, database, site, user and person ids, OS
                // release, version code and installer package.
                String infoTxtStr = "Android ID: " + DeviceIdentifier.getDeviceIdentifier(context);
                String pushRegId = ChaynsFirebaseMessagingService.getTokenString(context);
                if (pushRegId != null) {
                    infoTxtStr += "<br>Push Registration ID: " + pushRegId;
                }
                infoTxtStr += "<br>DB Version: 52";
                infoTxtStr += "<br>SiteID: " + SlitteApp.Companion.getSiteID();
                infoTxtStr += "<br>TobitUserID: " + loginManager.getTobitUserID();
                infoTxtStr += "<br>PersonID: " + Preferences.getPreference(context, "PREF_ACCOUNT_PRIVATE_PERSONID", "");
                infoTxtStr += "<br>Systemversion: " + Build.VERSION.RELEASE;
                infoTxtStr += "<br>Build Version: " + StaticMethods.getVersionCode(context);
                // The installer lookup is wrapped so that any exception only prints a stack trace.
                // A null or failed lookup shows the fixed fallback text instead.
                String installerPackageName = null;
                try {
                    installerPackageName = getActivity().getPackageManager()
                            .getInstallerPackageName(context.getPackageName());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                infoTxtStr += "<br>Installer Source: " + (installerPackageName == null ? "nicht gesetzt" : installerPackageName);
                DialogManager.showOkDialog(getActivity(),
                        infoTxtStr,
                        null,
                        true);

                // The same "<br>"-separated text is copied to the clipboard as plain text with no
                // label.
                ClipboardManager clipboard = (ClipboardManager) m_activity.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText(null, infoTxtStr);
                clipboard.setPrimaryClip(clip);

                m_iBuildVersionClickCount = 0;
            }
            // Each tap removes any pending reset and posts a new one, so the count survives only
            // while taps come less than 3000 ms apart.
            if (m_resetTask != null) {
                m_handler.removeCallbacks(m_resetTask);
                m_resetTask = null;
            }
            m_resetTask = new ResetClickCount();
            m_handler.postDelayed(m_resetTask, 3000);

            return true;
        });

        infoCatView.addPreference(preference);

        // The local preference variable is reused for each following info row after the previous
        // one has been added.
        preference = new CustomCheckBoxPreference(getActivity(), true, false);
        preference.setTitle(context.getString(R.string.title_opensourcelicence));
        preference.setSummary(context.getString(R.string.details_to_opensource_projects));

        preference.setOnPreferenceClickListener(preference1 -> {
            Intent intent = new Intent(getActivity(), OpenSourceInfoActivity.class);
            startActivity(intent);

            return true;
        });

        infoCatView.addPreference(preference);

        // Imprint (Impressum)
        final Imprint imprint = settingsManager.getImprint();

        // The imprint row exists only when the settings manager has an imprint with a positive
        // tapp id.
        if (imprint != null && imprint.getImprintTappId() > 0) {
            preference = new CustomCheckBoxPreference(getActivity(), true);
            preference.setTitle(context.getString(R.string.STR_FOOTER_IMPRINT));
            preference.setSummary("");

            preference.setOnPreferenceClickListener(preference12 -> {
                // Looks up the tab at click time. If none is found, nothing opens, but the click
                // is still reported as handled.
                Tab t1 = TabManager.getINSTANCE().getTapp(imprint.getImprintTappId());
                if (t1 != null) {
                    String url = t1.getUrl();

                    String param = imprint.getImprintParam();
                    if (!TextUtils.isEmpty(param)) {
                        // Strips one leading "?" and then one leading "&". The parameter is then
                        // joined with "&" when the URL already has a query, or with "?" otherwise.
                        // For example, "page?a=1" with "?b=2" becomes "page?a=1&b=2".
                        if (param.startsWith("?")) {
                            param = param.substring(1);
                        }
                        if (param.startsWith("&")) {
                            param = param.substring(1);
                        }

                        if (url.contains("?")) {
                            url += "&" + param;
                        } else {
                            url += "?" + param;
                        }
                    }

                    // When isChaynsApp() is true, the built URL opens in WebActivity and this
                    // settings activity finishes. Otherwise the main activity is asked to select
                    // the tapp with the stripped parameter, and nothing happens when there is no
                    // main activity.
                    if (SlitteApp.Companion.isChaynsApp()) {
                        Intent intent = new Intent(getActivity(), WebActivity.class);
                        intent.putExtra("INTENT_EXTRA_URL_EXTERN", url);
                        intent
                                .putExtra("INTENT_EXTRA_TITLE", "");
                        getActivity().startActivity(intent);
                        getActivity().overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);

                        getActivity().finish();
                    } else {
                        if (SlitteActivity.getInstance() != null) {
                            getActivity().finish();
                            SlitteActivity.getInstance()
                                    .selectTappJavascript(imprint.getImprintTappId(), param);
                        }
                    }
                }

                return true;
            });

            infoCatView.addPreference(preference);
        }

        // The privacy row uses the same rules as the imprint row, except that a missing tab is
        // logged and the click is reported as not handled.
        if (imprint != null && imprint.getPrivacyTappId() > 0) {
            preference = new CustomCheckBoxPreference(getActivity(), true);
            preference.setTitle(context.getString(R.string.STR_FOOTER_PRIVACY));
            preference.setOnPreferenceClickListener(preference15 -> {
                Tab t15 = TabManager.getINSTANCE().getTapp(imprint.getPrivacyTappId());
                if (t15 == null) {
                    Log.e(TAG, "Missing tab for imprint");
                    return false;
                }

                String url = t15.getUrl();

                String param = imprint.getPrivacyParam();
                if (!TextUtils.isEmpty(param)) {
                    if (param.startsWith("?")) {
                        param = param.substring(1);
                    }
                    if (param.startsWith("&")) {
                        param = param.substring(1);
                    }

                    if (url.contains("?")) {
                        url += "&" + param;
                    } else {
                        url += "?" + param;
                    }
                }

                if (SlitteApp.Companion.isChaynsApp()) {
                    Intent intent = new Intent(getActivity(), WebActivity.class);
                    intent.putExtra("INTENT_EXTRA_URL_EXTERN", url);
                    intent
                            .putExtra("INTENT_EXTRA_TITLE", "");
                    getActivity().startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);

                    getActivity().finish();
                } else {
                    if (SlitteActivity.getInstance() != null) {
                        // On this path the parameter is also registered for the tapp through
                        // addTappURLParam before the main activity selects it. The settings
                        // activity finishes afterwards.
                        SlitteApp.Companion.addTappURLParam(t15.getTappID(), param);
                        SlitteActivity.getInstance()
                                .selectTappJavascript(imprint.getPrivacyTappId(), param);
                        getActivity().finish();
                    }
                }
                return true;
            });

            infoCatView.addPreference(preference);
        }

        // WebDeveloper
        CustomCheckBoxPreference developer_options = new CustomCheckBoxPreference(getActivity(), true, true);
        // The developer options row opens SlitteAdvancedPreferenceFragment.
        developer_options.setTitle(R.string.STR_SETTINGS_DEVLOPER_OPTIONS);

        developer_options.setOnPreferenceClickListener(preference14 -> {

            // Replaces the whole content area and adds the transaction to the back stack, so Back
            // returns to this settings list.
            PreferenceFragment setting = new SlitteAdvancedPreferenceFragment();
            getActivity().getFragmentManager()
                    .beginTransaction()
                    .replace(android.R.id.content, setting, "findThisFragment")
                    .addToBackStack(null)
                    .commit();

            getActivity().overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);

            return true;
        });

        infoCatView.addPreference(developer_options);

        return root;
    }

    /**
     * Reads the remote-login lifetime for the signed-in user and stores the matching option. It
     * runs on a new thread, and the response arrives on OkHttp's callback thread.
     */
    private void getQRCodeOption() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                OkHttpClient client = new OkHttpClient();

                LoginManager loginManager = LoginManager.Companion.getInstance();
                // Sends the LoginManager web token as a Bearer Authorization header.
                String fullCookie = "Bearer " + loginManager.getWebToken();

                // In OkHttp's builder the last method call decides the request method, so .get()
                // after .head() makes this a GET.
                Request request = new Request.Builder()
                        .header("Authorization", fullCookie)
                        .url(m_userSettingUrl)
                        .head()
                        .get()
                        .build();


                client.newCall(request).enqueue(new okhttp3.Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        try {
                            // Only a 200 response with a body is parsed. Any other status, a
                            // transport failure or a missing remoteLoginLifetime key leaves the
                            // stored option unchanged.
                            if (response.code() == 200) {    //Success
                                if (response.body() != null) {
                                    String responseBody = response.body().string();

                                    Gson gson = new Gson();
                                    JsonObject jsonObject = gson.fromJson(responseBody, JsonObject.class);

                                    if (jsonObject.has("remoteLoginLifetime")) {
                                        // JSON null maps to option 4. The three known lifetime
                                        // strings map to 1, 2 and 3. Any other string leaves the
                                        // stored option as it was.
                                        if (jsonObject.get("remoteLoginLifetime") == null || jsonObject.get("remoteLoginLifetime").isJsonNull()) {
                                            Preferences.setPreference(SlitteApp.Companion.getAppContext(), PREFERENCES_QR_CODE_SETTING, 4);

                                        } else if (jsonObject.get("remoteLoginLifetime").getAsString().equals("01:00:00")) {
                                            Preferences.setPreference(SlitteApp.Companion.getAppContext(), PREFERENCES_QR_CODE_SETTING, 1);

                                        } else if (jsonObject.get("remoteLoginLifetime").getAsString().equals("03:00:00")) {
                                            Preferences.setPreference(SlitteApp.Companion.getAppContext(), PREFERENCES_QR_CODE_SETTING, 2);

                                        } else if (jsonObject.get("remoteLoginLifetime").getAsString().equals("00:00:00")) {
                                            Preferences.setPreference(SlitteApp.Companion.getAppContext(), PREFERENCES_QR_CODE_SETTING, 3);

                                        }

                                    }
                                }
                            }
                        } catch (Exception e) {
                            // Parse errors, such as a body that is not a JSON object, are printed
                            // and otherwise ignored.
                            e.printStackTrace();
                        }
                    }
                });
            }
        });
        thread.start();
    }

    /**
     * Sends the chosen lifetime to the user-settings endpoint and reports the outcome through
     * callback on OkHttp's thread. The callback receives false on a transport failure or an
     * unusable response, and true otherwise.
     */
    private void updateQROption(final String lifeTime, Callback<Boolean> callback) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                OkHttpClient client = new OkHttpClient();

                // Example bodies: "03:00:00" produces {"remoteLoginLifetime":"03:00:00"}, and a
                // null lifetime is replaced below by {"remoteLoginLifetime":null}.
                String json = "{\"remoteLoginLifetime\":\"" + lifeTime + "\"}";
                if (lifeTime == null) {
                    // String concatenation turns null into the text "null", so the server receives
                    // a JSON null instead of a quoted string.
                    json = "{\"remoteLoginLifetime\":" + null + "}";
                }

                // The JSON body is sent with an explicit utf-8 charset.
                RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);

                LoginManager loginManager = LoginManager.Companion.getInstance();
                String fullCookie = "Bearer " + loginManager.getWebToken();

                // As in getQRCodeOption, the final .post(body) sets the method, so this is a POST
                // carrying the JSON body.
                Request request = new Request.Builder()
                        .header("Authorization", fullCookie)
                        .url(m_userSettingUrl)
                        .head()
                        .post(body)
                        .build();

                client.newCall(request).enqueue(new okhttp3.Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // Toasts must be shown from the main looper, so the error message is
                        // posted there. The callback itself is still invoked on the OkHttp thread.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(SlitteApp.Companion.getAppContext(), SlitteApp.Companion.getAppContext().getString(R.string.pref_qr_code_error), Toast.LENGTH_SHORT).show();

                            }
                        });
                        callback.callback(false);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // Any status of 300 or above, or a response without a body, counts as
                        // failure. Every status below 300 with a body counts as success.
                        if (response.code() >= 300 || response.body() == null) {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(SlitteApp.Companion.getAppContext(), SlitteApp.Companion.getAppContext().getString(R.string.pref_qr_code_error), Toast.LENGTH_SHORT).show();

                                }
                            });
                            callback.callback(false);
                        } else {
                            callback.callback(true);
                        }
                    }

                });
            }
        });
        thread.start();
    }

    /**
     * Posts the label change to the main looper because callers such as the QR option callback run
     * on OkHttp threads. It does nothing when no QR row was built.
     */
    final void updateQRCodeText(final int option) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (prefQRCode != null) {
                String text = getQRCodeText(option);
                prefQRCode.setText(text);
            }
        });
    }

    /**
     * Maps options 1 to 4 to their label strings. Any other value yields an empty label.
     */
    private String getQRCodeText ( int option){
        switch (option) {
            case 1:
                return getString(R.string.pref_qr_code_option1);
            case 2:
                return getString(R.string.pref_qr_code_option2);
            case 3:
                return getString(R.string.pref_qr_code_option3);
            case 4:
                return getString(R.string.pref_qr_code_option4);
        }
        return "";
    }

    /**
     * Opens the system app-details page for this package, where permissions such as the camera can
     * be granted. It returns without acting before onCreateView has set m_activity.
     */
    private void openDeviceSettings () {
        if (m_activity == null) {
            return;
        }
        Intent intent = new Intent();
        intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", m_activity.getPackageName(), null));
        m_activity.startActivity(intent);
    }

    @Subscribe
    public void onBluetoothEnabledCallback (OnBluetoothEnabledCallback callback){
    }

    /**
     * Posted through m_handler, so it runs on the main looper. It clears the tap count when no new
     * tap has arrived for 3000 ms.
     */
    private class ResetClickCount implements Runnable {
        @Override
        public void run() {
            Log.v(TAG, "ResetClickCount");
            m_iBuildVersionClickCount = 0;
        }
    }

}
