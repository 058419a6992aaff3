package com.Renrivo.android.chayns.calls.factories;

import com.Renrivo.android.chayns.calls.action.general.CloseInternalURLCall;
import com.Renrivo.android.chayns.calls.action.general.ScreencastCall;
import com.Renrivo.android.chayns.calls.action.general.ScreenshotCall;
import com.Renrivo.android.chayns.calls.action.general.ShowInternalURL;
import com.Renrivo.android.chayns.calls.action.general.ShowPictureCall;
import com.Renrivo.android.chayns.calls.data.Callback;
import com.Renrivo.android.chayns.calls.data.Tapp;

import java.util.ArrayList;

/**
 * Two Tapp types meet here. The import is calls.data.Tapp, so selectTapp has to spell out
 * api.models.Tapp in full.
 */
@SuppressWarnings("unused")
public interface UiActionFactory {
    void createTappShortcut(String name, String siteId);

    void screenshot(boolean saveInGallery, Callback<ScreenshotCall.Result> resultCallback);

    void screencast(Callback<ScreencastCall.Result> resultCallback, boolean start, boolean saveInGallery, boolean microphoneEnabled, String uploadUrl, String formParameterName);

    void selectTapp(com.Renrivo.android.chayns.api.models.Tapp tapp, String params);

    void selectTappByName(String internalName, String params);

    void refreshView(int mode, boolean clearCache);

    /**
     * @param siteId       the id of the chayns site to open
     * @param color        the color of the opened site
     * @param colorMode    the color mode of the opened site
     * @param tappIdUrl    the tapp path to open on the site
     * @param title        the title shown for the opened site
     * @param noPushCheck  whether the push notification check is skipped
     * @param login        whether the user has to be logged in (default true)
     * @param param        additional URL parameters
     * @param customDomain the custom domain of the site
     */
    void openExternalUrl(String siteId, String color, int colorMode, String tappIdUrl, String title, boolean noPushCheck, boolean login, String param, String customDomain);

    /**
     *
     * @param url          url
     * @param modal        modal
     * @param longtimePressedHeadline longtimePressedHeadline
     */
    void openExternalUrl(String url, boolean modal, boolean longtimePressedHeadline);

    void showImageViewer(int startId, ArrayList<String> urls, ArrayList<ShowPictureCall.PictureItem> pictures);

    void showVideo(String url);

    /**
     * tappId is a boxed Integer and may be null.
     */
    void createShortcut(String siteId, Integer tappId, String iconUrl, String name, String iconBase64);

    void openInternalURL(String url, String title, boolean exclusive, ShowInternalURL.TYPE type, ShowInternalURL.ANIMATION animation, Callback<String> callback, boolean configInsets, boolean chaynsInternal, boolean sendAuthorization);

    void selectBottomTapp(int id, int position, boolean screenOnly);

    void selectAlbumByName(String album);

    void selectAlbumById(long album);

    void selectTappById(int id, String params);

    /**
     * This Tapp is the imported calls.data.Tapp, unlike the one selectTapp takes.
     */
    void createOrUpdateSubTapp(Tapp tapp);

    void removeSubTapp(int id);

    void selectTappByPositition(int pos, String params);

    void showMyChaynsNotificationsDialog(String headline, String footline);

    void enableAdminSwitch(boolean enable);

    void changeBottomMenuItemIcon(int tappId, String icon);

    void openPhoneSettings();

    void closeCurrentView();

    /**
     * This overloads the no-argument closeCurrentView. Every implementation must provide both.
     */
    void closeCurrentView(CloseInternalURLCall.CloseInternalURLCallData data, boolean animate);

    void selectSmartClient(String targetClient, String subject, String to, String message);

    void selectTappByShowName(String showName, String params);

    /**
     * The pattern is a raw long array passed as given, and this interface checks neither its
     * length nor its values.
     */
    void vibrate(long[] pattern);
}
