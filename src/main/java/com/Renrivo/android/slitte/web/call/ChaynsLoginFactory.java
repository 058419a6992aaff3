/*
 * Answers login-related web-view calls by delegating to the LoginManager singleton and wiring
 * result callbacks into the web view. Flows that return a result first store a callback in a named
 * web-view slot (LOGIN, ACCESS_TOKEN_CHANGE, DAVID_SERVER_CHANGE) and then start the flow, so the
 * slot is set before the flow can answer. Several calls act only when the web view's activity is a
 * particular activity class. Both logout variants write a diagnostic log entry before calling
 * LoginManager.logout, and a successful auto-login adds a push entry for the current site.
 */
package com.Renrivo.android.slitte.web.call;

import android.text.TextUtils;

import com.Renrivo.android.chayns.api.models.LocationSettings;
import com.Renrivo.android.chayns.api.models.MyChaynsPushContents;
import com.Renrivo.android.chayns.calls.action.general.AuthProvidersLoginCall;
import com.Renrivo.android.chayns.calls.data.Callback;
import com.Renrivo.android.chayns.calls.factories.LoginFactory;
import com.Renrivo.android.sdk.login.LoginTypes;
import com.Renrivo.android.slitte.SlitteActivity;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.TobitLoginActivity;
import com.Renrivo.android.slitte.WebActivity;
import com.Renrivo.android.slitte.data.model.AccessToken;
import com.Renrivo.android.slitte.data.model.GlobalInformation;
import com.Renrivo.android.slitte.data.model.MyChaynsPushData;
import com.Renrivo.android.slitte.events.OnSelectTapEvent;
import com.Renrivo.android.slitte.manager.LoginManager;
import com.Renrivo.android.slitte.manager.MyChaynsPushManager;
import com.Renrivo.android.slitte.manager.SettingsManager;
import com.Renrivo.android.slitte.utils.callbacks.IValueCallback;
import com.Renrivo.android.slitte.utils.events.EventBus;
import com.Renrivo.android.slitte.web.ChaynsWebViewCallback;
import com.Renrivo.android.slitte.web.IChaynsWebView;
import com.renrivo.utilities.logger.Log;
import com.renrivo.utilities.logger.LogstashData;

import java.util.ArrayList;
import java.util.Arrays;

public class ChaynsLoginFactory implements LoginFactory {
    private static final String TAG = ChaynsLoginFactory.class.getName();

    private final IChaynsWebView webView;

    public ChaynsLoginFactory(final IChaynsWebView webView) {
        this.webView = webView;
    }
    @Override
    public void renewTobitAccessToken() {
        LoginManager.getInstance().renewWebToken(true);
    }

    @Override
    public void silentFacebookConnect() {
        // Silent connect only runs inside TobitLoginActivity and passes no result callback.
        if (webView.getActivity() != null && webView.getActivity() instanceof TobitLoginActivity) {
            LoginManager.getInstance().silentFacebookConnect(webView.getActivity(), webView.getFacebookCallbackManager(), webView.getFBPermissions(), null);
        }
    }

    @Override
    public boolean isLoggedIn() {
        return LoginManager.getInstance().isLoggedIn();
    }

    @Override
    public boolean isFBLoggedIn() {
        return LoginManager.getInstance().isFBLoggedIn();
    }

    @Override
    public void requestPermissions(final String extraParams, final ArrayList<String> permissions, final Callback<Boolean> callback) {
        // Extra params are set and the LOGIN callback is registered before the permission request
        // starts, so the result has somewhere to go; requestPermissions, facebookLogin and login
        // all use this one LOGIN slot.
        webView.setTobitLoginExtraParams(extraParams);
        webView.setCallback(ChaynsWebViewCallback.LOGIN, new IValueCallback<Boolean>() {
            @Override
            public void callback(Boolean value) {
                callback.callback(value);
            }
        });
        LoginManager.getInstance().requestPermissions(webView.getActivity(), webView.getFacebookCallbackManager(), permissions);
    }

    @Override
    public void facebookLogin(final String extraParams, final ArrayList<String> permissions, final Callback<Object> callback) {
        webView.setTobitLoginExtraParams(extraParams);
        webView.setCallback(ChaynsWebViewCallback.LOGIN, new IValueCallback<Object>() {
            @Override
            public void callback(Object value) {
                callback.callback(value);
            }
        });
        // Unlike requestPermissions, this starts a full login with the Facebook login type and the
        // given permissions.
        LoginManager.getInstance().login(webView.getActivity(), false, LoginTypes.Facebook, permissions);
    }

    @Override
    public void login(final String extraParams, final Callback<Object> callback) {
        // Here a null extraParams leaves the previously set params untouched, unlike the other
        // login entry points, which always set them.
        if (extraParams != null) {
            webView.setTobitLoginExtraParams(extraParams);
        }
        webView.setCallback(ChaynsWebViewCallback.LOGIN, new IValueCallback<Object>() {
            @Override
            public void callback(Object value) {
                callback.callback(value);
            }
        });

        // With force login enabled in settings the callback is still registered, but no login is
        // started from here.
        if(!SettingsManager.getINSTANCE(webView.getActivity()).isForceLogin())
        {
            LoginManager.getInstance().login(webView.getActivity(), false);
        }
    }

    @Override
    public void logout() {
        // Logging sits in its own try block, so a failure while collecting diagnostics cannot stop
        // the logout below it.
        try {
            LogstashData logstashData = new LogstashData();

            if(SlitteApp.Companion.isChaynsApp()) {
                if (SlitteActivity.getInstance() != null) {

                    if (SlitteActivity.getInstance().getCustomBottomNavigationView() != null) {
                        logstashData.add("currentTabIndex", SlitteActivity.getInstance().getCustomBottomNavigationView().getCurrentTabIndex());
                    }
                    logstashData.add("lastSavedSiteId", SlitteActivity.getInstance().getCurrentSiteId());
                    logstashData.add("isChaynsSiteViewCreated", SlitteActivity.getInstance().isChaynsSiteViewCreated());
                }
            }
            if (LoginManager.getInstance() != null && LoginManager.getInstance().getPersonID() != null) {
                logstashData.setPersonId(LoginManager.getInstance().getPersonID());
            } else {
                logstashData.add("PersonId", null);
            }
            Log.i(TAG, "logout", logstashData);
        } catch(Exception e) {
            e.printStackTrace();
            Log.e(TAG, "logout Log exception");
        }
        // logout and logoutUser differ in the boolean passed here and in the tag string.
        LoginManager.getInstance().logout(true, "Call 52");
    }

    @Override
    public void openTobitSession(String TID, String TKEY, String extraParams) {
        if(webView.getActivity() instanceof TobitLoginActivity)
        {
            LoginManager.getInstance().openTobitSession(webView.getActivity(), TID, TKEY, extraParams);
        }
    }

    @Override
    public void registerAccessTokenChange(final Callback<Object> callback) {
        webView.setCallback(ChaynsWebViewCallback.ACCESS_TOKEN_CHANGE, new IValueCallback<Object>() {
            @Override
            public void callback(Object value) {
                // Inside the app with a chayns web view the listener reports the tab's
                // GlobalInformation; otherwise it reports the current web token wrapped in
                // AccessToken, or null when no token exists.
                if(SlitteApp.Companion.isChaynsApp() && webView.isChaynsWeb()) {
                    callback.callback(new GlobalInformation(webView.getTab()));
                } else {
                    if (LoginManager.getInstance() != null && LoginManager.getInstance().getWebToken() != null) {
                        callback.callback(new AccessToken(LoginManager.getInstance().getWebToken()));
                    } else {
                        callback.callback(null);
                    }
                }
            }
        });
    }

    @Override
    public void unregisterAccessTokenChange() {
        // Once the slot is removed, later access-token changes reach no listener until
        // registerAccessTokenChange is called again.
        webView.removeCallback(ChaynsWebViewCallback.ACCESS_TOKEN_CHANGE);
    }

    @Override
    public void logoutUser() {
        try {
            LogstashData logstashData = new LogstashData();

            if(SlitteApp.Companion.isChaynsApp()) {

                if (SlitteActivity.getInstance() != null) {

                    if (SlitteActivity.getInstance().getCustomBottomNavigationView() != null) {
                        logstashData.add("currentTabIndex", SlitteActivity.getInstance().getCustomBottomNavigationView().getCurrentTabIndex());
                    }

                    // Compared with logout, this also records the navigation manager's tapp id and
                    // this web view's tapp id when they are available.
                    if (SlitteActivity.getInstance().getNavigationManager() != null) {
                        logstashData.add("lastSelectedTappId", SlitteActivity.getInstance().getNavigationManager().getCurrentTappId());
                    }

                    if (webView.getTab() != null) {
                        logstashData.add("tappId", webView.getTab().getTappID());
                    }

                    logstashData.add("lastSavedSiteId", SlitteActivity.getInstance().getCurrentSiteId());
                    logstashData.add("isChaynsSiteViewCreated", SlitteActivity.getInstance().isChaynsSiteViewCreated());
                }
            }

            if (LoginManager.getInstance() != null && LoginManager.getInstance().getPersonID() != null) {
                logstashData.setPersonId(LoginManager.getInstance().getPersonID());
            } else {
                logstashData.add("PersonId", null);
            }

            Log.i(TAG, "logoutUser", logstashData);
        } catch(Exception e) {
            e.printStackTrace();
            Log.e(TAG, e,"logoutUser Log exception");
        }

        LoginManager.getInstance().logout(false, "Call 56");
    }

    @Override
    public void openOPMTapp(ArrayList<String> exposedOptions) {
        // Opens the tapp by posting a tap selection event of type TAPPID on the event bus rather
        // than navigating directly.
        EventBus.getInstance().post(new OnSelectTapEvent(-2, null, OnSelectTapEvent.TapEventType.TAPPID, false));
    }

    @Override
    public void authProviderLogin(final AuthProvidersLoginCall.AuthProvider authProvider, final Callback<Object> callback, final String[] optionalPermissions, final boolean forceLogin) {
        // Only runs for the three activity types checked here; from any other activity, or with no
        // activity, the call does nothing and the callback is not invoked.
        if(webView.getActivity() != null && (webView.getActivity() instanceof TobitLoginActivity || webView.getActivity() instanceof SlitteActivity || webView.getActivity() instanceof WebActivity)) {

            // The list starts from the web view's Facebook permissions, or from an empty list if
            // there are none.
            ArrayList<String> permissions = webView.getFBPermissions();
            if(permissions == null)
                permissions = new ArrayList<>();

            // Optional permissions take precedence: location-settings Facebook permissions are
            // appended only when no optional ones were given.
            if (optionalPermissions != null && optionalPermissions.length > 0) {
                permissions.addAll(Arrays.asList(optionalPermissions));
            } else {
                LocationSettings locationSettings = SettingsManager.getINSTANCE(webView.getActivity()).getLocationSettings();
                if(locationSettings != null) {
                    if (locationSettings.getFbPermissions().size() > 0) {
                        permissions.addAll(locationSettings.getFbPermissions());
                    }
                }
            }

            // Example: with forceLogin false, running as the chayns app and provider Facebook, the
            // silent connect runs with the collected permissions; with forceLogin true the full
            // provider login runs, and it is not given the permission list.
            if (!forceLogin && SlitteApp.Companion.isChaynsApp() && authProvider == AuthProvidersLoginCall.AuthProvider.Facebook) {
                LoginManager.getInstance().silentFacebookConnect(webView.getActivity(), webView.getFacebookCallbackManager(), permissions, callback);
            } else {
                LoginManager.getInstance().authProviderLogin(webView.getActivity(), forceLogin, authProvider, callback);
            }
        }
    }

    @Override
    public void chaynsLocationBrowserLogin() {
        // Only a SlitteActivity can re-login here; from other activities the call has no effect.
        if(webView.getActivity() instanceof SlitteActivity) {
            ((SlitteActivity) webView.getActivity()).reLoginOnChaynsLocation();
        }
    }

    @Override
    public void notifyAutoLoginResult(boolean result) {
        // Does nothing without an activity instance or a current site id.
        if (SlitteActivity.getInstance() == null)
            return;
        String siteId = SlitteActivity.getInstance().getCurrentSiteId();
        if(TextUtils.isEmpty(siteId))
            return;

        if(result) {

            // Adds an enabled push entry for the site only on success and only if none exists yet,
            // so repeated successful auto-logins do not create duplicates.
            if(!MyChaynsPushManager.getINSTANCE().isMyChaynsPushExist(siteId)) {
                MyChaynsPushContents myChaynsPushContents = new MyChaynsPushContents();
                myChaynsPushContents.setEnabled(true);
                myChaynsPushContents.setSiteId(siteId);
                MyChaynsPushManager.getINSTANCE().addMyChaynsPushContents(new MyChaynsPushData(myChaynsPushContents), null);
            }
        }
    }

    @Override
    public void openTobitSession(String json) {
        // Like the three-argument overload, the session is opened only when the activity is a
        // TobitLoginActivity.
        if(webView.getActivity() instanceof TobitLoginActivity)
        {
            LoginManager.getInstance().openTobitSession(json);
        }
    }

    @Override
    public void registerDavidServerChange(final Callback<Object> callback) {
        webView.setCallback(ChaynsWebViewCallback.DAVID_SERVER_CHANGE, new IValueCallback<Object>() {
            @Override
            public void callback(Object value) {
                // Outside the chayns app this listener never calls back; inside it, the value is
                // passed on only for a logged-in user and null is sent otherwise.
                if(SlitteApp.Companion.isChaynsApp()) {
                    if (LoginManager.getInstance() != null && LoginManager.getInstance().isLoggedIn()) {
                        callback.callback(value);
                    } else {
                        callback.callback(null);
                    }
                }
            }
        });
    }
}
