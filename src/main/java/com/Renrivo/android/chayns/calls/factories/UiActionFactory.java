package com.Renrivo.android.chayns.calls.factories;

import com.Renrivo.android.chayns.calls.action.general.CloseInternalURLCall;
import com.Renrivo.android.chayns.calls.action.general.ScreencastCall;
import com.Renrivo.android.chayns.calls.action.general.ScreenshotCall;
import com.Renrivo.android.chayns.calls.action.general.ShowInternalURL;
import com.Renrivo.android.chayns.calls.action.general.ShowPictureCall;
import com.Renrivo.android.chayns.calls.data.Callback;
import com.Renrivo.android.chayns.calls.data.Tapp;

import java.util.ArrayList;

@SuppressWarnings("unused")
public interface UiActionFactory {
    void createTappShortcut(String id, String hint);

    void screenshot(boolean copyImageToClipboard, Callback<ScreenshotCall.Result> resultCallback);

    void screencast(Callback<ScreencastCall.Result> resultCallback, boolean video, boolean audio, boolean transparentBG, String maybeEvent, String location);

    void selectTapp(com.Renrivo.android.chayns.api.models.Tapp tapp, String hash);

    void selectTappByName(String id, String hash);

    void refreshView(int siteid, boolean delay);

    /**
     * @param url          url
     * @param title        title
     * @param contentAlign contentAlign
     * @param menuAlign    menuAlign
     * @param headColor    headColor
     * @param isModal      isModal
     * @param showHeadline showHeadline
     * @param headline     headline
     * @param userAgent    userAgent
     */
    void openExternalUrl(String url, String title, int contentAlign, String menuAlign, String headColor, boolean isModal, boolean showHeadline, String headline, String userAgent);

    /**
     *
     * @param url          url
     * @param modal        modal
     * @param longtimePressedHeadline longtimePressedHeadline
     */
    void openExternalUrl(String url, boolean modal, boolean longtimePressedHeadline);

    void showImageViewer(int startId, ArrayList<String> imageIds, ArrayList<ShowPictureCall.PictureItem> pictures);

    void showVideo(String url);

    void createShortcut(String link, Integer screentype, String sitename, String title, String data);

    void openInternalURL(String url, String title, boolean v, ShowInternalURL.TYPE type, ShowInternalURL.ANIMATION animation, Callback<String> callback, boolean isModal, boolean isOnline, boolean showBackButton);

    void selectBottomTapp(int newPos, int fragmentID, boolean animate);

    void selectAlbumByName(String album);

    void selectAlbumById(long album);

    void selectTappById(int id, String url);

    void createOrUpdateSubTapp(Tapp tapp);

    void removeSubTapp(int id);

    void selectTappByPositition(int pos, String url);

    void showMyChaynsNotificationsDialog(String headline, String footline);

    void enableAdminSwitch(boolean enable);

    void changeBottomMenuItemIcon(int pos, String icon);

    void openPhoneSettings();

    void closeCurrentView();

    void closeCurrentView(CloseInternalURLCall.CloseInternalURLCallData data, boolean callCallback);

    void selectSmartClient(String showName, String address, String _iTTID, String resultHandler);

    void selectTappByShowName(String pageid, String showName);

    void vibrate(long[] value);
}
