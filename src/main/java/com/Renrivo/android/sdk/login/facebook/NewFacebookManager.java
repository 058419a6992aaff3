package com.Renrivo.android.sdk.login.facebook;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.Renrivo.android.slitte.utils.callbacks.ICallback;
import com.Renrivo.android.slitte.utils.callbacks.IValueCallback;
import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;

/**
 * The app's access to the Facebook SDK: the access token, permissions, check-in and friends.
 */
public class NewFacebookManager {
    private static NewFacebookManager INSTANCE;

    private AccessTokenTracker m_tokenTracker;

    public static synchronized NewFacebookManager getINSTANCE() {
        if (INSTANCE == null)
            INSTANCE = new NewFacebookManager();
        return INSTANCE;
    }

    public void initAccessToken(Context context, int appIdResId) {
        // The app ID is set first so the token refresh runs for this app.
        FacebookSdk.setApplicationId(context.getString(appIdResId));
        AccessToken.refreshCurrentAccessTokenAsync();
    }

    /**
     * @param callback called when the access token changed
     */
    public void startTracking(final ICallback callback) {
        // Stops any previous tracker so only one callback fires per token change.
        stopTracking();
        m_tokenTracker = new AccessTokenTracker() {
            @Override
            protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken) {
                // The callback gets no tokens; read AccessToken.getCurrentAccessToken for the new
                // state.
                callback.callback();
            }
        };
        m_tokenTracker.startTracking();
    }

    public void stopTracking() {
        // May be called when no tracker is running.
        if (m_tokenTracker != null)
            m_tokenTracker.stopTracking();
        m_tokenTracker = null;
    }

    public void logout() {
        LoginManager.getInstance().logOut();
    }

    /**
     * @param callback the access token, or null when the login was cancelled or failed
     */
    public void requestPermissions(Activity activity, CallbackManager callbackManager, ArrayList<String> permissions, final IValueCallback<String> callback) {
        // The result arrives through callbackManager, so the activity has to pass its activity
        // results on to it.
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                callback.callback(loginResult.getAccessToken().getToken());
            }

            @Override
            public void onCancel() {
                // Cancel and error both give null, so the caller can't tell them apart.
                callback.callback(null);
            }

            @Override
            public void onError(FacebookException error) {
                callback.callback(null);
            }
        });
        LoginManager.getInstance().logInWithReadPermissions(activity, permissions);
    }

    /**
     * Checks in at the Facebook page of the site (a post with the place).
     */
    public void checkIn(Activity activity, CallbackManager callbackManager, String facebookPageId, final ICallback callback) {
        AccessToken token = AccessToken.getCurrentAccessToken();
        // Without a token or page ID nothing is posted and the callback is never called.
        if (token == null || facebookPageId == null)
            return;
        Bundle params = new Bundle();
        params.putString("place", facebookPageId);
        new GraphRequest(token, "/me/feed", params, com.facebook.HttpMethod.POST, response -> {
            // The callback runs only on success; a failed request gives no answer.
            if (response.getError() == null)
                callback.callback();
        }).executeAsync();
    }

    public void requestFriends(Activity activity, CallbackManager callbackManager, boolean withMe, final IValueCallback<JSONArray> callback) {
        final AccessToken token = AccessToken.getCurrentAccessToken();
        // The callback is always called; without a token it gets an empty array.
        if (token == null) {
            callback.callback(new JSONArray());
            return;
        }
        GraphRequest.newMyFriendsRequest(token, (friends, response) -> {
            JSONArray result = friends != null ? friends : new JSONArray();
            if (withMe) {
                try {
                    // Adds the user as an entry holding only "id".
                    result.put(new JSONObject().put("id", token.getUserId()));
                } catch (Exception ignored) {
                }
            }
            callback.callback(result);
        }).executeAsync();
    }

    public String getProfilePicture() {
        String id = getId();
        // null without a token; otherwise built from the user ID.
        return id == null ? null : "https://graph.facebook.com/" + id + "/picture?type=large";
    }

    public String getAccessToken() {
        AccessToken token = AccessToken.getCurrentAccessToken();
        return token == null ? null : token.getToken();
    }

    public String getId() {
        AccessToken token = AccessToken.getCurrentAccessToken();
        return token == null ? null : token.getUserId();
    }
}
