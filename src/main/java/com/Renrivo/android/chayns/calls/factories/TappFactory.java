/*
 * Declares tapp-level operations: sending messages, registering listeners whose events arrive
 * through Callbacks, and setting web view, watchdog, location and kiosk options. Only the two int
 * getters at the end return a value; every other method is void.
 */
package com.Renrivo.android.chayns.calls.factories;

import com.Renrivo.android.chayns.calls.action.general.AddErrorListenerCall;
import com.Renrivo.android.chayns.calls.action.general.OnTappVisibilityChanged;
import com.Renrivo.android.chayns.calls.action.general.SetActionCallbackCall;
import com.Renrivo.android.chayns.calls.action.general.WatchdogCall;
import com.Renrivo.android.chayns.calls.data.Callback;

import java.util.Map;

public interface TappFactory {
    void sendTappMessage(Object data);

    void setWebViewOverScrollMode(int mode);

    void registerJSErroListener(String filter, Callback<AddErrorListenerCall.AddErrorListenerCallResponse> errorListenerCallResponseCallback);

    /**
     * Unlike setTappActionCallback, this variant also takes an ActionTypes value alongside the map
     * callback.
     */
    void setActionCallback(Callback<Map<String, Object>> mapCallback, SetActionCallbackCall.ActionTypes type);

    void setTappActionCallback(Callback<Map<String, Object>> callback);

    void registerTappVisibilityChange(Callback<OnTappVisibilityChanged.TappEvent> tappEventCallback);

    void setWatchDog(WatchdogCall.WatchDogOptions watchDogOptions);

    /**
     * qrScannerAvailable is a boxed Boolean, so null is a possible argument.
     */
    void setLocationSettings(Boolean qrScannerAvailable);

    /**
     * Kiosk settings travel as plain ints and a String. The interface places no range on tappId,
     * automaticClose or tappCount.
     */
    void setKioskTapp(int tappId, boolean show, int automaticClose, int tappCount, String password);

    void setWebViewBackgroundColor(int color);

    void registerDesignSettingsChanged(Callback<Object> objectCallback);

    int getWebViewScrollMode();

    int getWebViewBackgroundColor();
}
