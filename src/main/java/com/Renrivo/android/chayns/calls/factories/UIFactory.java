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

    int getSavedScreenOrientation();

    void setKeepScreenOn(boolean keepOn);

    void enableOfflineSnackbar(boolean show);

    void registerBackButtonClick(Callback<Void> voidCallback);

    void unregisterBackButtonClick();

    void geoLocationRequest(boolean showAlert, boolean openSettings, Callback<Boolean> voidCallback);

    void onBackButtonPressed();

    void setSettingsRadio(int stream, int msec, int utf, String url, float gain, int fadeInLength, int fadeOutLength);

    void setDisplayBrightness(Integer brightness);

    int getScreenOrientation();

    void setScreenOrientation(int screenOrientation);

    void orientationListener(int orientation, boolean callOnce, Callback<OrientationListenerCall.OrientationInfo> listener);

    void disableSwipeBackGesture(Callback<Void> onSwipeAction, boolean enable);

    void startInternalActivity(int requestCode);

    void showToast(String headline, String description, String buttonText, String url, ShowToast.ToastTypes type, boolean showCloseButton, boolean stayLong, boolean sticky, boolean vibrate, long vibrateLength, String id, String reactId);

    void showInteractionIndicator(int top, int speed, boolean fullscreen, String background, String visual, Callback<Void> enabled);

    void hideInteractionIndicator();

    void showWaitCursor(boolean show, Long bgColor, String id);

    void showAppInfo();

    void openSettingsActivity(Callback<Boolean> booleanCallback);

    void getRadioInfo(Callback<GetRadioInfoCall.GetRadioInfoRetValue> radioInfoRetValueCallback);

    void requestPermission(RequestPermissionCall.PERMISSIONS storage, Callback<Boolean> permissionCallBack);

    void isPermissionGranted(IsPermissionGrantedCall.PERMISSIONS storage, Callback<IsPermissionGrantedCall.IsPermissionGrantedCallResponse> permissionCallResponseCallback);

    @SuppressWarnings("SameParameterValue")
    void openCommunicationActivity(final String userID, String name, boolean showTile, IntercomHeader header, boolean showInputBar, String entryText, String bgImage, Callback<String> resultHandler, Object objectHandler);

    void forceRerenderWebview();

    void showTutorial(Long tutorialNumber, Boolean showForSureNow);

    void registerRefreshRequest(Callback<Void> handler);

    void showCaptionButton(String text, Callback<Void> call);

    void hideCaptionButton();

    void toggleTitleImage(boolean show);

    void playPromotion(String promotionID, boolean autoPlay, boolean repeat, boolean navigation, Callback<PlayPromotionCall.PlayPromotionRetValue> retValueCallback);

    void setCurrentPromotionSettings(String promotionID, SetCurrentPromotionSettingsCall.PromotionAnimation animation, ArrayList<SetCurrentPromotionSettingsCall.PromotionItem> items, Boolean startIndex, Callback<SetCurrentPromotionSettingsCall.PromotionRetValue> retValueCallback);

    void removeOldPromotion(Callback<Void> callback);

    void storageRequest(boolean callOnce, Callback<Integer> storageHandler);

    void registerSetAdminSwitch(Callback<Integer> adminSwitchHandler);

    void showFABButton(String style, int id, String image, String bgColor, String backColor, UpdateFloatingActionButtonCall.Progress svg, UpdateFloatingActionButtonCall.FAB_POSITION fabPosition, int margin, Callback<Void> clickHandler, String action);

    void hideFABButton();

    void setBottomTapps(ArrayList<Tapp> tapps, int heightLandscape, SetBottomTappsCall.IconStyle iconStyle);

    void startScreenBlinker(boolean callOnce, ArrayList<Integer> colors, int startDelay, String interval, Callback<Object> callback);
}
