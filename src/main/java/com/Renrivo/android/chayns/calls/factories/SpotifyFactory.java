/*
 * Declares the Spotify operations an implementation must provide: setup, library edits, playback
 * control, queue and offline settings, and logout. Every method returns void. Errors, player
 * state, a renewed token and library contents come back only through Callback arguments.
 */
package com.Renrivo.android.chayns.calls.factories;

import com.Renrivo.android.chayns.calls.action.general.SpotifyForceRenewToken;
import com.Renrivo.android.chayns.calls.action.general.SpotifySetCallbacksCall;
import com.Renrivo.android.chayns.calls.data.Callback;

import java.util.ArrayList;

public interface SpotifyFactory {
    void setSpotifyErrorCallback(Callback<SpotifySetCallbacksCall.ErrorInfo> callback);

    void setSpotifyStateCallback(Callback<SpotifySetCallbacksCall.StateInfo> stateInfo);

    void forceRenewSpotifyToken(Callback<SpotifyForceRenewToken.TokenInfo> tokenInfo);

    void getSpotifyStatus();

    void initSpotify(String clientId, String redirectUri, boolean showAuthView);

    void addItemsToLibrary(ArrayList<String> spotifyIds);

    void removeItemsFromLibrary(ArrayList<String> spotifyIds);

    void getLibrary(Callback<ArrayList<String>> arrayListCallback);

    void playSpotify(String uri);

    void getSpotifyPlaybackFocus();

    void resumeSpotify();

    void setSpotifyFadeDuration(long duration);

    void pauseSpotify();

    /**
     * clearQueue is a boxed Boolean, so null is a possible argument besides true and false.
     */
    void modifySpotifyQueue(String uri, Boolean clearQueue);

    void configureOfflineLists(String itemsToOfflineList, String itemsToOnlineList);

    void performLogout();
}
