/*
 * Implements the tapp side of the chayns calls against one IChaynsWebView: each method forwards to
 * the web view, registers a callback under a ChaynsWebViewCallback key, or changes app-wide state
 * in SlitteApp, Preferences and the activity stack. Visibility events are parsed from a status
 * string into a TappEvent and reported only on change, using the one field kept between calls.
 * Changes to the view's look are posted through the view, while a firing watchdog reloads on the
 * activity's UI thread. Kiosk settings are saved before the kiosk activity is started or finished.
 */
package com.Renrivo.android.slitte.web.call;

import android.content.Intent;

import com.Renrivo.android.chayns.calls.action.general.AddErrorListenerCall;
import com.Renrivo.android.chayns.calls.action.general.OnTappVisibilityChanged;
import com.Renrivo.android.chayns.calls.action.general.SetActionCallbackCall;
import com.Renrivo.android.chayns.calls.action.general.WatchdogCall;
import com.Renrivo.android.chayns.calls.data.Callback;
import com.Renrivo.android.chayns.calls.factories.TappFactory;
import com.Renrivo.android.slitte.KioskTappActivity;
import com.Renrivo.android.slitte.SlitteActivity;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.data.model.AppModeSettings;
import com.Renrivo.android.slitte.data.model.Tab;
import com.Renrivo.android.slitte.manager.TabManager;
import com.Renrivo.android.slitte.utils.Preferences;
import com.Renrivo.android.slitte.utils.callbacks.IValueCallback;
import com.Renrivo.android.slitte.web.ChaynsWebViewCallback;
import com.Renrivo.android.slitte.web.IChaynsWebView;
import com.Renrivo.android.slitte.web.WebDialog;
import com.google.gson.Gson;

import java.util.Map;

/**
 * Verbindet die Tapp-Calls mit dem Webview.
 */
public class ChaynsTappFactory implements TappFactory {
    /**
     * Last visibility event handed to the callback; it starts as null, so the first parsed event
     * is always reported, and it is not reset when a new callback is registered.
     */
    private OnTappVisibilityChanged.TappEvent currentTappStatus = null;
    private IChaynsWebView webView;


    public ChaynsTappFactory (IChaynsWebView webView){
        this.webView = webView;
    }

    @Override
    public void registerTappVisibilityChange(final Callback<OnTappVisibilityChanged.TappEvent> callback) {
        webView.setCallback(ChaynsWebViewCallback.ON_TAPP_VISIBILITY_CHANGED, new IValueCallback<String>() {
            @Override
            public void callback(String tappStatus) {
                //Get current TappStatus
                if(tappStatus == null)
                    return;
                // Example: "onLoad onFocus" gives ON_REFRESH, "onFocus" alone gives ON_SHOW, and
                // any string without onFocus, even one with only onLoad, gives ON_HIDE. The
                // combined check must come first, or every refresh would be read as a show.
                OnTappVisibilityChanged.TappEvent curr = OnTappVisibilityChanged.TappEvent.ON_HIDE;
                if (tappStatus.contains("onLoad") && tappStatus.contains("onFocus")) {
                    curr = OnTappVisibilityChanged.TappEvent.ON_REFRESH;
                } else if (tappStatus.contains("onFocus")) {
                    curr = OnTappVisibilityChanged.TappEvent.ON_SHOW;
                }

                //Check if the status is different to the last status. If different update
                if (currentTappStatus != curr) {
                    callback.callback(curr);
                    // Stored only after the callback returns, so if the callback throws, the same
                    // event is sent again the next time.
                    currentTappStatus = curr;
                }
            }
        });
    }

    @Override
    public void sendTappMessage(Object result) {
        // a dialog's page talks to the tapp that opened it, as through the dialog's postMessage interface
        WebDialog webDialog = WebDialog.Companion.getInstanceOrNull();
        // With no dialog open the result is dropped without notice; Gson turns any object into the
        // JSON string that is posted.
        if (webDialog != null) {
            webDialog.postMessage(new Gson().toJson(result));
        }
    }

    @Override
    public int getWebViewBackgroundColor() {
        return webView.getBackgroundColor();
    }

    @Override
    public int getWebViewScrollMode() {
        return webView.getOverScrollMode();
    }

    @Override
    public void setWebViewBackgroundColor(final int color) {
        // The change is queued through the view's post rather than applied at once, so it takes
        // effect after this method returns; the getters above read the view directly.
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.setBackgroundColor(color);
            }
        });

    }

    @Override
    public void setWebViewOverScrollMode(final int mode) {
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.setOverScrollMode(mode);
            }
        });
    }

    @Override
    public void registerJSErroListener(String metaData, final Callback<AddErrorListenerCall.AddErrorListenerCallResponse> callback) {
        // The wrapper only passes each error response on to the caller's callback unchanged.
        webView.addErrorListener( metaData , new IValueCallback<AddErrorListenerCall.AddErrorListenerCallResponse>(){

            @Override
            public void callback(AddErrorListenerCall.AddErrorListenerCallResponse errResponse) {
                callback.callback(errResponse);
            }
        });
    }

    @Override
    public void setWatchDog(final WatchdogCall.WatchDogOptions options)
    {
        // KioskApp can use the WatchDog.
        if (webView.getActivity() instanceof KioskTappActivity) {
            // When the watchdog fires, the page reloads from the fallback URL, or from the tab's
            // own URL when none is set; an ongoing watchdog is armed again with the same options,
            // a one-shot one is not.
            webView.setCallback(ChaynsWebViewCallback.WATCHDOG, new IValueCallback<Void>() {
                @Override
                public void callback(Void value) {
                    webView.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            webView.loadUrl(options.getFallbackUrl() != null ? options.getFallbackUrl() : webView.getTab().getUrl());
                        }
                    });
                    if (options.isOngoing()) {
                        webView.setWatchDog(options);
                    }
                }
            });
            // The reload callback is registered before arming, so it is in place once the watchdog
            // starts; in any other activity the call has no effect.
            webView.setWatchDog(options);
        }
    }

    @Override
    public void setTappActionCallback(Callback<Map<String, Object>> callback) {
        webView.setTappActionCallback(callback);
    }

    @Override
    public void setActionCallback(Callback<Map<String,Object>> callback, SetActionCallbackCall.ActionTypes type) {
        webView.setActionCallback(callback, type);
    }

    @Override
    public void registerDesignSettingsChanged(Callback<Object> callback) {
        // Design changes reach the caller only in the chayns app and only when a callback was
        // given; otherwise they are dropped.
        webView.setCallback(ChaynsWebViewCallback.DESIGN_SETTING_CHANGE, data -> {
                if (SlitteApp.Companion.isChaynsApp()) {
                    if (callback != null) {
                        callback.callback(data);
                    }
                }
        });
    }

    @Override
    public void setLocationSettings(Boolean mode) {
        // The reverse of the design check: in the chayns app the location setting is ignored.
        if (SlitteApp.Companion.isChaynsApp()) {
            return;
        }
        // A null mode leaves the scanner as it is; otherwise the flag is stored app-wide first,
        // and showing the scanner also injects the chayns code API into the page.
        if (mode != null && webView.getActivity() instanceof SlitteActivity) {
            SlitteApp.Companion.setEnableSlidingQrScanner(mode);
            if (mode) {
                ((SlitteActivity) webView.getActivity()).showSlidingQRScanner();
                webView.injectChaynsCodeAPI();
            } else {
                ((SlitteActivity) webView.getActivity()).hideSlidingQRScanner();
            }
        }
    }

    @Override
    public void setKioskTapp(int tappId, boolean show, int automaticClose, int tappCount, String password) {
        // the page's kiosk settings are the app mode settings (as the app mode settings screen saves them)
        AppModeSettings settings = SlitteApp.Companion.getAppModeSettings();
        // All five values overwrite the current settings object, which is then written whole as
        // JSON, so the settings persist even when no activity change follows.
        settings.setTappId(tappId);
        settings.setEnabled(show);
        settings.setAutomaticClose(automaticClose);
        settings.setTapCount(tappCount);
        settings.setPassword(password);
        Preferences.setPreference(SlitteApp.Companion.getAppContext(), "PREF_SETTINGS_APP_MODE", new Gson().toJson(settings));

        // Example: show true with tappId 5 starts KioskTappActivity for tab 5 if TabManager knows
        // it, while an unknown id saves the settings but opens nothing; show false closes the
        // current activity only when it is already a kiosk one.
        Tab tapp = TabManager.getINSTANCE().getTapp(tappId);
        if (show && tapp != null && webView.getActivity() != null) {
            Intent intent = new Intent(webView.getActivity(), KioskTappActivity.class);
            intent.putExtra("INTENT_EXTRA_TAPP", tapp);
            webView.getActivity().startActivity(intent);
        } else if (!show && webView.getActivity() instanceof KioskTappActivity) {
            webView.getActivity().finish();
        }
    }
}
