/*
 * Declares screen-level UI operations: pull-to-refresh, orientation, brightness, toasts, wait and
 * interaction indicators, permissions, promotions, caption and floating action buttons, bottom
 * tapps and a screen blinker. Most answers, such as a permission result or a back button press,
 * come back later through Callback arguments. Only isPTREnabled, getSavedScreenOrientation and
 * getScreenOrientation return a value directly. Several methods come in show/hide or
 * register/unregister pairs, such as showFABButton and hideFABButton.
 */
package com.Renrivo.android.chayns.calls.factories;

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

import java.util.ArrayList;

@SuppressWarnings("unused")
public interface UIFactory {
    void enablePTR(boolean enable);

    boolean isPTREnabled();

    void saveScreenOrientation(int orientation);

    /**
     * Two orientation values are exposed: the saved one here and the current one through
     * getScreenOrientation and setScreenOrientation. The interface itself does not link them.
     */
    int getSavedScreenOrientation();

    void setKeepScreenOn(boolean keepOn);

    void enableOfflineSnackbar(boolean show);

    /**
     * The Void callback carries no data, only the fact that the event happened.
     * unregisterBackButtonClick is the matching removal call.
     */
    void registerBackButtonClick(Callback<Void> voidCallback);

    void unregisterBackButtonClick();

    void geoLocationRequest(boolean showAppInfo, boolean requestPermission, Callback<Boolean> callback);

    void onBackButtonPressed();

    /**
     * Radio settings mix forms. The fade duration, fade rate, reconnect time and timeout are ints
     * named in milliseconds, volume is a float, and fadeType is a bare int.
     */
    void setSettingsRadio(int fadeDurationMs, int fadeType, int fadeRateMs, String streamUrl, float volume, int reconnectTimeMs, int timeoutMs);

    /**
     * brightness is a boxed Integer, so null is a possible argument.
     */
    void setDisplayBrightness(Integer brightness);

    int getScreenOrientation();

    void setScreenOrientation(int screenOrientation);

    void orientationListener(int interval, boolean ongoing, Callback<OrientationListenerCall.OrientationInfo> listener);

    void disableSwipeBackGesture(Callback<Void> onSwipeAction, boolean disable);

    void startInternalActivity(int activity);

    /**
     * callback and onCloseCallback are plain Strings rather than Callback objects, unlike most
     * handlers in this interface.
     */
    void showToast(String title, String description, String linkText, String icon, ShowToast.ToastTypes type, boolean showDurationBar, boolean showCloseIcon, boolean permanent, boolean show, long duration, String callback, String onCloseCallback);

    void showInteractionIndicator(int top, int speed, boolean fullscreen, String background, String visual, Callback<Void> callback);

    void hideInteractionIndicator();

    /**
     * timeoutMilliseconds is a boxed Long and may be null.
     */
    void showWaitCursor(boolean show, Long timeoutMilliseconds, String cursorText);

    void showAppInfo();

    void openSettingsActivity(Callback<Boolean> booleanCallback);

    void getRadioInfo(Callback<GetRadioInfoCall.GetRadioInfoRetValue> radioInfoRetValueCallback);

    void requestPermission(RequestPermissionCall.PERMISSIONS permission, Callback<Boolean> permissionCallBack);

    void isPermissionGranted(IsPermissionGrantedCall.PERMISSIONS permission, Callback<IsPermissionGrantedCall.IsPermissionGrantedCallResponse> permissionCallResponseCallback);

    /**
     * onViewChange and onBackClick are Strings, while the result comes back through the Callback
     * of String. customContent is an untyped Object.
     */
    @SuppressWarnings("SameParameterValue")
    void openCommunicationActivity(final String viewId, String url, boolean replace, IntercomHeader header, boolean shadowVisibleOnScroll, String onViewChange, String onBackClick, Callback<String> callback, Object customContent);

    void forceRerenderWebview();

    /**
     * Both arguments are boxed, so either may be null.
     */
    void showTutorial(Long tutorialNumber, Boolean showForSureNow);

    void registerRefreshRequest(Callback<Void> handler);

    void showCaptionButton(String text, Callback<Void> call);

    void hideCaptionButton();

    void toggleTitleImage(boolean show);

    void playPromotion(String id, boolean prepare, boolean loop, boolean isVideo, Callback<PlayPromotionCall.PlayPromotionRetValue> retValueCallback);

    /**
     * forceDownload is a boxed Boolean. The result comes back as a PromotionRetValue through the
     * callback.
     */
    void setCurrentPromotionSettings(String backgroundColor, SetCurrentPromotionSettingsCall.PromotionAnimation animation, ArrayList<SetCurrentPromotionSettingsCall.PromotionItem> promotions, Boolean forceDownload, Callback<SetCurrentPromotionSettingsCall.PromotionRetValue> retValueCallback);

    void removeOldPromotion(Callback<Void> callback);

    void storageRequest(boolean showAppInfo, Callback<Integer> storageHandler);

    void registerSetAdminSwitch(Callback<Integer> adminSwitchHandler);

    /**
     * tappId is a String here, and badge is the last argument, after the callback.
     */
    void showFABButton(String text, int size, String icon, String tappId, String color, UpdateFloatingActionButtonCall.Progress progressType, UpdateFloatingActionButtonCall.FAB_POSITION position, int progressLength, Callback<Void> callback, String badge);

    void hideFABButton();

    void setBottomTapps(ArrayList<Tapp> tapps, int heightLandscape, SetBottomTappsCall.IconStyle iconStyle);

    /**
     * colors is a list of Integer values while color is a single String, so the two colour
     * arguments use different forms.
     */
    void startScreenBlinker(boolean enabled, ArrayList<Integer> colors, int count, String color, Callback<Object> callback);
}
