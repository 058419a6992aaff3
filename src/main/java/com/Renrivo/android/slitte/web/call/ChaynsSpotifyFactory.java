package com.Renrivo.android.slitte.web.call;

import android.text.TextUtils;

import com.Renrivo.android.chayns.calls.action.general.SpotifyForceRenewToken;
import com.Renrivo.android.chayns.calls.action.general.SpotifySetCallbacksCall;
import com.Renrivo.android.chayns.calls.data.Callback;
import com.Renrivo.android.chayns.calls.factories.SpotifyFactory;
import com.Renrivo.android.slitte.web.IChaynsWebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import standin.spotify.SpotifyApp;

/**
 * Remote-controls the Spotify app for the page and tells the page about the player's state
 */
public class ChaynsSpotifyFactory implements SpotifyFactory {

	/**
	 * Sent with every error, including a failed connect, not only the not-connected case.
	 */
	private static final int ERROR_NOT_CONNECTED = 1;

	private final IChaynsWebView webView;
	/**
	 * Each setter replaces its callback; until one is set, states or errors are dropped.
	 */
	private Callback<SpotifySetCallbacksCall.StateInfo> m_stateCallback;
	private Callback<SpotifySetCallbacksCall.ErrorInfo> m_errorCallback;

	public ChaynsSpotifyFactory(IChaynsWebView webView) {
		this.webView = webView;
	}

	@Override
	public void setSpotifyErrorCallback(Callback<SpotifySetCallbacksCall.ErrorInfo> callback) {
		m_errorCallback = callback;
	}

	@Override
	public void setSpotifyStateCallback(Callback<SpotifySetCallbacksCall.StateInfo> stateInfo) {
		m_stateCallback = stateInfo;
	}

	@Override
	public void forceRenewSpotifyToken(Callback<SpotifyForceRenewToken.TokenInfo> tokenInfo) {
		String token = SpotifyApp.getInstance().renewToken();
		// A failed renewal gives the callback null instead of a TokenInfo.
		tokenInfo.callback(token != null ? new SpotifyForceRenewToken.TokenInfo(token, 3600) : null);
	}

	@Override
	public void getSpotifyStatus() {
		sendState();
	}

	@Override
	public void initSpotify(String clientId, String redirectUri, boolean showAuthView) {
		// A null from connect counts as failure; the page is then told by an error, not by a
		// state.
		if (SpotifyApp.getInstance().connect(clientId, redirectUri) == null) {
			sendError("Spotify could not be connected");
		} else {
			sendState();
		}
	}

	@Override
	public void addItemsToLibrary(ArrayList<String> spotifyIds) {
		if (checkConnected()) {
			SpotifyApp.getInstance().addToLibrary(spotifyIds);
		}
	}

	@Override
	public void removeItemsFromLibrary(ArrayList<String> spotifyIds) {
		if (checkConnected()) {
			SpotifyApp.getInstance().removeFromLibrary(spotifyIds);
		}
	}

	@Override
	public void getLibrary(Callback<ArrayList<String>> arrayListCallback) {
		// When not connected, the error callback fires and this callback still gets null.
		arrayListCallback.callback(checkConnected() ? new ArrayList<>(SpotifyApp.getInstance().getLibrary()) : null);
	}

	@Override
	public void playSpotify(String uri) {
		if (checkConnected()) {
			SpotifyApp.getInstance().play(uri);
			sendState();
		}
	}

	@Override
	public void getSpotifyPlaybackFocus() {
		// Taking playback focus is the same as resuming here.
		if (checkConnected()) {
			SpotifyApp.getInstance().resume();
			sendState();
		}
	}

	@Override
	public void resumeSpotify() {
		if (checkConnected()) {
			SpotifyApp.getInstance().resume();
			sendState();
		}
	}

	@Override
	public void setSpotifyFadeDuration(long duration) {
		// Applied even when not connected, unlike the other player calls.
		SpotifyApp.getInstance().setFadeDuration(duration);
	}

	@Override
	public void pauseSpotify() {
		if (checkConnected()) {
			SpotifyApp.getInstance().pause();
			sendState();
		}
	}

	@Override
	public void modifySpotifyQueue(String uri, Boolean clearQueue) {
		// A null uri is ignored quietly; a null clearQueue keeps the queue.
		if (checkConnected() && uri != null) {
			SpotifyApp.getInstance().queue(uri, clearQueue != null && clearQueue);
		}
	}

	@Override
	public void configureOfflineLists(String itemsToOfflineList, String itemsToOnlineList) {
		if (checkConnected()) {
			SpotifyApp.getInstance().setOffline(split(itemsToOfflineList), split(itemsToOnlineList));
		}
	}

	@Override
	public void performLogout() {
		SpotifyApp.getInstance().disconnect();
		// State is sent after disconnecting so the page learns the new player state.
		sendState();
	}

	/**
	 * Reports the error itself, so callers only need to return when this is false.
	 */
	private boolean checkConnected() {
		if (!SpotifyApp.getInstance().isConnected()) {
			sendError("Spotify is not initialized");
			return false;
		}
		return true;
	}

	private void sendState() {
		if (m_stateCallback != null) {
			m_stateCallback.callback(new SpotifySetCallbacksCall.StateInfo(SpotifyApp.getInstance().isPlaying(), SpotifyApp.getInstance().getCurrentUri()));
		}
	}

	private void sendError(String message) {
		if (m_errorCallback != null) {
			m_errorCallback.callback(new SpotifySetCallbacksCall.ErrorInfo(ERROR_NOT_CONNECTED, message));
		}
	}

	private static List<String> split(String csv) {
		// Null or empty gives an empty list; "a,b" gives [a, b]; spaces are not trimmed.
		return TextUtils.isEmpty(csv) ? Collections.<String>emptyList() : Arrays.asList(csv.split(","));
	}
}
