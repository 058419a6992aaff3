/*
 * Connects UI requests from the chayns JavaScript call layer to the Android side of one web view.
 * Each UIFactory method either stores a callback on the IChaynsWebView under a
 * ChaynsWebViewCallback key, or passes the request on to the activity that hosts that view. The
 * host may be a SlitteActivity, BaseFragmentWebActivity, IntercomThreadActivity,
 * TobitLoginActivity or another activity, so many methods branch on its runtime type and do
 * nothing for hosts they do not handle. Callbacks from the call layer are wrapped in the web
 * view's own callback types, and several fire later, when an activity, a permission dialog or a
 * service reports back. App-wide state is read from singletons such as SlitteApp.Companion,
 * TabManager, SettingsManager and SlitteActivity.getInstance().
 */
package com.Renrivo.android.slitte.web.call;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;

import com.Renrivo.android.chayns.api.models.Tapp;
import com.Renrivo.android.chayns.calls.action.general.GetRadioInfoCall;
import com.Renrivo.android.chayns.calls.action.general.IsPermissionGrantedCall;
import com.Renrivo.android.chayns.calls.action.general.OrientationListenerCall;
import com.Renrivo.android.chayns.calls.action.general.PlayPromotionCall;
import com.Renrivo.android.chayns.calls.action.general.RequestPermissionCall;
import com.Renrivo.android.chayns.calls.action.general.SetBottomTappsCall;
import com.Renrivo.android.chayns.calls.action.general.SetCurrentPromotionSettingsCall;
import com.Renrivo.android.chayns.calls.action.general.ShowToast;
import com.Renrivo.android.chayns.calls.action.general.UpdateFloatingActionButtonCall;
import com.Renrivo.android.chayns.calls.data.Callback;
import com.Renrivo.android.chayns.calls.data.Intercom.IntercomHeader;
import com.Renrivo.android.chayns.calls.factories.UIFactory;
import com.Renrivo.android.slitte.BaseFragmentActivity;
import com.Renrivo.android.slitte.BaseFragmentWebActivity;
import com.Renrivo.android.slitte.IntercomThreadActivity;
import com.Renrivo.android.slitte.SlitteActivity;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.TobitLoginActivity;
import com.Renrivo.android.slitte.data.model.Tab;
import com.Renrivo.android.slitte.manager.LoginManager;
import com.Renrivo.android.slitte.manager.PermissionManager;
import com.Renrivo.android.slitte.manager.ScreenBlinkManager;
import com.Renrivo.android.slitte.manager.SettingsManager;
import com.Renrivo.android.slitte.manager.TabManager;
import com.Renrivo.android.slitte.navigation.BaseNavigationManager;
import com.Renrivo.android.slitte.service.AudioStreamService;
import com.Renrivo.android.slitte.service.SingletonServiceManager;
import com.Renrivo.android.slitte.utils.Preferences;
import com.Renrivo.android.slitte.utils.callbacks.ICallback;
import com.Renrivo.android.slitte.utils.callbacks.IValueCallback;
import com.Renrivo.android.slitte.web.ChaynsWebViewCallback;
import com.Renrivo.android.slitte.web.IChaynsWebView;
import com.Renrivo.android.slitte.widgets.CustomToast;
import com.google.gson.Gson;
import com.renrivo.utilities.logger.Log;

import java.util.ArrayList;

public class ChaynsUIFactory implements UIFactory {

    /**
     * Tells the host activity which of its web views a pull-to-refresh request or query concerns,
     * so each view keeps its own state.
     */
    public enum WebviewType {
        MAIN_WEBVIEW(0),
        CHAYNSLOCATION_WEBVIEW(1);

        private int type;

        WebviewType(int type) {
            this.type = type;
        }

        /**
         * Returns the int code given to the constant, 0 for MAIN_WEBVIEW and 1 for
         * CHAYNSLOCATION_WEBVIEW.
         */
        public int getType() {
            return type;
        }
    }

    private static final String TAG = ChaynsUIFactory.class.getSimpleName();

    /**
     * Fixed at construction and passed to SlitteActivity in enablePTR and isPTREnabled.
     */
    private WebviewType webviewType;

    /**
     * Every call goes through this view, both to reach the host activity and to register
     * callbacks.
     */
    private IChaynsWebView webView;

    /**
     * One factory is built per web view, so the callbacks it registers belong to that view alone.
     */
    public ChaynsUIFactory(IChaynsWebView webView, WebviewType webviewType) {
        this.webView = webView;
        this.webviewType = webviewType;
    }

    @Override
    public void onBackButtonPressed() {
        // Posted to the UI thread because activity navigation must run there, while calls from
        // JavaScript can arrive on another thread.
        webView.getActivity().runOnUiThread(() -> {
            // A TobitLoginActivity handles the bridge's back request in its own onBackPressedCall
            // instead of the default back handling.
            if (!(webView.getActivity() instanceof TobitLoginActivity)) {
                webView.getActivity().onBackPressed();
            } else {
                ((TobitLoginActivity) webView.getActivity()).onBackPressedCall();
            }
        });
    }

    @Override
    public void disableSwipeBackGesture(Callback<Void> callback, boolean disable) {
        // With disable true, a callback is registered that tells JavaScript each time the host
        // reports a blocked back navigation. With false, the registration is removed and the
        // callback argument is not used.
        if(disable) {
            webView.setCallback(ChaynsWebViewCallback.DISABLE_BACK_NAVIGATION, o -> {
                callback.callback(null);
            });
        } else {
            webView.removeCallback(ChaynsWebViewCallback.DISABLE_BACK_NAVIGATION);
        }
    }

    @Override
    public void registerBackButtonClick(Callback<Void> callback) {
        // A later registration under the same key is expected to replace this one, and
        // unregisterBackButtonClick removes it.
        webView.setCallback(ChaynsWebViewCallback.BACK_BUTTON, o -> callback.callback(null));
    }

    @Override
    public void registerRefreshRequest(Callback<Void> callback) {
        // A null callback is the way to unregister, so callers can turn refresh notifications off
        // again.
        if (callback == null) {
            webView.removeCallback(ChaynsWebViewCallback.REFRESH_REQUESTED);
        } else {
            webView.setCallback(ChaynsWebViewCallback.REFRESH_REQUESTED, o -> callback.callback(null));
        }
    }

    @Override
    public void forceRerenderWebview() {
        // The reference is read inside the posted runnable, so the activity checked is the one
        // current when the runnable runs.
        webView.getActivity().runOnUiThread(() -> {
            Activity activity = webView.getActivity();
            if (activity instanceof SlitteActivity) {
                ((SlitteActivity) activity).forceReRenderWebview();
            } else if(activity instanceof BaseFragmentWebActivity){
                ((BaseFragmentWebActivity) activity).forceRerenderWebview();
            }
        });
    }

    @Override
    public void unregisterBackButtonClick() {
        webView.removeCallback(ChaynsWebViewCallback.BACK_BUTTON);
    }

    @Override
    public void enablePTR(boolean enable) {
        // The tapp id comes from TabManager's current tapp unless this web view has its own Tab,
        // whose id then wins. For example, a view showing tab 42 while tapp 7 is current sends 42.
        if (webView.getActivity() instanceof SlitteActivity) {
            int tappID = TabManager.getINSTANCE().getCurrentTappId();
            if (this.webView.getTab() != null)
                tappID = this.webView.getTab().getTappID();

            System.out.println("Calling enablePTR: " + enable + ", webviewType: " + webviewType + ", TappId: " + tappID);
            ((SlitteActivity) webView.getActivity()).pullToRefresh(enable, webviewType, tappID);
        } else if (webView.getActivity() instanceof BaseFragmentWebActivity) {
            ((BaseFragmentWebActivity) webView.getActivity()).pulltoRefresh(enable);
        } else if (webView.getActivity() instanceof IntercomThreadActivity) {
            ((IntercomThreadActivity) webView.getActivity()).pullToRefresh(enable);
        }
    }

    @Override
    public boolean isPTREnabled() {
        // Hosts other than the two web activities fall back to BaseNavigationManager's global
        // flag. Any exception is logged and the method reports false.
        try {
            if (webView.getActivity() instanceof SlitteActivity) {
                return ((SlitteActivity) webView.getActivity()).isPTREnabled(webviewType);
            } else if (webView.getActivity() instanceof BaseFragmentWebActivity) {
                return ((BaseFragmentWebActivity) webView.getActivity()).isPTREnabled();
            } else {
                return BaseNavigationManager.getINSTANCE().isPTREnabled();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.e(TAG, ex, "isPTREnabled");
        }
        return false;
    }

    @Override
    public void showWaitCursor(boolean show, Long timeoutMilliseconds, String cursorText) {
        // Only BaseFragmentActivity hosts can show a wait cursor. For other hosts, both show and
        // hide requests are ignored.
        if (webView.getActivity() instanceof BaseFragmentActivity) {
            if (show) {
                ((BaseFragmentActivity) webView.getActivity()).showWaitCursor(timeoutMilliseconds, cursorText);
            } else {
                ((BaseFragmentActivity) webView.getActivity()).hideWaitCursor();
            }
        }
    }

    @Override
    public void showCaptionButton(String text, Callback<Void> buttonCallback) {
        // Passing null text and a null callback to the same method removes the button, and
        // hideCaptionButton relies on that.
        webView.initNewURLTabCaptionButton(text, buttonCallback);
    }

    @Override
    public void hideCaptionButton() {
        webView.initNewURLTabCaptionButton(null, null);
    }

    @Override
    public void setScreenOrientation(int screenOrientation) {
        // Changes the live requested orientation of the host activity. The saved value below is
        // kept separately in SlitteApp.Companion, so a caller can store it and restore it later.
        webView.getActivity().setRequestedOrientation(screenOrientation);
    }

    @Override
    public int getScreenOrientation() {
        return webView.getActivity().getRequestedOrientation();
    }

    @Override
    public int getSavedScreenOrientation() {
        return SlitteApp.Companion.getCurrentScreenOrientation();
    }

    @Override
    public void saveScreenOrientation(int screenOrientation) {
        SlitteApp.Companion.setCurrentScreenOrientation(screenOrientation);
    }

    @Override
    public void toggleTitleImage(boolean showTitleImage) {
        // The flag is inverted because the Tab stores whether to hide the image. Nothing happens
        // without a Tab or outside SlitteActivity.
        if (this.webView.getActivity() instanceof SlitteActivity) {
            if (this.webView.getTab() != null)
                this.webView.getTab().setHideTitleImage(!showTitleImage);
        }
    }

    @Override
    public void showFABButton(String text, int size, String icon, String tappId, String color, UpdateFloatingActionButtonCall.Progress progressType, UpdateFloatingActionButtonCall.FAB_POSITION position, final int progressLength, final Callback<Void> callback, String badge) {
        // Adapts the call layer's Callback<Void> to the web view's no-argument click handler by
        // passing null.
        this.webView.showFabButton(text, size, icon, tappId, color, progressType, position, progressLength, () -> callback.callback(null), badge);
    }

    @Override
    public void hideFABButton() {
        this.webView.hideFabButton();
    }

    @Override
    public void setKeepScreenOn(boolean isKeepScreenOn) {
        // The no-argument Handler is bound to the calling thread's Looper, so this must be called
        // on a thread that has one. The change is applied 2000 ms later, not at once.
        final Handler handler = new Handler();
        Runnable delayed = () -> webView.setKeepScreenOn(isKeepScreenOn);
        handler.postDelayed(delayed, 2000);
    }

    @Override
    public void showAppInfo() {
        // Opens the system's details screen for this app's own package, where the user can change
        // permissions. Only a SlitteActivity host does this.
        if (this.webView.getActivity() instanceof SlitteActivity) {
            Intent settingsIntent = new Intent();
            settingsIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            settingsIntent.setData(Uri.fromParts("package", this.webView.getActivity().getPackageName(), null));
            this.webView.getActivity().startActivity(settingsIntent);
        }
    }

    @Override
    public void geoLocationRequest(boolean showAppInfo, boolean requestPermission, Callback<Boolean> callback) {
        // For any other host, the method returns without calling the callback at all.
        if (!(this.webView.getActivity() instanceof SlitteActivity))
            return;

        int fineLocationPermission = ContextCompat.checkSelfPermission(this.webView.getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION);
        int coarseLocationPermission = ContextCompat.checkSelfPermission(this.webView.getActivity(), android.Manifest.permission.ACCESS_COARSE_LOCATION);
        // Location counts as granted only when both fine and coarse permissions are held. Having
        // one of them is treated as not granted.
        boolean permissionLocation = (fineLocationPermission == PackageManager.PERMISSION_GRANTED && coarseLocationPermission == PackageManager.PERMISSION_GRANTED);

        // Without requestPermission and without both permissions, the result is false at once and
        // no dialog appears. With both permissions, the result is true whatever the flags say.
        if (requestPermission || permissionLocation) {
            if (permissionLocation) {
                callback.callback(true);
                return;
            }
            PermissionManager.checkPermission(this.webView.getActivity(), PermissionManager.PERMISSIONS.LOCATION, permissionGranted -> {
                if (permissionGranted) {
                    callback.callback(true);
                    return;
                }
                // After a denial, the settings screen is considered only when the user chose never
                // to be asked again. A plain denial just reports false.
                if (!PermissionManager.isGeoNeverShowAgain()) {
                    callback.callback(false);
                    return;
                }

                // Example: requestPermission true, the user denies with never-ask-again,
                // showAppInfo true. App settings open, then false is reported.
                if (showAppInfo) {
                    showAppInfo();
                }
                callback.callback(false);
            });
        } else {
            callback.callback(false);
        }
    }

    @Override
    public void storageRequest(boolean showAppInfo, Callback<Integer> callback) {
        if (!(this.webView.getActivity() instanceof SlitteActivity))
            return;

        // Reports 1 when granted. After a denial, it reports 3 when the system would show no
        // rationale for either read or write storage, and 2 otherwise.
        PermissionManager.checkPermission(this.webView.getActivity(), PermissionManager.PERMISSIONS.STORAGE, new IValueCallback<Boolean>() {
            @Override
            public void callback(Boolean permissionGranted) {
                if (permissionGranted) {
                    // permission already granted
                    callback.callback(1);
                    return;
                }

                // determine if never-show-again option was checked
                boolean requireRead = ActivityCompat.shouldShowRequestPermissionRationale(webView.getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE);
                boolean requireWrite = ActivityCompat.shouldShowRequestPermissionRationale(webView.getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
                if (!requireRead && !requireWrite) {
                    callback.callback(3);
                } else {
                    callback.callback(2);
                }

                // App settings open after the result has been reported, whether the code was 2 or
                // 3.
                if(showAppInfo) {
                    showAppInfo();
                }
            }
        });
    }

    @Override
    public void registerSetAdminSwitch(Callback<Integer> callback) {
        // A null callback unregisters. Otherwise the method reference re-types the callback as the
        // web view's IValueCallback<Integer>.
        if (callback == null) {
            webView.removeCallback(ChaynsWebViewCallback.ADMIN_SWITCH);
        } else {
            webView.setCallback(ChaynsWebViewCallback.ADMIN_SWITCH, (IValueCallback<Integer>) callback::callback);
        }
    }

    @Override
    public void requestPermission(RequestPermissionCall.PERMISSIONS permission, Callback<Boolean> callback) {
        if (!(this.webView.getActivity() instanceof SlitteActivity))
            return;

        // Passes the call layer's permission enum straight to PermissionManager.
        // Non-SlitteActivity hosts never get an answer.
        PermissionManager.checkPermissionRequest(this.webView.getActivity(), permission, granted -> callback.callback(granted));
    }

    @Override
    public void isPermissionGranted(IsPermissionGrantedCall.PERMISSIONS permission, Callback<IsPermissionGrantedCall.IsPermissionGrantedCallResponse> callback) {
        // If any input is missing, the method returns without an answer rather than failing.
        if (permission == null || callback == null || this.webView == null || this.webView.getActivity() == null) {
            return;
        }

        PermissionManager.isPermissionAlreadyGranted(this.webView.getActivity(), permission.getValue(), isPermissionGranted -> {
            callback.callback(isPermissionGranted);
        });
    }

    @Override
    public void startInternalActivity(int internalActivity) {
        if (!(this.webView.getActivity() instanceof SlitteActivity))
            return;

        // The int is used as the ordinal of SlitteActivity.ACTIVITIES, so values outside 0 to the
        // constant count minus one throw ArrayIndexOutOfBoundsException.
        SlitteActivity.ACTIVITIES activity = SlitteActivity.ACTIVITIES.values()[internalActivity];
        // The activity is started on the static SlitteActivity instance, not on the web view's
        // host object, even though the check above is on the host.
        SlitteActivity.getInstance().startInternalActivity(activity);
    }

    @Override
    public void startScreenBlinker(boolean start, ArrayList<Integer> colors, int count, String color, Callback<Object> callback) {
        try {
            // Screen blinking is limited to the chayns app build, and each missing piece is logged
            // and skipped. Any exception is caught and logged, and the callback is then not called
            // by this method.
            if (!SlitteApp.Companion.isChaynsApp())
                return;

            if(!(this.webView.getActivity() instanceof SlitteActivity)) {
                Log.w(TAG, "startScreenBlinker, webview activity is not slitteActivity");
                return;
            }

            SlitteActivity slitteActivity = (SlitteActivity) this.webView.getActivity();
            if (slitteActivity == null) {
                Log.w(TAG, "startScreenBlinker, slitteActivity is null");
                return;
            }

            ScreenBlinkManager screenBlinkManager = slitteActivity.getScreenBlinkManager();
            if (screenBlinkManager == null) {
                Log.w(TAG, "startScreenBlinker, screenBlinkManager is null");
                return;
            }

            screenBlinkManager.startScreenBlinker(start, colors, count, color, callback);
        } catch(Exception ex) {
            Log.e(TAG, ex, "startScreenBlinker error");
        }
    }

    @Override
    public void getRadioInfo(Callback<GetRadioInfoCall.GetRadioInfoRetValue> callback) {
        // The callback is registered first, so radio info that AudioStreamService sends later
        // under RADIO_INFO_CHANGED reaches it.
        webView.setCallback(ChaynsWebViewCallback.RADIO_INFO_CHANGED, (IValueCallback<GetRadioInfoCall.GetRadioInfoRetValue>) callback::callback);
        String streamURL = Preferences.getPreference(SlitteApp.Companion.getAppContext(), "PREF_PLAYBACK_CONTROL_STREAMURL", null);

        //check if station is selected, otherwise the player don't need to start
        if (streamURL == null && SettingsManager.getINSTANCE(webView.getActivity()).getStreamURL() == null) {
            // With no stream URL either in preferences or in SettingsManager, an error result is
            // returned at once and the service is not started.
            callback.callback(new GetRadioInfoCall.GetRadioInfoRetValue(null, 1, "no radio source"));
            return;
        }

        Intent intent = new Intent(webView.getActivity(), AudioStreamService.class);
        intent.setAction("com.Renrivo.android.slitte.RADIO_INFO");
        // The extra carries the word "info" instead of a URL, which together with the RADIO_INFO
        // action marks this as an info request.
        intent.putExtra("INTENT_EXTRA_STREAM_URL", "info");

        webView.getActivity().startService(intent);
        // Records in the shared service manager that the audio stream service has been started.
        SingletonServiceManager.INSTANCE.setAudioStreamService(true);
    }

    @Override
    public void setDisplayBrightness(Integer brightness) {
        //no-op
    }

    @Override
    public void showTutorial(Long delay, Boolean bounceQrScanner) {
        // Each argument is optional, and the method does nothing when both are null. Otherwise
        // only the non-null ones are applied.
        if (delay == null && bounceQrScanner == null)
            return;

        if (!SlitteApp.Companion.isChaynsApp())
            return;

        Activity activity = webView.getActivity();
        if (!(activity instanceof SlitteActivity))
            return;

        SlitteActivity slitteActivity = (SlitteActivity) activity;

        if(bounceQrScanner != null) {
            slitteActivity.setShowNoSitesView(bounceQrScanner, true);
        }

        if(delay != null) {
            slitteActivity.setQrScannerBounceInterval(delay, true);
        }
    }

    @Override
    public void setSettingsRadio(int fadeDurationMs, int fadeType, int fadeRateMs, String streamUrl, float volume,
                                 int reconnectTimeMs, int timeoutMs) {
        //no-op
    }

    @Override
    public void orientationListener(int status, boolean continuous, Callback<OrientationListenerCall.OrientationInfo> callback) {
        // Only a SlitteActivity can watch the device orientation. For other hosts, the callback is
        // dropped.
        if(!(this.webView.getActivity() instanceof SlitteActivity))
            return;
        ((SlitteActivity)this.webView.getActivity()).orientationListener(status, continuous, callback);
    }

    @Override
    public void setBottomTapps(ArrayList<Tapp> tapps, int selectedTapp, SetBottomTappsCall.IconStyle iconStyle) {
        // The tapp list and selection go to SlitteActivity's bottom navigation, and other hosts
        // ignore them.
        if(!(this.webView.getActivity() instanceof SlitteActivity))
            return;
        ((SlitteActivity)this.webView.getActivity()).setBottomNavigationItems(tapps, selectedTapp, iconStyle);
    }

    @Override
    public void openSettingsActivity(Callback<Boolean> callback) {
        if (webView.getActivity() instanceof SlitteActivity) {
            // Opens the first ACTIVITIES constant. The callback gets true only on a SlitteActivity
            // host and is never called otherwise.
            SlitteActivity.ACTIVITIES activity = SlitteActivity.ACTIVITIES.values()[0];
            SlitteActivity.getInstance().startInternalActivity(activity);
            callback.callback(true);
        }
    }

    @Override
    public void showInteractionIndicator(int top, int speed, boolean fullscreen, String background, String visual, Callback<Void> callback){
        //noop
    }

    @Override
    public void hideInteractionIndicator(){
        //noop
    }

    @Override
    public void openCommunicationActivity(String viewId, String viewUrl, boolean replace, IntercomHeader headerObject, boolean shadowVisibleOnScroll, String onViewChangeFunctionName, String onBackFunctionName, Callback<String> callback, Object customData) {
        // If Gson cannot serialize customData, the exception is swallowed and the bundle simply
        // lacks CUSTOM_CONTENT.
        String customDataJsonString = null;

        try {
            customDataJsonString = new Gson().toJson(customData);
        } catch (Exception ignored) {}

        Bundle bundle = new Bundle();
        bundle.putString(IntercomThreadActivity.VIEW_ID,viewId);
        bundle.putString("VIEW_URL", viewUrl);
        bundle.putParcelable("INTERCOM_HEADER",headerObject);
        bundle.putBoolean("SHADOW_VISIBLE",shadowVisibleOnScroll);
        bundle.putString("ON_VIEW_CHANGE",onViewChangeFunctionName);
        bundle.putString("ON_BACK",onBackFunctionName);
        // The tapp icon comes from this web view's Tab when there is one, and is null otherwise.
        bundle.putString("TAPP_ICON",webView.getTab() != null ? webView.getTab().getIcon() : null);
        bundle.putBoolean("REPLACE_STACK",replace);

        // Registered before any activity is launched, so the communication view can report back
        // through CLOSE_COMMUNICATION_VIEW once it closes.
        webView.setCallback(ChaynsWebViewCallback.CLOSE_COMMUNICATION_VIEW, (IValueCallback<String>) viewChange -> callback.callback(viewChange));

        if (customDataJsonString != null) {
            bundle.putString("CUSTOM_CONTENT", customDataJsonString);
        }

        // From the main activity, a new communication activity is always started. If the host is
        // neither of the two checked types, the bundle is built and the callback registered, but
        // nothing opens.
        if (webView.getActivity() instanceof SlitteActivity && SlitteActivity.getInstance() != null) {
            SlitteActivity.getInstance().startIntercomActivity(bundle);
        } else if(webView.getActivity() instanceof IntercomThreadActivity) {
            // From inside a communication view, a new activity is needed when no instance exists
            // or the current one is not yet RESUMED.
            boolean showNewIntercomActivity = IntercomThreadActivity.Companion.getInstance() == null ||
                    !IntercomThreadActivity.Companion.getInstance().getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED);

            if(showNewIntercomActivity && SlitteActivity.getInstance() != null) {
                SlitteActivity.getInstance().startIntercomActivity(bundle);
            } else {
                // When the running instance is reused, the bundle also carries this view's Tab, if
                // its tag is one, and asks for the back stack to be popped.
                if (webView.getTag() instanceof Tab) {
                    Tab tab = (Tab) webView.getTag();
                    bundle.putParcelable("WV_TAG", tab);
                }
                bundle.putBoolean("POP_BACKSTACK", true);
                if(IntercomThreadActivity.Companion.getInstance() != null) {
                    // The bundle is pushed into the running view only while no LoginManager exists
                    // or its web token is still valid. In both branches, SlitteActivity keeps it
                    // as the last intercom bundle.
                    if (LoginManager.Companion.getInstance() == null || !LoginManager.Companion.getInstance().isWebTokenExpired()) {
                        IntercomThreadActivity.Companion.getInstance().setBundle(bundle, true);
                        if (SlitteActivity.getInstance() != null) {
                            SlitteActivity.getInstance().setLastIntercomBundle(bundle);
                        }
                    } else {
                        if (SlitteActivity.getInstance() != null) {
                            SlitteActivity.getInstance().setLastIntercomBundle(bundle);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void showToast(String title, String description, String linkText, String icon, ShowToast.ToastTypes type, boolean showDurationBar, boolean showCloseIcon, boolean permanent, boolean show, long timeOutSeconds, String nameOfActionListener, String nameOfDismissListener) {
        // A toast needs a host activity and at least a title or a description. Otherwise the
        // request is dropped.
        if(this.webView == null || this.webView.getActivity() == null)
            return;

        if(TextUtils.isEmpty(description) && TextUtils.isEmpty(title))
            return;

        // Each listener name becomes a JavaScript call "name()" run on the UI thread when the
        // toast's action or dismiss fires. A null name means no callback.
        ICallback actionCallback = nameOfActionListener != null ? () -> this.webView.getActivity().runOnUiThread(() -> this.webView.evaluateJavascript(nameOfActionListener + "()", null)) : null;
        ICallback dismissCallback = nameOfDismissListener != null ? () -> this.webView.getActivity().runOnUiThread(() -> this.webView.evaluateJavascript(nameOfDismissListener + "()", null)) : null;

        CustomToast.Companion.getCustomToast(this.webView.getActivity()).setCustomToast(title, description, linkText, icon, type, showDurationBar, false, showCloseIcon, permanent, show, timeOutSeconds, actionCallback, dismissCallback);
    }

    @Override
    public void playPromotion(String id, boolean prepare, boolean loop, boolean isVideo, Callback<PlayPromotionCall.PlayPromotionRetValue> callback) {
        // not implemented
    }

    @Override
    public void removeOldPromotion(Callback<Void> callback) {
        // not implemented
    }

    @Override
    public void setCurrentPromotionSettings(String backgroundColor, SetCurrentPromotionSettingsCall.PromotionAnimation animation, ArrayList<SetCurrentPromotionSettingsCall.PromotionItem> promotions, Boolean forceDownload, Callback<SetCurrentPromotionSettingsCall.PromotionRetValue> callback) {
        // not implemented
    }

    @Override
    public void enableOfflineSnackbar(boolean isEnabled) {
        // not implemented
    }
}
