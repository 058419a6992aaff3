/*
 * Keeps one process-wide login session for the SDK, holding tokens, credentials, location and
 * access groups in fields that are mirrored to Preferences so that a new instance can rebuild
 * them. getActiveSession creates the instance, and its constructor restores the persisted state
 * and normally starts a token renewal straight away. Most open methods store credentials or tokens
 * and then hand off to one of three AsyncTask subclasses. Those tasks call TobitLoginNetV2 on a
 * background thread and pass each response to renewSession, newSession or renewDeviceAccessToken.
 * The handlers update status and tokens, persist them and report through the static LoginInterface
 * listener, so callbacks for task results run on the task's background thread.
 */
package com.Renrivo.android.sdk.login.tobit.models;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.Renrivo.android.sdk.login.LoginTypes;
import com.Renrivo.android.sdk.login.tobit.interfaces.LoginInterface;
import com.Renrivo.android.sdk.login.tobit.models.json.WebTokenData;
import com.Renrivo.android.sdk.login.tobit.models.json.response.ResponseStatusCode;
import com.Renrivo.android.sdk.login.tobit.models.json.response.TobitLoginResponseV2;
import com.Renrivo.android.sdk.login.tobit.network.TobitLoginNetV2;
import com.Renrivo.android.sdk.login.utils.Parser;
import com.Renrivo.android.slitte.utils.Preferences;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Instances come only from getActiveSession because the constructor is private; the nested tasks
 * keep a reference and read and write fields such as m_sessionStatus and m_longToken directly.
 */
public class SessionV2 {

    /**
     * Singleton returned by getActiveSession; clearSession resets it to null so the next call
     * builds a fresh instance from Preferences.
     */
    private static SessionV2 m_activeSession;
    /**
     * Static listener shared by the instance and the tasks; only a non-null argument to
     * getActiveSession replaces it, and it stays set across clearSession.
     */
    private static LoginInterface m_interface;


    /**
     * Persisted as its ordinal under SESSION_STATUS, so reordering the SessionStatus constants
     * changes the meaning of stored values.
     */
    private SessionStatus m_sessionStatus = SessionStatus.NOT_LOGGED_IN;
    /**
     * Persisted as its ordinal under LOGIN_TYPE; the same ordering rule applies to LoginTypes.
     */
    private LoginTypes m_loginType;

    // Token
    private String m_shortToken;
    private String m_longToken;
    private WebTokenData m_shortTokenData;
    private int m_shortTokenExpire = -1;
    /**
     * Milliseconds since the epoch at which a long token was last stored. It stays 0 when none was
     * ever stored, which makes RenewTokenTask see the long token as far older than
     * maxLongTokenAge.
     */
    private long longTokenDate;
    /**
     * Compared by RenewTokenTask against the whole hours elapsed since longTokenDate;
     * setMaxLongTokenAge changes it in memory only and it is not persisted.
     */
    private int maxLongTokenAge = 24; // in hours

    /**
     * Pattern for timestamps with milliseconds and a literal Z; the constructor sets its time zone
     * to UTC to match that suffix.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.GERMANY);

    /**
     * Set from the response's cache-control value after a successful renewal, and from the token's
     * exp claim in openShortSession; read back through getCacheConrol.
     */
    private long cacheConrol;

    private String m_alias;
    private String m_password;
    /**
     * Becomes true once the Tobit openSession path stores a password exactly as passed in; nothing
     * in this class sets it back to false.
     */
    private boolean passwordNotHashed;
    /**
     * Access token passed in the Facebook slot of openSession. A stored value combined with login
     * type None is read back as a Facebook login by the constructor.
     */
    private String m_accessToken;

    /**
     * Persisted as Gson JSON under UAC_GROUPS; null when no groups are known or the session is not
     * logged in.
     */
    private ArrayList<UACGroup> m_uacGroups;

    /**
     * -1 means no location; the constructor's Bundle overrides it only with positive values.
     */
    private int m_locationID;
    private String m_siteID;
    private String m_appVersion;

    private Context m_context;
    /**
     * Invoked with true by newSession after a long token is obtained. It is not persisted, so it
     * is lost when the singleton is rebuilt.
     */
    private LoginCallback<Boolean> loginCallback;

    // Device access
    private String m_deviceToken;
    /**
     * Persisted under DEVICE_ACCESS_TOKEN, but the constructor reads it back only when the stored
     * status is DEVICE_LOGGED_IN.
     */
    private String m_deviceAccessToken;
    /**
     * Decoded payload of m_deviceAccessToken; getDeviceAccessTokenData fills it lazily when it is
     * still null.
     */
    private WebTokenData m_deviceAccessTokenData;
    /**
     * Persisted under LOGGED_WITH_DEVICETOKEN only through setLoggedInWithDeviceToken.
     */
    private boolean loggedInWithDeviceToken;
    private String userAgent;
    private String deviceIdentifier;


    /**
     * Convenience form that leaves the current listener in place and applies no property overrides
     * if it creates the instance.
     */
    public static SessionV2 getActiveSession(Context context) {
        return getActiveSession(context, (LoginInterface) null, (Bundle) null);
    }

    /**
     * Sets the listener before creating the instance, so the renewal started by the constructor
     * can report to it. properties matter only on the first call; later calls return the existing
     * instance, changed only by a new listener.
     */
    public static SessionV2 getActiveSession(Context context, LoginInterface loginInterface, Bundle properties) {
        if (loginInterface != null)
            m_interface = loginInterface;
        if (m_activeSession == null)
            m_activeSession = new SessionV2(context, properties);
        return m_activeSession;
    }

    /**
     * Restores state in a fixed order. Status and type come first because they decide which token
     * payloads are decoded. Credentials, groups and location follow, then the Bundle overrides,
     * and renewToken runs last so the network call sees the merged values.
     */
    private SessionV2(Context context, Bundle properties) {
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        m_context = context;

        // Stored ordinals index straight into values(), so a stored number outside the enum's
        // range would throw ArrayIndexOutOfBoundsException; the default 0 selects the first
        // constant of each enum.
        m_sessionStatus = SessionStatus.values()[Preferences.getPreference(m_context, "SESSION_STATUS", 0)];
        m_loginType = LoginTypes.values()[Preferences.getPreference(m_context, "LOGIN_TYPE", 0)];
        m_shortToken = Preferences.getPreference(m_context, "SHORT_TOKEN", null);
        m_longToken = Preferences.getPreference(m_context, "LONG_TOKEN", null);
        longTokenDate = Preferences.getPreference(m_context, "LONG_TOKEN_DATE", Long.valueOf(0));
        // The short token payload is decoded only for LOGGED_IN; otherwise m_shortTokenData stays
        // null even when SHORT_TOKEN holds a value.
        if (m_sessionStatus == SessionStatus.LOGGED_IN)
            m_shortTokenData = deserializeToken(m_shortToken);
        if (m_sessionStatus == SessionStatus.DEVICE_LOGGED_IN) {
            m_deviceAccessToken = Preferences.getPreference(m_context, "DEVICE_ACCESS_TOKEN", null);
            m_deviceAccessTokenData = deserializeToken(m_deviceAccessToken);
        }
        m_alias = Preferences.getPreference(m_context, "ALIAS", null);
        m_password = Preferences.getPreference(m_context, "PASSWORD", null);
        m_accessToken = Preferences.getPreference(m_context, "ACCESS_TOKEN", null);
        loggedInWithDeviceToken = Preferences.getPreference(m_context, "LOGGED_WITH_DEVICETOKEN", false);

        // After parsing, group 1 is restored inactive whatever flag was saved; only the first
        // group with that ID is changed.
        String uacGroupsData = Preferences.getPreference(m_context, "UAC_GROUPS", null);
        if (uacGroupsData != null) {
            m_uacGroups = new Gson().fromJson(uacGroupsData, new TypeToken<ArrayList<UACGroup>>() {
            }.getType());
            if (m_uacGroups != null) {
                for (int i = 0; i < m_uacGroups.size(); i++) {
                    if (m_uacGroups.get(i).getGroupID() == 1) {
                        m_uacGroups.get(i).setActive(false);
                        break;
                    }
                }
            }
        }

        // Covers a stored access token with no stored login type by assuming the Facebook flow.
        if (m_accessToken != null && m_loginType == LoginTypes.None)
            m_loginType = LoginTypes.Facebook;

        m_shortTokenExpire = Preferences.getPreference(m_context, "SHORT_TOKEN_EXPIRE", -1);
        m_locationID = Preferences.getPreference(m_context, "LOCATION_ID", -1);
        m_siteID = Preferences.getPreference(m_context, "SITE_ID", null);
        m_appVersion = Preferences.getPreference(m_context, "APP_VERSION", null);


        // Renewal runs by default; a Bundle can suppress it with requestRenewToken set to false.
        boolean requestRenewToken = true;
        if (properties != null){
            // Bundle.getInt returns 0 for a missing key, so the greater-than-zero tests make
            // absent or non-positive values keep the stored ones. Example: locationId 0 in the
            // Bundle keeps a stored location of 17.
            if (properties.getInt("locationId") > 0)
                m_locationID = properties.getInt("locationId");
            // Strings override only when non-empty. deviceIdentifier has no stored fallback, so it
            // stays null without this key.
            if (properties.getString("siteId") != null && !TextUtils.isEmpty(properties.getString("siteId")))
                m_siteID = properties.getString("siteId");
            if (properties.getString("appVersion") != null && !TextUtils.isEmpty(properties.getString("appVersion")))
                m_appVersion = properties.getString("appVersion");
            if (properties.getString("deviceIdentifier") != null && !TextUtils.isEmpty(properties.getString("deviceIdentifier")))
                deviceIdentifier = properties.getString("deviceIdentifier");
            // A Bundle value for shortTokenExpire is kept in memory only; the five-argument
            // openSession or logout later writes SHORT_TOKEN_EXPIRE.
            if (properties.getInt("shortTokenExpire") > 0)
                m_shortTokenExpire = properties.getInt("shortTokenExpire");
            requestRenewToken = properties.getBoolean("requestRenewToken", true);
        }

        if(requestRenewToken){
            renewToken();
        }
    }

    /**
     * Takes effect on the next RenewTokenTask run, where it is compared with whole hours.
     */
    public void setMaxLongTokenAge(int maxLongTokenAgeHours) {
        maxLongTokenAge = maxLongTokenAgeHours;
    }


    /**
     * Tobit login with a completion callback. Location and callback are stored before delegating,
     * so the persisted LOCATION_ID and the later newSession see them.
     */
    public void openSession(String token, String alias, String password, int locationId, LoginCallback<Boolean> loginCallback) {
        this.m_locationID = locationId;
        this.loginCallback = loginCallback;
        openSession(LoginTypes.Tobit, token, alias, password, null);
    }

    public void openSession(String token, String alias, String password) {
        openSession(LoginTypes.Tobit, token, alias, password, null);
    }

    public void openSession(String webToken, String facebookAccessToken, int locationId) {
        this.m_locationID = locationId;
        openSession(LoginTypes.Facebook, webToken, null, null, facebookAccessToken);
    }

    /**
     * Reuses the current short token as the web token and passes accessToken in the Facebook-token
     * slot, whatever loginType is given.
     */
    public void openSession(LoginTypes loginType, String accessToken, int locationId, LoginCallback<Boolean> loginCallback) {
        this.m_locationID = locationId;
        this.loginCallback = loginCallback;
        openSession(loginType, this.m_shortToken, null, null, accessToken);
    }

    public void openSession(String webToken, String facebookAccessToken) {
        openSession(LoginTypes.Facebook, webToken, null, null, facebookAccessToken);
    }


    /**
     * Central entry for credential logins. It records type and token, keeps alias and password
     * only for Tobit (other types leave the earlier values), persists everything, then calls
     * renewToken. RenewTokenTask then requests a long token unless the status is already LOGGED_IN
     * with a long token younger than maxLongTokenAge.
     */
    public void openSession(LoginTypes loginType, String token, String alias, String password, String facebookAccessToken) {
        m_loginType = loginType;
        m_shortToken = token;
        if (m_loginType == LoginTypes.Tobit) {
            WebTokenData tokenData = deserializeToken(m_shortToken);
            if (tokenData != null && tokenData.isUpperCase()) {
            }
            m_alias = alias;
            m_password = password;
            this.passwordNotHashed = true;
        }
        // Overwritten for every login type, so a Tobit login sets the access token to null.
        m_accessToken = facebookAccessToken;

        Preferences.setPreference(m_context, "LOGIN_TYPE", m_loginType.ordinal());
        Preferences.setPreference(m_context, "SHORT_TOKEN", m_shortToken);
        Preferences.setPreference(m_context, "ALIAS", m_alias);
        // The password is stored as passed in. newSession clears ALIAS and PASSWORD in Preferences
        // once a long token is obtained, although the fields keep their values.
        Preferences.setPreference(m_context, "PASSWORD", m_password);
        Preferences.setPreference(m_context, "LOCATION_ID", m_locationID);
        Preferences.setPreference(m_context, "SHORT_TOKEN_EXPIRE", m_shortTokenExpire);
        Preferences.setPreference(m_context, "ACCESS_TOKEN", m_accessToken);

        renewToken();
    }

    /**
     * Skips the credential exchange by storing the long token, dated with the current time, then
     * asking only for a short token. A null longToken makes requestShortToken report
     * NOT_LOGGED_IN.
     */
    public void openSession(LoginTypes loginType, String longToken) {
        m_loginType = loginType;
        m_longToken = longToken;

        Preferences.setPreference(m_context, "LOGIN_TYPE", m_loginType.ordinal());
        Preferences.setPreference(m_context, "LONG_TOKEN", m_longToken);
        longTokenDate = System.currentTimeMillis();
        Preferences.setPreference(m_context, "LONG_TOKEN_DATE", longTokenDate);

        requestShortToken();
    }

    /**
     * Installs a caller-supplied user token synchronously, with no network call. Null input, an
     * undecodable payload and any type other than USER_TOKEN are rejected with
     * IllegalArgumentException before any state changes.
     */
    public void openShortSession(String shortToken) {
        if (shortToken == null) {
            throw new IllegalArgumentException("Token may not be null");
        } else {
            WebTokenData tokenData = deserializeToken(shortToken);
            if (tokenData == null) {
                throw new IllegalArgumentException("Unable to parse token payload");
            } else if (tokenData.getType() != TobitLoginNetV2.TokenTypes.USER_TOKEN.getValue()) {
                throw new IllegalArgumentException("You may only start short session with tokens of type 1");
            } else {

                // The previous status is captured so the listener is told the transition.
                SessionStatus sessionStatus = this.m_sessionStatus;


                this.m_shortToken = shortToken;
                this.m_shortTokenData = tokenData;
                // The long token is cleared in memory and in Preferences. A later RenewTokenTask
                // that finds the token date past maxLongTokenAge therefore requests a new long
                // token instead of renewing one.
                this.m_longToken = null;
                this.m_loginType = LoginTypes.Tobit;
                this.m_sessionStatus = SessionStatus.LOGGED_IN;

                // cacheConrol takes the token's exp claim as parsed by Parser.parseISO8601.
                this.cacheConrol = Parser.parseISO8601(tokenData.getExp());

                Preferences.setPreference(this.m_context, "LOGIN_TYPE", this.m_loginType.ordinal());
                Preferences.setPreference(this.m_context, "SHORT_TOKEN", this.m_shortToken);
                Preferences.setPreference(this.m_context, "LONG_TOKEN", this.m_longToken);
                Preferences.setPreference(this.m_context, "SESSION_STATUS", this.m_sessionStatus.ordinal());

                if (m_interface != null) {
                    m_interface.onLogin(this.m_sessionStatus, sessionStatus, "Successfully opened short session");
                }

            }
        }
    }

    public boolean isPasswordNotHashed() {
        return passwordNotHashed;
    }

    /**
     * Public entry to the same throttled renewal that the constructor and openSession use.
     */
    public void forceRenewToken() {

        renewToken();
    }

    /**
     * When a listener is registered and there is no long token, no access token and the type is
     * not Tobit, it only reports NOT_LOGGED_IN and returns. Without a listener, execution goes on
     * to the throttle check.
     */
    private void renewToken() {
        if (m_longToken == null && m_accessToken == null && m_loginType != LoginTypes.Tobit && m_interface != null) {
            m_interface.onLogin(SessionStatus.NOT_LOGGED_IN, m_sessionStatus, "No LongToken or No AccessToken");
            return;
        }

        // The task starts only when the current time in milliseconds is past the stored
        // TOO_MANY_REQUESTS_TIME. The default 0 and logout's reset to 0 let it through; otherwise
        // the listener gets the unchanged status as both old and new.
        long prevent429Time = Preferences.getPreference(m_context, "TOO_MANY_REQUESTS_TIME", 0L);
        long delta = System.currentTimeMillis() - prevent429Time;
        if (delta >= 1) {
            new RenewTokenTask(this).execute();
        } else if (m_interface != null) {
            m_interface.onLogin(m_sessionStatus, m_sessionStatus, "Prevent request for 429 StatusCode");
        }
    }

    /**
     * Unlike renewToken, this path skips the 429 throttle check; a null long token yields a
     * NOT_LOGGED_IN report.
     */
    private void requestShortToken() {
        if (m_longToken != null) {
            new RequestShortTokenTask(this).execute();
        } else if (m_interface != null) {
            m_interface.onLogin(SessionStatus.NOT_LOGGED_IN, m_sessionStatus, "No LongToken");
        }
    }

    /**
     * Location and site are stored before the null check, so they change even when no request is
     * made; the task passes its result to renewDeviceAccessToken.
     */
    public void requestDeviceAccessToken(int locationID, String siteID, String deviceToken) {
        this.m_locationID = locationID;
        this.m_siteID = siteID;
        m_deviceToken = deviceToken;
        if (m_deviceToken != null) {
            new RequestDeviceAccessTokenTask(this).execute();
        } else if (m_interface != null) {
            m_interface.onLogin(SessionStatus.NOT_LOGGED_IN, m_sessionStatus, "No LongToken");
        }
    }

    /**
     * After logout the singleton is dropped. The next getActiveSession builds an instance from the
     * now cleared Preferences and keeps the static listener.
     */
    public void clearSession() {
        logout();
        m_activeSession = null;
    }

    /**
     * Sets FORCE_LOGOUT rather than NOT_LOGGED_IN, and clears tokens, credentials, groups,
     * location, site and version both in the fields and in Preferences. The device token fields,
     * loggedInWithDeviceToken, DEVICE_ACCESS_TOKEN and LONG_TOKEN_DATE are left as they are.
     */
    public void logout() {
        Log.d("MA-TEST", "FORCE_LOGOUT in logout");
        m_sessionStatus = SessionStatus.FORCE_LOGOUT;
        m_loginType = LoginTypes.None;
        m_shortToken = null;
        m_alias = null;
        m_password = null;
        m_accessToken = null;
        m_uacGroups = null;
        m_locationID = -1;
        m_longToken = null;
        m_shortTokenData = null;
        m_siteID = null;
        m_appVersion = null;
        m_shortTokenExpire = -1;

        Preferences.setPreference(m_context, "LOGIN_TYPE", m_loginType.ordinal());
        Preferences.setPreference(m_context, "WEB_TOKEN", m_shortToken);
        Preferences.setPreference(m_context, "SHORT_TOKEN", m_shortToken);
        Preferences.setPreference(m_context, "SHORT_TOKEN", m_shortToken);
        Preferences.setPreference(m_context, "ALIAS", m_alias);
        Preferences.setPreference(m_context, "PASSWORD", m_password);
        Preferences.setPreference(m_context, "SESSION_STATUS", m_sessionStatus.ordinal());
        Preferences.setPreference(m_context, "UAC_GROUPS", null);
        Preferences.setPreference(m_context, "LOCATION_ID", m_locationID);
        Preferences.setPreference(m_context, "SHORT_TOKEN_EXPIRE", m_shortTokenExpire);
        Preferences.setPreference(m_context, "LONG_TOKEN", m_longToken);
        Preferences.setPreference(m_context, "ACCESS_TOKEN", m_accessToken);
        Preferences.setPreference(m_context, "APP_VERSION", m_appVersion);
        Preferences.setPreference(m_context, "SITE_ID", m_siteID);
        // Resetting the throttle lets the next renewToken start a request at once.
        Preferences.setPreference(m_context, "TOO_MANY_REQUESTS_TIME", 0L);
    }

    /**
     * Accepts the new list only while the status is LOGGED_IN or DEVICE_LOGGED_IN; otherwise it
     * drops the groups and persists JSON null. The old list is copied first because the assignment
     * below replaces the reference.
     */
    public void setUACGroups(ArrayList<UACGroup> groups) {
        ArrayList<UACGroup> oldUacGroups;
        if (m_uacGroups != null) {
            oldUacGroups = (ArrayList<UACGroup>) m_uacGroups.clone();
        } else {
            oldUacGroups = new ArrayList<UACGroup>();
        }

        if (this.m_sessionStatus == SessionStatus.LOGGED_IN || this.m_sessionStatus == SessionStatus.DEVICE_LOGGED_IN)
            this.m_uacGroups = groups;
        else {
            m_uacGroups = null;
        }

        // Written before the merge loop below, so the stored JSON carries the flags of the
        // incoming objects, not the merged ones.
        Preferences.setPreference(m_context, "UAC_GROUPS", new Gson().toJson(m_uacGroups));

        // keep the active flag of groups that were already known
        if (m_uacGroups != null) {
            // Matches groups by ID, and the first match wins. Example: old [ID 3 inactive] and new
            // [ID 3 active, ID 4 active] end as [3 inactive, 4 active]; IDs seen for the first
            // time keep their incoming flag.
            for (int i = 0; i < m_uacGroups.size(); i++) {
                for (int j = 0; j < oldUacGroups.size(); j++) {
                    if (oldUacGroups.get(j).getGroupID() == m_uacGroups.get(i).getGroupID()) {
                        m_uacGroups.get(i).setActive(oldUacGroups.get(j).isActive());
                        break;
                    }
                }
            }
        }
    }

    public ArrayList<UACGroup> getUACGroups() {
        return m_uacGroups;
    }

    /**
     * Collects the IDs of active groups in list order, then appends -1 whenever group 1 is
     * present, active or not. Example: [1 inactive, 5 active] gives [5, -1]; a null or empty list
     * gives an empty list.
     */
    public ArrayList<Integer> getEnabledUACGroupIDs() {
        ArrayList<Integer> groups = new ArrayList<>();
        if (m_uacGroups != null && m_uacGroups.size() > 0) {
            boolean containsGroupID1 = false;
            for (UACGroup group : m_uacGroups) {
                if (group.getGroupID() == 1)
                    containsGroupID1 = true;
                if (group.isActive())
                    groups.add(group.getGroupID());
            }

            if (containsGroupID1)
                groups.add(-1);
        }

        return groups;
    }

    /**
     * Applies a device token response. Only SUCCESS, ERROR_UNAUTHORIZED and TOO_MANY_REQUESTS
     * change state, and any other status only forwards the server date. On success, a LOGGED_IN
     * status is kept rather than lowered to DEVICE_LOGGED_IN.
     */
    private void renewDeviceAccessToken(TobitLoginResponseV2 response) {
        SessionStatus oldSessionStatus = m_sessionStatus;


        if (response.getStatus() == ResponseStatusCode.SUCCESS) {
            m_deviceAccessToken = response.getToken();
            m_deviceAccessTokenData = deserializeToken(m_deviceAccessToken);
            Preferences.setPreference(m_context, "DEVICE_ACCESS_TOKEN", m_deviceAccessToken);
            if (m_sessionStatus != SessionStatus.LOGGED_IN)
                m_sessionStatus = SessionStatus.DEVICE_LOGGED_IN;
            Preferences.setPreference(m_context, "SESSION_STATUS", m_sessionStatus.ordinal());
            cacheConrol = response.getCacheControl();

            if (m_interface != null)
                m_interface.onDeviceTokenLogin(m_sessionStatus, oldSessionStatus, "DeviceAccessToken renewed successfully");
        } else if (response.getStatus() == ResponseStatusCode.ERROR_UNAUTHORIZED) {
            Log.d("MA-TEST", "FORCE_LOGOUT in renewDeviceAccessToken");
            m_sessionStatus = SessionStatus.FORCE_LOGOUT;
            // logout also sets FORCE_LOGOUT and clears the stored session, so the listener
            // receives FORCE_LOGOUT as the new status.
            logout();
            if (m_interface != null) {
                m_interface.onDeviceTokenLogin(m_sessionStatus, oldSessionStatus, "Failed to renew DeviceAccessToken " + ResponseStatusCode.ERROR_UNAUTHORIZED.name());
            }
        } else if (response.getStatus() == ResponseStatusCode.TOO_MANY_REQUESTS) {

            // The response's retry-after value is stored unchanged as the throttle time that
            // renewToken compares with the current time.
            long timeWithSecondsForAvoid429 = response.getRetryAfter();

            Preferences.setPreference(m_context, "TOO_MANY_REQUESTS_TIME", timeWithSecondsForAvoid429);
            if (m_interface != null)
                m_interface.onLogin(m_sessionStatus, oldSessionStatus, "Failed to renewSession" + ResponseStatusCode.TOO_MANY_REQUESTS.name());
        }

        // The server date is forwarded for every status, provided it is positive.
        if (m_interface != null && response.getServerDate() > 0) {
            m_interface.onServerDate(response.getServerDate());
        }
    }

    /**
     * Applies a short token response. SUCCESS stores the token and its decoded payload and moves
     * to LOGGED_IN, ERROR_UNAUTHORIZED logs out, and TOO_MANY_REQUESTS sets the throttle. A null
     * response only reports the unchanged status with an empty message, which covers
     * RenewTokenTask passing a failed getShortToken straight through.
     */
    private void renewSession(TobitLoginResponseV2 response) {
        if (response == null) {
            if (m_interface != null) {
                m_interface.onLogin(m_sessionStatus, m_sessionStatus, "");
            }
            return;
        }

        SessionStatus oldSessionStatus = m_sessionStatus;

        if (response.getStatus() == ResponseStatusCode.SUCCESS) {
            m_shortToken = response.getToken();
            m_shortTokenData = deserializeToken(m_shortToken);
            Preferences.setPreference(m_context, "SHORT_TOKEN", m_shortToken);
            m_sessionStatus = SessionStatus.LOGGED_IN;
            Preferences.setPreference(m_context, "SESSION_STATUS", m_sessionStatus.ordinal());
            cacheConrol = response.getCacheControl();

            if (m_interface != null)
                m_interface.onLogin(m_sessionStatus, oldSessionStatus, "ShortToken renewed successfully");
        } else if (response.getStatus() == ResponseStatusCode.ERROR_UNAUTHORIZED) {
            Log.d("MA-TEST", "FORCE_LOGOUT in renewSession");
            m_sessionStatus = SessionStatus.FORCE_LOGOUT;
            logout();
            if (m_interface != null) {
                m_interface.onLogin(m_sessionStatus, oldSessionStatus, "Failed to renew ShortToken " + ResponseStatusCode.ERROR_UNAUTHORIZED.name());
            }
        } else if (response.getStatus() == ResponseStatusCode.TOO_MANY_REQUESTS) {

            long timeWithSecondsForAvoid429 = response.getRetryAfter();

            Preferences.setPreference(m_context, "TOO_MANY_REQUESTS_TIME", timeWithSecondsForAvoid429);
            if (m_interface != null)
                m_interface.onLogin(m_sessionStatus, oldSessionStatus, "Failed to renewSession" + ResponseStatusCode.TOO_MANY_REQUESTS.name());
        }

        if (m_interface != null && response.getServerDate() > 0) {
            m_interface.onServerDate(response.getServerDate());
        }
    }

    /**
     * Applies a long token response. On SUCCESS it stores the token with the current time as
     * LONG_TOKEN_DATE, removes the stored alias and password and calls the login callback, but
     * leaves the status unchanged and makes no onLogin call. The short token request that follows
     * in RenewTokenTask sets LOGGED_IN.
     */
    private void newSession(TobitLoginResponseV2 response) {
        if (response == null) {
            if (m_interface != null) {
                m_interface.onLogin(m_sessionStatus, m_sessionStatus, "");
            }
            return;
        }

        SessionStatus oldSessionStatus = m_sessionStatus;

        if (response.getStatus() == ResponseStatusCode.SUCCESS) {
            m_longToken = response.getToken();
            Preferences.setPreference(m_context, "LONG_TOKEN", m_longToken);

            Preferences.setPreference(m_context, "SESSION_STATUS", m_sessionStatus.ordinal());

            longTokenDate = System.currentTimeMillis();
            Preferences.setPreference(m_context, "LONG_TOKEN_DATE", longTokenDate);

            Preferences.setPreference(m_context, "ALIAS", null);
            Preferences.setPreference(m_context, "PASSWORD", null);

            if (this.loginCallback != null) {
                this.loginCallback.callback(true);
            }
        } else if (response.getStatus() == ResponseStatusCode.ERROR_UNAUTHORIZED) {
            Log.d("MA-TEST", "FORCE_LOGOUT in newSession");
            m_sessionStatus = SessionStatus.FORCE_LOGOUT;
            logout();
            if (m_interface != null)
                m_interface.onLogin(m_sessionStatus, oldSessionStatus, "Failed to renew LongToken " + ResponseStatusCode.ERROR_UNAUTHORIZED.name());
        } else if (response.getStatus() == ResponseStatusCode.TOO_MANY_REQUESTS) {

            long timeWithSecondsForAvoid429 = response.getRetryAfter();

            Preferences.setPreference(m_context, "TOO_MANY_REQUESTS_TIME", timeWithSecondsForAvoid429);
            if (m_interface != null)
                m_interface.onLogin(m_sessionStatus, oldSessionStatus, "Failed to renewSession" + ResponseStatusCode.TOO_MANY_REQUESTS.name());
        }

        if (m_interface != null && response.getServerDate() > 0) {
            m_interface.onServerDate(response.getServerDate());
        }
    }

    /**
     * Decodes the middle segment of a three-part dotted token into a JSONObject. It returns null
     * for null or empty input, a part count other than three, an empty payload, or any decode or
     * JSON error, which is printed and swallowed.
     */
    private JSONObject deserializeTokenToJSONObject(String token) {
        JSONObject jwtDecoded = null;
        if (token != null && token.length() > 0) {
            try {
                String[] jwtParts = token.split("\\.");
                if (jwtParts.length == 3) {
                    String data = jwtParts[1];
                    if (data.length() > 0) {
                        // base64url payload -> standard base64 with padding
                        data = data.replace("-", "+").replace("_", "/");

                        // Restores the padding that base64url drops. Example: a 22-character
                        // payload has remainder 2 and gets two equals signs, and 23 characters get
                        // one. Remainder 0 needs none; remainder 1 is left as is, and
                        // Base64.decode then throws into the catch below.
                        int remainder = data.length() % 4;
                        switch (remainder) {
                            case 2:
                                data = data + "==";
                                break;
                            case 3:
                                data = data + "=";
                                break;
                            default:
                                break;
                        }

                        byte[] tokenPayload = Base64.decode(data, Base64.DEFAULT);
                        // Bytes become text through the platform default charset.
                        String webtoken = new String(tokenPayload);
                        jwtDecoded = new JSONObject(webtoken);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return jwtDecoded;
    }

    /**
     * Wraps the decoded payload in WebTokenData; returns null when decoding fails or the
     * WebTokenData constructor throws.
     */
    private WebTokenData deserializeToken(String token) {
        WebTokenData data = null;

        JSONObject webtokenPayload = deserializeTokenToJSONObject(token);

        if (webtokenPayload != null) {
            try {
                data = new WebTokenData(webtokenPayload);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return data;
    }

    /**
     * Reads the numeric type claim. It returns -1 for empty input, an undecodable token, a missing
     * claim, or a value optInt cannot read as a number.
     */
    public int getTokenType(String token) {
        if (TextUtils.isEmpty(token))
            return -1;

        JSONObject tokenPayload = deserializeTokenToJSONObject(token);
        if (tokenPayload != null && tokenPayload.has("type")) {
            return tokenPayload.optInt("type", -1);
        }

        return -1;
    }

    private String getMD5Hash(String md5) {
        try {
            md5 = "Hurz" + md5 + "!";
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(md5.getBytes());
            byte[] array = md.digest();
            StringBuilder sb = new StringBuilder();
            for (byte anArray : array) {
                int value = anArray & 0xFF;

                String str = Integer.toHexString(value);
                while (str.length() < 2)
                    str = "0" + str;

                sb.append(str);
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    public SessionStatus getSessionStatus() {
        return m_sessionStatus;
    }

    public LoginTypes getLoginType() {
        return m_loginType;
    }

    /**
     * Changes memory only; LOGIN_TYPE in Preferences keeps its previous value until another method
     * writes it.
     */
    public void setLoginType(LoginTypes m_loginType) {
        this.m_loginType = m_loginType;
    }

    public String getSiteID() {
        return m_siteID;
    }

    /**
     * Persisted as well, unlike setLongToken and setSessionStatus, which change memory only.
     */
    public void setSiteID(String siteID) {
        m_siteID = siteID;
        Preferences.setPreference(m_context, "SITE_ID", siteID);
    }

    public String getAppVersion() {
        return m_appVersion;
    }

    public void setAppVersion(String appVersion) {
        m_appVersion = appVersion;
        Preferences.setPreference(m_context, "APP_VERSION", appVersion);
    }

    public String getShortToken() {
        return m_shortToken;
    }

    public String getLongToken() {
        return m_longToken;
    }

    public void setLongToken(String token) {
        m_longToken = token;
    }

    public WebTokenData getShortTokenData() {
        return m_shortTokenData;
    }

    /**
     * Decodes only while the cached payload is null; setDeviceAccessToken does not reset the
     * cache.
     */
    public WebTokenData getDeviceAccessTokenData() {
        if (m_deviceAccessTokenData == null && m_deviceAccessToken != null)
            m_deviceAccessTokenData = deserializeToken(m_deviceAccessToken);
        return m_deviceAccessTokenData;
    }

    public int getShortTokenExpire() {
        return m_shortTokenExpire;
    }

    public void setSessionStatus(SessionStatus sessionStatus) {
        m_sessionStatus = sessionStatus;
    }

    public int getLocationID() {
        return m_locationID;
    }

    public void setLoginCallback(LoginCallback<Boolean> callback) {
        loginCallback = callback;
    }

    /**
     * Persisted immediately, so a rebuilt session restores this location.
     */
    public void setLocationID(int locationID) {
        this.m_locationID = locationID;
        Preferences.setPreference(m_context, "LOCATION_ID", locationID);
    }

    public String getAlias() {
        return m_alias;
    }

    public String getPassword() {
        return m_password;
    }

    public long getCacheConrol() {
        return cacheConrol;
    }

    public String getAccessToken() {
        return m_accessToken;
    }

    /**
     * Used by requestShortToken. A null response forces a logout here, whereas in RenewTokenTask a
     * null short token response only notifies the listener.
     */
    private static class RequestShortTokenTask extends AsyncTask<String, Void, Void> {

        SessionV2 sessionV2;

        RequestShortTokenTask(SessionV2 sessionV2) {
            this.sessionV2 = sessionV2;
        }

        @Override
        protected Void doInBackground(String... param) {
            TobitLoginNetV2 net = new TobitLoginNetV2();

            TobitLoginResponseV2 response = null;

            response = net.getShortToken(sessionV2);
            if (response != null) {
                sessionV2.renewSession(response);
            } else {
                Log.d("MA-TEST", "FORCE_LOGOUT in RequestShortTokenTask");
                SessionStatus oldSessionStatus = sessionV2.m_sessionStatus;
                sessionV2.m_sessionStatus = SessionStatus.FORCE_LOGOUT;
                sessionV2.logout();

                if (m_interface != null)
                    m_interface.onLogin(sessionV2.m_sessionStatus, oldSessionStatus, "Failed to request ShortToken");
            }

            return null;
        }
    }

    /**
     * Fetches a device access token. A null response changes no state and reports the current
     * status as both old and new. In every case the long token is then reread from Preferences
     * into the field.
     */
    private static class RequestDeviceAccessTokenTask extends AsyncTask<String, Void, Void> {

        SessionV2 sessionV2;

        RequestDeviceAccessTokenTask(SessionV2 sessionV2) {
            this.sessionV2 = sessionV2;
        }

        @Override
        protected Void doInBackground(String... param) {
            TobitLoginNetV2 net = new TobitLoginNetV2();

            TobitLoginResponseV2 response = null;

            response = net.getDeviceAccessToken(sessionV2);
            if (response != null)
                sessionV2.renewDeviceAccessToken(response);
            else {
                SessionStatus oldSessionStatus = sessionV2.m_sessionStatus;

                if (m_interface != null)
                    m_interface.onDeviceTokenLogin(sessionV2.m_sessionStatus, oldSessionStatus, "Failed to request DeviceAcessToken");
            }
            sessionV2.m_longToken = Preferences.getPreference(sessionV2.m_context, "LONG_TOKEN", null);


            return null;
        }
    }

    /**
     * Chooses the request chain from the status and the long token's age; every network call runs
     * in sequence on this background thread.
     */
    private static class RenewTokenTask extends AsyncTask<String, Void, Void> {

        SessionV2 sessionV2;

        RenewTokenTask(SessionV2 sessionV2) {
            this.sessionV2 = sessionV2;
        }

        @Override
        protected Void doInBackground(String... param) {
            TobitLoginNetV2 net = new TobitLoginNetV2();

            TobitLoginResponseV2 response = null;

            // Example: with maxLongTokenAge 24, a long token stored 25.5 hours ago gives tokenAge
            // 25, so the long token is refreshed; 24.9 hours gives 24, so only the short token is
            // renewed. Integer division drops partial hours.
            if (sessionV2.m_sessionStatus == SessionStatus.LOGGED_IN) {
                // If the last long-token login is older than maxLongTokenAge, log in again with tokens,
                // otherwise only renew the short-token
                long tokenAge = (System.currentTimeMillis() - sessionV2.longTokenDate) / (60 * 60 * 1000);
                if (tokenAge > sessionV2.maxLongTokenAge) {
                    // An existing long token is renewed first. If that call returns null, the
                    // short token is still requested with the current long token.
                    if (sessionV2.m_longToken != null) {
                        response = net.renewLongToken(sessionV2);
                        if (response != null) {
                            sessionV2.newSession(response);
                            response = net.getShortToken(sessionV2);
                            sessionV2.renewSession(response);
                        } else {
                            response = net.getShortToken(sessionV2);
                            if (response != null) {
                                sessionV2.renewSession(response);
                            }
                        }
                    } else {
                        // With no long token in memory, a fresh one is requested for the current
                        // login type, as in the not-logged-in branch below.
                        response = net.getLongToken(sessionV2, sessionV2.m_loginType);
                        if (response != null) {
                            sessionV2.newSession(response);
                            response = net.getShortToken(sessionV2);
                            sessionV2.renewSession(response);
                        }
                    }
                } else {
                    response = net.getShortToken(sessionV2);
                    if (response != null) {
                        sessionV2.renewSession(response);
                    }
                }
            } else {
                // Any status other than LOGGED_IN, including DEVICE_LOGGED_IN and FORCE_LOGOUT,
                // starts with a long token request.
                response = net.getLongToken(sessionV2, sessionV2.m_loginType);
                if (response != null) {
                    sessionV2.newSession(response);
                    response = net.getShortToken(sessionV2);
                    sessionV2.renewSession(response);
                }
            }
            // response holds the result of the last call made, so a null from whichever step ran
            // last reaches here and reports the current status with an empty message.
            if (response == null && m_interface != null) {
                m_interface.onLogin(sessionV2.m_sessionStatus, sessionV2.m_sessionStatus, "");
            }

            return null;
        }
    }

    /**
     * Keeps the first two dot-separated parts and drops the rest: "a.b.c" gives "a.b". Input
     * without a dot gives null, and a null token throws NullPointerException from split.
     */
    public String shortenToken(String token) {
        String[] jwtParts = token.split("\\.");
        String shortToken = null;
        if (jwtParts.length > 1) {
            shortToken = jwtParts[0] + "." + jwtParts[1];
        }
        return shortToken;
    }

    public String getDeviceAccessToken() {
        return m_deviceAccessToken;
    }

    public void setDeviceAccessToken(String deviceAccessToken) {
        // Changes memory only; DEVICE_ACCESS_TOKEN in Preferences is written only by
        // renewDeviceAccessToken.
        this.m_deviceAccessToken = deviceAccessToken;
    }

    public boolean isLoggedInWithDeviceToken() {
        return loggedInWithDeviceToken;
    }

    public void setLoggedInWithDeviceToken(boolean loggedInWithDeviceToken) {
        this.loggedInWithDeviceToken = loggedInWithDeviceToken;
        // Persisted so the constructor can restore the flag.
        Preferences.setPreference(m_context, "LOGGED_WITH_DEVICETOKEN", loggedInWithDeviceToken);
    }

    public String getDeviceToken() {
        return m_deviceToken;
    }

    public void setDeviceToken(String deviceToken) {
        this.m_deviceToken = deviceToken;
    }

    public String getDeviceIdentifier() {
        return deviceIdentifier;
    }

    public void setDeviceIdentifier(String deviceIdentifier) {
        this.deviceIdentifier = deviceIdentifier;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }
}
